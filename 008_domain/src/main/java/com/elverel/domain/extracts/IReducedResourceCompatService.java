package com.elverel.domain.extracts;

import com.elverel.domain.user.IUser;

import java.io.File;

/**
 * Service providing methods to access files associated with resources.
 */
public interface IReducedResourceCompatService
{
    /**
     * Fetches the specified resource revision into a file.
     *
     * @param type identifies the resource type
     * @param id the resource id
     * @param revisionId the revision id
     * @param user the user that owns the resource
     * @param fileName the file name
     * @return the file containing the resource
     */
    File prepareResourceRevisionFile(ResourceType type, String id, String revisionId, IUser user, String fileName);

    /**
     * Retrieve a complete resource file corresponding to the reduced resource file in input.
     *
     * @param user the user that owns the original complete resource revision
     * @param reducedResourceId the id of the reduced resource file that this compat service is to be performed against.
     * @param reducedResourceType the resourceType identifies the reduced resource type.
     * @param reducedResourceFile the reduced resource file that this compat service will be performed against.
     * @param requiredVersion the required version
     * @return the file containing the complete resource revision tied to the input reduced resource revision
     */
    File constructCompleteResourceRevisionFile(IUser user, String reducedResourceId, ResourceType reducedResourceType,
                                               File reducedResourceFile, String requiredVersion);

    /**
     * Enumeration providing the types of resources supported by this object.
     */
    public static enum ResourceType
    {
        /**
         * Constant names are mixed case, so Enum.valueOf accepts only "Workbook" or "Datasource"
         * exactly. "WORKBOOK" throws IllegalArgumentException. The same type describes both full
         * and reduced resources in the methods above.
         */
        Workbook,
        Datasource
    }
}
