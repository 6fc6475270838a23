package com.elverel.domain.notifications.email;

import java.io.File;

/**
 * A value class representing an email attachment.
 */
public interface IEmailAttachment {
    String name();
    String contentId();
    String contentType();
    /**
     * Content is held in a file on disk and released through deleteFile.
     */
    File file();
    void deleteFile();
    long size();
    String contentDisposition();
}
