/*
 * Describes an upload flow: createUpload returns an upload handler id, and append adds stream data
 * at a starting byte index along with a checksum. The same id is then used to find, check the
 * status of, or delete the upload for the active user.
 */
package com.elverel.domain.content;

import com.elverel.domain.user.IAuthenticatedUser;

import java.io.InputStream;

public interface IFileUploadService {
    enum ProcessType {
        VIZPORTAL("vizportal"),
        WGSERVER("wgserver");

        private final String m_name;

        ProcessType(String name) {
            m_name = name;
        }

        /**
         * Returns the lowercase name, so VIZPORTAL prints as "vizportal" rather than the constant
         * name.
         */
        @Override
        public String toString() {
            return m_name;
        }
    }

    String createUpload(IAuthenticatedUser activeUser, ProcessType processType);
    IFileUpload append(IAuthenticatedUser activeUser, String uploadHandlerId, InputStream inputStream, Long rangeStartIdx, String checksum) throws Exception;
    IFileUpload findByOwnerAndUploadId(IAuthenticatedUser activeUser, String uploadHandlerId);
    void deleteByOwnerAndUploadId(IAuthenticatedUser activeUser, String uploadHandlerId);
    /**
     * @return  the FileUpload object representing the state of the file upload.
     */
    IFileUpload getStatus(IAuthenticatedUser activeUser, String uploadHandlerId) throws ResourceNotFoundException;
}
