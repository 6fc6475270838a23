/*
 * Lets AspectJ around advice proceed into UserDaoJpa.findAll(), casting run's args[0] to the
 * target and returning its result unchanged.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure1 extends AroundClosure {

  public UserDaoJpa$AjcClosure1(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findAll();
  }
}
