/*
 * Base DAO for LicensingRole entities, with one extra operation that refreshes the licensing role
 * count.
 */
package com.elverel.domain.licensing;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.entity.LicensingRole;

public interface ILicensingRoleDao extends IBaseDao<LicensingRole>
{
    void refreshLicensingRoleCount();
}
