package com.elverel.core.lock;

public interface ILockService {

    /**
     * Takes a lock on each string, waiting until it is free. The locks are held until the current
     * transaction ends.
     */
    void lockOnStringsWithBlocking(String... keys);
}
