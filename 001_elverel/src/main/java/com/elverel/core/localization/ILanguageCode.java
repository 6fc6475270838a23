package com.elverel.core.localization;

public interface ILanguageCode {

    /**
     * A language ("en") or locale ("en_US") id.
     */
    String getCode();
}
