/*
 * Proceeds into the void UserDaoJpa.deleteHiddenUsersBySystemUserId for around advice, passing the
 * SystemUserId from state[1], then returning null as there is no result.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure81 extends AroundClosure {

  public UserDaoJpa$AjcClosure81(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    ((UserDaoJpa) args[0]).deleteHiddenUsersBySystemUserId((SystemUserId) state[1]);
    return null;
  }
}
