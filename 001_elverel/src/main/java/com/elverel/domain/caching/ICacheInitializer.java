/*
 * Contract to initialize caches and to expose a cache service keyed by strings with byte-array
 * values.
 */
package com.elverel.domain.caching;

public interface ICacheInitializer {
    void initializeCaches();
    ICacheService<String, byte[]> getCacheService();
}
