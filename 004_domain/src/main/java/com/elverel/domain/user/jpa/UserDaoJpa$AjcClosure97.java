/*
 * Proceeds into UserDaoJpa.findBySystemUser for around advice, passing the ISystemUser held in
 * state[1] and returning the result unchanged.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.ISystemUser;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure97 extends AroundClosure {

  public UserDaoJpa$AjcClosure97(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findBySystemUser((ISystemUser) state[1]);
  }
}
