/*
 * Data access for onboarding records, adding lookup and deletion by system user id to the base DAO
 * operations.
 */
package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.entity.UserOnboarding;

public interface IUserOnboardingsDao extends IBaseDao<UserOnboarding>
{

    UserOnboarding findBySystemUserId(SystemUserId systemUserId);

    void deleteBySystemUserId(SystemUserId systemUserId);
}
