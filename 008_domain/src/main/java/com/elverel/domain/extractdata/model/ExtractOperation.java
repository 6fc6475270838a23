package com.elverel.domain.extractdata.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum ExtractOperation
{
    EXTRACT_SERVICE_CREATE("ExtractServiceCreate"),
    EXTRACT_SERVICE_FULL_REFRESH("ExtractServiceFullRefresh"),
    EXTRACT_SERVICE_INCREMENT("ExtractServiceIncrement");

    private static final Map<String, ExtractOperation> OPERATION_TYPE_NAMES = new HashMap<>();

    /*
     * use static initializer to traverse all ExtractOperation values to populate map of operation name to
     * corresponding ExtractOperation enum values. This allows us to more efficiently convert an operation name into its
     * corresponding enum when given a string name as opposed to traversing the enum's values multiple times as we look
     * for a matching operation name enumeration.
     */
    static {
        // Enum constants are built before this block runs, so values() is complete here. Filling
        // the map from the constructor would hit a null map. Keys are display names such as
        // "ExtractServiceCreate", not constant names.
        Arrays.stream(ExtractOperation.values())
                .forEach(operationType -> OPERATION_TYPE_NAMES.put(operationType.getOperationName(),
                                                                   operationType));
    }

    private final String m_operationName;

    ExtractOperation(String operationName)
    {
        m_operationName = operationName;
    }

    public String getOperationName()
    {
        return m_operationName;
    }

    public static ExtractOperation fromOperationNameString(String operationName)
    {
        Objects.requireNonNull(operationName, "Extract operation name is mandatory");
        // The lookup is exact and case-sensitive. An unknown name such as "EXTRACT_SERVICE_CREATE"
        // returns null rather than throwing.
        return OPERATION_TYPE_NAMES.get(operationName);
    }
}
