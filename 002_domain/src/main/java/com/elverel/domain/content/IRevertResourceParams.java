package com.elverel.domain.content;

import com.elverel.domain.LocalizationInfo;

/**
 * Params needed for revert of a datasource
 */
public interface IRevertResourceParams {
    /**
     * Values that revertDatasource needs beyond the datasource id and revision number.
     */
    public String getXmlBase();
    public String getHost();
    public LocalizationInfo getLocalizationInfo();
}
