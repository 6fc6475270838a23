package com.elverel.domain.site.audit;

import com.elverel.domain.site.ISite;

/**
 * Every method records one site event. Most take the calling user's id and the site object. The
 * extract encryption change takes no caller id and gets the new mode as a plain int plus the site
 * name apart from the site. The public collection setting update takes only the site id and passes
 * the setting name and value as strings.
 */
public interface ISiteAuditingService 
{
    /**
     * Function called to audit create site audit.
     * 
     * @param callingUserId
     *          The id of the user calling the function.
     * @param site
     *          The Site object which has to be audited.
     */
    void auditCreateSite(Integer callingUserId, ISite site);
    
    /**
     * Function called to audit delete site audit.
     * 
     * @param callingUserId
     *          The id of the user calling the function.
     * @param site
     *          The Site object which has to be audited.
     */
    void auditDeleteSite(Integer callingUserId, ISite site);
    
    /**
     * Function called to audit update site audit.
     * 
     * @param callingUserId
     *          The id of the user calling the function.
     * @param site
     *          The Site object which has to be audited.
     */
    void auditUpdateSite(Integer callingUserId, ISite site);

    /**
     * Function called to audit activate site audit.
     * 
     * @param callingUserId
     *          The id of the user calling the function.
     * @param site
     *          The Site object which has to be audited.
     */
    void auditActivateSite(Integer callingUserId, ISite site);

    /**
     * Function called to audit suspend site audit.
     * 
     * @param callingUserId
     *          The id of the user calling the function.
     * @param site
     *          The Site object which has to be audited.
     */
    void auditSuspendSite(Integer callingUserId, ISite site);

    /**
     * Function called to audit Lock Site audit.
     * 
     * @param callingUserId
     *          The id of the user calling the function.
     * @param site
     *          The Site object which has to be audited.
     */
    void auditLockSite(Integer callingUserId, ISite site);
    
    /**
     * Function called to audit Site extract encryption mode change.
     * 
     * @param newEncryptionMode
     *          Integer representing the new encryption mode setting
     * @param site
     *          The Site object which has to be audited.
     * @param siteName
     *          Site identifying name.
     */
    void auditSiteExtractEncryptionModeChange(int newEncryptionMode, ISite site, String siteName);

    /**
     * Function called to audit Public Collection Site Setting update audit.
     * 
     * @param callingUserId
     *          The id of the user calling the function.
     * @param siteId
     *          The id of the Site whose setting has to be audited.
     * @param settingName
     *          Name of the updated setting.
     * @param settingValue
     *          New value of the setting.
     */ 
    void auditUpdatePublicCollectionSiteSetting(
        Integer callingUserId, Integer siteId, String settingName, String settingValue);    
}
