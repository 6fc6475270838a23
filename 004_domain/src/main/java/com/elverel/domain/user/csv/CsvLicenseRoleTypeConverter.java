/*
 * Turns the license cell of a user CSV row into a LicenseLevel. The text is trimmed and
 * lowercased, then matched against the CSV names: creator gives AUTHOR, interactor or explorer
 * gives INTERACTOR, viewer gives BASIC and unlicensed gives UNLICENSED. A blank cell yields null,
 * and anything else throws.
 */
package com.elverel.domain.user.csv;

import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.user.csv.common.IStringConverter;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

public class CsvLicenseRoleTypeConverter
        implements IStringConverter<LicenseLevel> {

    public CsvLicenseRoleTypeConverter() {
    }

    @Override
    public LicenseLevel convert(String roleTypeStr) {
        if (roleTypeStr == null)
            return null;

        // Trimming and lowercasing make " Viewer " match the viewer branch and return BASIC.
        String licenseLevel = roleTypeStr.toLowerCase().trim();

        if (licenseLevel.equals("creator")) {
            return LicenseLevel.AUTHOR;
        } else if (licenseLevel.equals("interactor") || licenseLevel.equals("explorer")) {
            return LicenseLevel.INTERACTOR;
        } else if (licenseLevel.equals("viewer")) {
            return LicenseLevel.BASIC;
        } else if (licenseLevel.equals("unlicensed")) {
            return LicenseLevel.UNLICENSED;
        } else if (licenseLevel.equals("")) {
            return null;
        }

        // The message quotes the untrimmed original text so the user sees exactly what was in the
        // file.
        throw new InvalidParameterException(UserErrorCode.USER_CSV_INVALID_LICENSE, " Value given as license level in csv file [" + roleTypeStr + "] is not recognized");
    }
}
