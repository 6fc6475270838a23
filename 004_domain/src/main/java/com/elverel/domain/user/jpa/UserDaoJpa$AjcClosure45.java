/*
 * Proceeds into UserDaoJpa.findByLuidUnsafe for around advice, passing the String held in state[1]
 * and returning the result unchanged.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure45 extends AroundClosure {

  public UserDaoJpa$AjcClosure45(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findByLuidUnsafe((String) state[1]);
  }
}
