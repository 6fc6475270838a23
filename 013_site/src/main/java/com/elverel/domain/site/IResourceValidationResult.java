package com.elverel.domain.site;

import java.util.List;

/**
 * isSuccess covers only unrepairable errors, so a successful result may still list repair error
 * messages.
 */
public interface IResourceValidationResult {
    /**
     * Whether this call to execute was successful, and no unrepairable errors occurred.
     * @return unrepairable error status
     */
    boolean isSuccess();

    /**
     * Adds an error that occurred during repair.
     * @param error the error message
     */
    void addError(String error);

    /**
     * Errors that occurred during repair.
     * @return error list
     */
    List<String> getErrorMessages();
}
