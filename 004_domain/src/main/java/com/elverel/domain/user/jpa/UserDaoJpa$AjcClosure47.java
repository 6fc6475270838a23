/*
 * Proceeds into UserDaoJpa.findUsers for around advice, passing the SystemUserId held in state[1]
 * to the target found in run's args[0].
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure47 extends AroundClosure {

  public UserDaoJpa$AjcClosure47(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findUsers((SystemUserId) state[1]);
  }
}
