/*
 * Immutable address value whose text form, also used by toString, quotes the pretty name when
 * there is one.
 */
package com.elverel.domain.notifications.email;

import java.util.Optional;

/**
 * An email address with an optional pretty name.
 */
public record EmailAddress(String emailAddress, Optional<String> prettyName) implements IEmailAddress {

    public EmailAddress(String emailAddress) {
        this(emailAddress, Optional.empty());
    }

    public EmailAddress(String emailAddress, String prettyName) {
        // A null pretty name becomes Optional.empty.
        this(emailAddress, Optional.ofNullable(prettyName));
    }

    @Override
    public String fullAddress() {
        return prettyName.map(name -> "\"" + name + "\" <" + emailAddress + ">").orElse(emailAddress);
    }

    @Override
    public String toString() {
        return fullAddress();
    }
}
