/*
 * Generic key-value cache contract. Calls to initialize and shutdown bracket its use. Values can
 * be stored with or without a time-to-live in seconds. Single values are loaded wrapped in a Guava
 * Optional instead of a bare value. Maps, sets or lists kept under one key are read through the
 * dedicated collection loaders.
 */
package com.elverel.domain.caching;

import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public interface ICacheService<KeyType, ValueType> {

    void initialize();

    void shutdown();

    void store(final KeyType key, final ValueType value);

    void store(final KeyType key, final ValueType value, int ttlSeconds);

    Optional<ValueType> load(final KeyType key);

    void drop(final KeyType key);

    Map<ValueType, ValueType> loadMap(final KeyType key);

    Set<ValueType> loadSet(final KeyType key);

    List<ValueType> loadList(final KeyType key);
}
