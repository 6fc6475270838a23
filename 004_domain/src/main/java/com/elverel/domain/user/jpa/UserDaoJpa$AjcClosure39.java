/*
 * Proceeds into UserDaoJpa.findByNamesAndDomainId for around advice, passing the Collection and
 * two Integers from state[1] to state[3] without unboxing.
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure39 extends AroundClosure {

  public UserDaoJpa$AjcClosure39(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findByNamesAndDomainId((Collection) state[1], (Integer) state[2], (Integer) state[3]);
  }
}
