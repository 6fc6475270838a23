/*
 * Reads, deletes and counts SystemUserIdentity rows, which are keyed by UUID and linked to system
 * users, through the inherited entity manager. System user ids are turned into ints for each
 * query.
 */
package com.elverel.domain.user.jpa;

import com.elverel.core.basedao.GenericDaoJpa;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.dao.ISystemUserIdentityDao;
import com.elverel.domain.user.entity.SystemUserIdentity;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Repository;

@Repository
public class SystemUserIdentityDaoJpa extends GenericDaoJpa<SystemUserIdentity, UUID> implements ISystemUserIdentityDao {

  private static final String FIND_BY_SYSTEM_USER_ID =
      "SELECT si FROM SystemUserIdentity si INNER JOIN SystemUser AS su ON si.systemUser.id = su.id WHERE su.id = ?1";

  private static final String DELETE_BY_SYSTEM_USER_ID =
      "DELETE FROM SystemUserIdentity si WHERE si.systemUser.id = ?1";

  public SystemUserIdentityDaoJpa() {
    super(SystemUserIdentity.class);
  }

  @Override
  public List<SystemUserIdentity> findAllBySystemUserId(SystemUserId systemUserId) {
    return queryForMultipleResults(FIND_BY_SYSTEM_USER_ID, systemUserId.unsafeToInt());
  }

  @Override
  public int deleteAllBySystemUserId(SystemUserId systemUserId) {
    // The bulk delete skips the persistence context and returns how many identities were removed.
    return m_entityManager.createQuery(DELETE_BY_SYSTEM_USER_ID)
        .setParameter(1, systemUserId.unsafeToInt())
        .executeUpdate();
  }

  @Override
  public long getTotalSystemUsersCount() {
    // Counts distinct system users, so a user with two identities adds one.
    return queryForCount("SELECT COUNT(Distinct si.systemUser.id) FROM SystemUserIdentity as si");
  }
}
