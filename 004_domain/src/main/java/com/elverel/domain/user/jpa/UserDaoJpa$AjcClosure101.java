/*
 * Proceeds into UserDaoJpa.getVisibleUserIdsByGroupIds for around advice: the target comes from
 * run's args[0], and both Collection arguments come from state[1] and state[2].
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure101 extends AroundClosure {

  /**
   * The array given here is kept by AroundClosure as state, which run later reads for the call
   * arguments.
   */
  public UserDaoJpa$AjcClosure101(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).getVisibleUserIdsByGroupIds((Collection) state[1], (Collection) state[2]);
  }
}
