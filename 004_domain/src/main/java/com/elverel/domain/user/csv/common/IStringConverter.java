package com.elverel.domain.user.csv.common;

/**
 * String converters take a string and convert the string to a specific Class.
 * For example: an email address to a Domain
 */
public interface IStringConverter<T> {
  /**
   * For the given string, returns an instance of type T representing the string.
   *
   * @param value the string to convert
   * @return the converted value
   */
  T convert(String value);
}
