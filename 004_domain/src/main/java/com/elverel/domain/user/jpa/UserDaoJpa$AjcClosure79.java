/*
 * Proceeds into UserDaoJpa.findPagedBySystemUserId for around advice, passing the Collection from
 * state[1], the SystemUserId from state[2], the int unboxed from state[3] and the
 * IUserDao.SystemAdminAutoFilter from state[4], and returning the result unchanged.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.dao.IUserDao;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure79 extends AroundClosure {

  public UserDaoJpa$AjcClosure79(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findPagedBySystemUserId((Collection) state[1], (SystemUserId) state[2], Conversions.intValue(state[3]), (IUserDao.SystemAdminAutoFilter) state[4]);
  }
}
