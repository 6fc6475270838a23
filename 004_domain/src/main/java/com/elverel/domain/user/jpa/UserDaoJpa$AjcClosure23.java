/*
 * Proceeds into UserDaoJpa.findBySite for around advice, passing the String from state[1] and the
 * SystemUserId from state[2] in that order.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure23 extends AroundClosure {

  public UserDaoJpa$AjcClosure23(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findBySite((String) state[1], (SystemUserId) state[2]);
  }
}
