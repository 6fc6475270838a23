/*
 * Proceeds into UserDaoJpa.findByNameAndShortDomain for around advice, passing two Strings and an
 * Integer from state[1] to state[3].
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure33 extends AroundClosure {

  public UserDaoJpa$AjcClosure33(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findByNameAndShortDomain((String) state[1], (String) state[2], (Integer) state[3]);
  }
}
