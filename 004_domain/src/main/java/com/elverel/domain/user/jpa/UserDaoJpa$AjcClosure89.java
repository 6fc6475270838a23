/*
 * Proceeds into UserDaoJpa.findByNameAcrossAllDomains for around advice, passing the String held
 * in state[1] to the target.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure89 extends AroundClosure {

  public UserDaoJpa$AjcClosure89(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findByNameAcrossAllDomains((String) state[1]);
  }
}
