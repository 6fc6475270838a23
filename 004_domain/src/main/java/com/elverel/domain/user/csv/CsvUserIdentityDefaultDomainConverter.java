package com.elverel.domain.user.csv;

import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.csv.common.IStringConverter;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

/**
 * Converter that builds a user identity from the whole string, without splitting off a domain.
 */
public class CsvUserIdentityDefaultDomainConverter implements IStringConverter<UserIdentity> {

    @Override
    public UserIdentity convert(String str) {
        // The whole string is used without splitting. Unlike CsvUserIdentityConverter, an empty
        // string is accepted here, and only null throws.
        if (str != null)
            return new UserIdentity("", null, str);

        throw new InvalidParameterException(UserErrorCode.USER_CSV_MISSING_USERNAME, "Line in csv file must have at least username");
    }

}
