/*
 * Proceeds into UserDaoJpa.getSiteCount for around advice, passing the Collection held in state[1]
 * and returning the result unchanged.
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure87 extends AroundClosure {

  public UserDaoJpa$AjcClosure87(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).getSiteCount((Collection) state[1]);
  }
}
