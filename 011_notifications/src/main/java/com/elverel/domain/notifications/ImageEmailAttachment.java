package com.elverel.domain.notifications;

import com.elverel.domain.notifications.email.IEmailAttachment;

import java.io.File;

/**
 * An image shown inside the HTML body, referred to there as "cid:" + contentId.
 */
public record ImageEmailAttachment(String name, String contentId, String contentType, File file)
        implements IEmailAttachment {

    @Override
    public void deleteFile() {
        file.delete();
    }

    @Override
    public long size() {
        return file.length();
    }

    @Override
    public String contentDisposition() {
        return "inline";
    }
}
