/*
 * Maps the publisher cell to Explicit for a true boolean word and None for a false one, using
 * BooleanUtils after trimming.
 */
package com.elverel.domain.user.csv;

import com.elverel.core.util.BooleanUtils;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.csv.common.IStringConverter;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

/**
 * This is a converter class for converting a string extracted from a .csv file to an
 * IUser.PublisherState object.
 */
public class CsvPublisherConverter implements IStringConverter<IUser.PublisherState> {

    @Override
    public IUser.PublisherState convert(String stringValue) {
      if (stringValue == null)
          return null;
      
      // Only trimming is done here; any case-insensitivity is left to BooleanUtils.
      stringValue = stringValue.trim();
      // An all-space cell counts as blank and yields null, the same as a missing one.
      if (stringValue.isEmpty())
          return null;
      
      // The null fallback marks text that BooleanUtils does not read as a boolean, which leads to
      // the exception.
      Boolean value = BooleanUtils.toBool(stringValue, null);
      if (value != null)
          return value ? IUser.PublisherState.Explicit : IUser.PublisherState.None;
      else
          throw new InvalidParameterException(UserErrorCode.USER_CSV_INVALID_PUBLISHER, "Value given as publisher level in csv file [" + stringValue + "] is not recognized");
    }

}
