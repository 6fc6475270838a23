/*
 * Holds web data connector class name strings and an immutable list of subclasses marked enabled.
 */
package com.elverel.domain.content;

import com.google.common.collect.ImmutableList;

/**
 * Final, with only static constants.
 */
public final class WebDataConnector {

	public static final String DB_CLASS_LIVE = "webdata";
	public static final String DB_CLASS = "webdata-direct";
	public static final String DB_SUBCLASS_GOOGLE_SHEETS = "google-sheets";

	// Enabled web data connector subclasses
	public static final ImmutableList<String> ENABLED_DB_SUBCLASS_LIST = ImmutableList
			.of(DB_SUBCLASS_GOOGLE_SHEETS);
}
