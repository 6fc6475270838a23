package com.elverel.domain.content;

import java.util.Date;
import java.util.Map;

/**
 * Represents a Data Connection, which may be owned
 * by a Datasource or Workbook.
 */
public interface IDataConnection {
    /**
     * Represents the type of owner of the data connection (either a workbook
     * or a datasource).
     */
    enum OwnerType {Datasource, Workbook}

    int getId();

    int getSiteId();

    Date getCreatedAt();

    Date getUpdatedAt();

    String getName();

    String getCaption();

    /**
     * The port is a boxed Integer, so callers must handle null before unboxing.
     */
    Integer getPort();

    boolean hasPassword();

    String getServer();

    String getDBClass();

    String getDBSubClass();

    String getUsername();

    String getDBName();

    String getTablename();

    Map<String, String> getKeychainConnectionAttributes();

    /**
     * Tells which kind of id getOwnerId holds, a datasource id or a workbook id. Read the two
     * values together.
     */
    OwnerType getOwnerType();

    int getOwnerId();

    String getLuid();

    boolean hasExtract();
}
