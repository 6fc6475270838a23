/*
 * Proceeds into UserDaoJpa.findSiteIdsByLicensedSystemUserId for around advice, passing the
 * SystemUserId from state[1] and the Set from state[2] in that order.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.SystemUserId;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure99 extends AroundClosure {

  public UserDaoJpa$AjcClosure99(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findSiteIdsByLicensedSystemUserId((SystemUserId) state[1], (Set) state[2]);
  }
}
