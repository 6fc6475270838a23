package com.elverel.domain.content;

/**
 * A published data source.
 */
public interface IDatasource {
}
