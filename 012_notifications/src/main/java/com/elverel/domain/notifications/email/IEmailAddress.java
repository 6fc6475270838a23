package com.elverel.domain.notifications.email;

import java.util.Optional;

/**
 * Abstracts the concept of an email address.
 * The emailAddress is the email part and the fullAddress includes any name metadata plus this
 * In cases where no name metadata then the fullAddress is equal to the emailAddress
 */
public interface IEmailAddress {
    /**
     * The raw email address, e.g. alice@example.com
     */
    String emailAddress();

    /**
     * The name portion of an email address which goes before the email portion.
     * e.g. "Support Team" alice@example.com
     */
    Optional<String> prettyName();

    /**
     * The full address with or without name part.
     * For example, given the emailAddress alice@example.com, then the fullAddress would be
     * "Alice" alice@example.com if the meta data is included, otherwise just
     * alice@example.com
     */
    String fullAddress();
}
