package com.elverel.domain.notifications.email;

import java.nio.charset.StandardCharsets;

/**
 * The text or HTML body of an email; its size is its length in UTF-8 bytes.
 */
public record EmailBody(String body) implements IEmailTextBody, IEmailHtmlBody {

    @Override
    public long size() {
        return body.getBytes(StandardCharsets.UTF_8).length;
    }
}
