/*
 * Enumerates the kinds of content item and groups them into fixed sets for project contents, for
 * transfer and for ownership changes. It also converts user-supplied strings to constants and
 * constants to plural lowercase words. Guava ImmutableSet keeps insertion order, so iterating the
 * transfer set visits PROJECT first. The user-ownership set is the very same instance as the
 * transfer set.
 */
package com.elverel.domain.content;

import com.google.common.collect.ImmutableSet;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

import java.util.Set;

public enum ContentType {
    WORKBOOK,
    VIEW,
    DATASOURCE,
    PROJECT,
    FLOW,
    FLOW_DRAFT,
    LINKEDTASK,
    METRIC,
    DATAROLE,
    LENS,
    DATABASE,
    TABLE,
    COLUMN,
    VIRTUALCONNECTION,
    VIRTUALCONNECTIONTABLE,
    COLLECTION,
    CUSTOMVIEW,
    DATACONNECTION,
    CONTENT,
    PREDICTIVEMODEL;

    // Content types for the project contents
    public final static Set<ContentType> CONTENT_TYPES_FOR_PROJECT = ImmutableSet.of(
            WORKBOOK, VIEW, DATASOURCE, FLOW, DATAROLE, DATABASE, VIRTUALCONNECTION, VIRTUALCONNECTIONTABLE);

    // Content types that can be transferred. PROJECT is put first, followed by the others
    public final static Set<ContentType> CONTENT_TYPES_FOR_TRANSFER = ImmutableSet.of(PROJECT, WORKBOOK,
            DATASOURCE, FLOW, FLOW_DRAFT, METRIC, VIRTUALCONNECTION, COLLECTION);

    // Content types for transferring content ownership for normal user
    public final static Set<ContentType> CONTENT_TYPES_FOR_USER_OWN = CONTENT_TYPES_FOR_TRANSFER;

    /**
     * Matches case-insensitively and maps the aliases PUBLISHEDCONNECTION and
     * PUBLISHEDCONNECTIONTABLE to the virtual-connection constants, e.g. "publishedConnection"
     * gives VIRTUALCONNECTION. Any other unknown name turns valueOf's IllegalArgumentException
     * into InvalidParameterException; a null argument throws NullPointerException from toUpperCase
     * outside that handling.
     */
    public static ContentType fromString(String typeString) {
        try {
            switch (typeString.toUpperCase()) {
                case "PUBLISHEDCONNECTION":
                    return ContentType.VIRTUALCONNECTION;
                case "PUBLISHEDCONNECTIONTABLE":
                    return ContentType.VIRTUALCONNECTIONTABLE;
                default:
                    return ContentType.valueOf(typeString.toUpperCase());
            }
        } catch (IllegalArgumentException ex) {
            throw new InvalidParameterException(CommonErrorCode.UNEXPECTED_PARAMETER_VALUE,
                "Unexpected content type: " + typeString);
        }
    }

    /**
     * Lowercases the constant name and appends "es" after a final s, otherwise "s": LENS gives
     * "lenses", WORKBOOK gives "workbooks", and FLOW_DRAFT keeps its underscore as "flow_drafts".
     */
    public String toPluralizedString() {
        String name = toString().toLowerCase();
        switch (name.charAt(name.length()-1)) {
            case 's':
                return name + "es";
            default:
                return name + "s";
        }
    }
}
