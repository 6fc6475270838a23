/*
 * Read-only view of a keychain entry's id, username and database classes.
 */
package com.elverel.domain.content;

public interface IKeychainEntry {
    int getId();

    String getUsername();

    String getDbClass();

    String getDbSubClass();
}
