/*
 * Data access for user preference records: lookup or deletion by one system user id, and lookup
 * for a collection of ids in a single call.
 */
package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.entity.UserPref;

import java.util.Collection;
import java.util.List;

public interface IUserPrefsDao extends IBaseDao<UserPref>
{

    UserPref findBySystemUserId(SystemUserId systemUserId);

    void deleteBySystemUserId(SystemUserId systemUserId);

    List<UserPref> findBySystemUserIds(Collection<SystemUserId> systemUserIds);
}
