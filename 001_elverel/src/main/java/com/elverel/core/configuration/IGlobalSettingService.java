package com.elverel.core.configuration;

import com.elverel.domain.user.IAuthenticatedUser;

public interface IGlobalSettingService {

    /**
     * @throws java.util.NoSuchElementException when the setting is not stored
     */
    void setBoolean(IAuthenticatedUser user, GlobalSetting.Setting setting, boolean value);
}
