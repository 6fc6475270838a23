package com.elverel.domain.materializedviews;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Captured Logical Query
 */
public interface ICapturedLogicalQuery {

    /**
     * Gets the workbook luid of this captured logical query
     * @return Workbook luid of this captured logical query
     */
    String getWorkbookLuid();

    /**
     * Gets the logical query XML of this captured logical query
     * @return Logical query XML of this captured logical query
     */
    String getLogicalQueryXml();

    /**
     * Gets the metadata paired with the logical query XML
     * @return Metadata paired with this captured logical query
     */
    String getMetadata();

    /**
     * Gets the connection information that this logical query pairs with
     * @return Connection information
     */
    List<Map<String, String>> getConnectionInfo();

    /**
     * Gets the connection information as a string
     * @return Connection information as a string
     */
    String getConnectionInfoString();

    /**
     * Gets a set of user LUIDs that have this captured logical query
     * @return Set of user LUIDs
     */
    Set<String> getUserLuids();

    /**
     * Gets a set of sheet LUIDs that use this captured logical query
     * @return Set of sheet LUIDs
     */
    Set<String> getSheetLuids();

    /**
     * Gets the last saved at time for this captured logical query
     * @return Last saved at time
     */
    Date getSavedAt();

    /**
     * Gets the count of this captured logical query
     * @return The count of this captured logical query
     */
    int getCount();

    /**
     * Gets the count of how many times this logical query got a cache hit
     * @return The number of times this logical query got a cache hit
     */
    int getCacheHitCount();

    /**
     * Gets the count of how many times this logical query got run by bootstrapping
     * @return The number of times this logical query was run by bootstrapping
     */
    int getBootstrapQueryCount();

    /**
     * Gets the sum of bytes this query prebuffered
     * @return The sum of the bytes that this query prebuffered
     */
    int geSumPrebufferedBytes();

    /**
     * Gets the total sum of query execution time for this query
     * @return The total sum of query execution time for this query
     */
    double getSumElapsedInSec();

    /**
     * Gets a key unique to the captured logical query
     * @return A key unique to the captured logical query
     */
    String getUniqueKey();
}
