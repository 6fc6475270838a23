package com.elverel.domain.search;

/**
 * The outcome of a search index update.
 */
public class SyncIndexResult {
}
