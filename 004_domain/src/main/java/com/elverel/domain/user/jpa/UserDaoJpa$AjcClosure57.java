/*
 * Proceeds into UserDaoJpa.findVisibleUsersByGroupId for around advice, passing an Integer, a
 * Collection and two more Integers from state[1] to state[4] in that order.
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure57 extends AroundClosure {

  public UserDaoJpa$AjcClosure57(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findVisibleUsersByGroupId((Integer) state[1], (Collection) state[2], (Integer) state[3], (Integer) state[4]);
  }
}
