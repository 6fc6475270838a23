/*
 * Data access for SystemUserIdentity entities keyed by UUID through the generic DAO rather than
 * the base DAO, with bulk lookup and delete by SystemUserId and a total count.
 */
package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IGenericDao;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.entity.SystemUserIdentity;

import java.util.List;
import java.util.UUID;

public interface ISystemUserIdentityDao extends IGenericDao<SystemUserIdentity, UUID> {

  List<SystemUserIdentity> findAllBySystemUserId(final SystemUserId systemUserId);

  int deleteAllBySystemUserId(final SystemUserId systemUserId);

  long getTotalSystemUsersCount();
}
