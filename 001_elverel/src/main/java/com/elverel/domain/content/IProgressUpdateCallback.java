package com.elverel.domain.content;

/**
 * Receives the progress of a long-running content operation (copy, site deletion).
 */
public interface IProgressUpdateCallback {
}
