/*
 * Turns the admin-level cell of a user CSV row into an AdminLevel, matching case-insensitively
 * after trimming. The text may be a level name or a word that BooleanUtils reads as a boolean, so
 * true means system and false means none. A blank cell yields null, and any other value throws
 * InvalidParameterException.
 */
package com.elverel.domain.user.csv;

import com.elverel.core.util.BooleanUtils;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.csv.common.IStringConverter;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

public class CsvAdminLevelConverter
        implements IStringConverter<IUser.AdminLevel> {

    public CsvAdminLevelConverter() {
    }

    @Override
    public IUser.AdminLevel convert(String adminTypeStr) {
        if (adminTypeStr == null)
            return null;

        String adminType = adminTypeStr.toLowerCase().trim();

        // Null is passed as the fallback, so text that is not a boolean word stays null and
        // matches neither boolean branch.
        Boolean adminTypeBoolean = BooleanUtils.toBool(adminType, null);

        // "system" or a true boolean both give system; "site" and "content" are aliases for the
        // same site level.
        if (adminType.equals("system") || adminTypeBoolean == Boolean.TRUE) {
            return IUser.AdminLevel.system;
        } else if (adminType.equals("site") || adminType.equals("content")) {
            return IUser.AdminLevel.site;
        } else if (adminType.equals("none") || adminTypeBoolean == Boolean.FALSE) {
            return IUser.AdminLevel.none;
        } else if (adminType.equals("")) {
            return null;
        }
        throw new InvalidParameterException(UserErrorCode.USER_CSV_INVALID_ADMIN_LEVEL, "Value given as admin level in csv file [" + adminTypeStr + "] is not recognized");
    }
}
