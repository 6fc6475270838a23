/*
 * Parses the username cell into a UserIdentity by splitting off a domain with IdentityUtils,
 * passing no default domain. It throws when the cell is null or the parsed username is empty.
 */
package com.elverel.domain.user.csv;

import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.auth.IdentityUtils;
import com.elverel.domain.user.csv.common.IStringConverter;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

/**
 * Converter to parse a string into a user identity, using
 * {@link com.elverel.domain.user.auth.IdentityUtils#splitUsernameDomainString(String, String)}
 */
public class CsvUserIdentityConverter implements IStringConverter<UserIdentity> {

    @Override
    public UserIdentity convert(String str) {
        if (str != null) {
            UserIdentity identity = IdentityUtils.splitUsernameDomainString(str, null);
            // A cell holding only a domain part can still parse, but an empty username falls
            // through to the same missing-username error.
            if (!identity.getUserName().isEmpty())
                return identity;
        }

        throw new InvalidParameterException(UserErrorCode.USER_CSV_MISSING_USERNAME, "Line in csv file must have at least username");
    }

}
