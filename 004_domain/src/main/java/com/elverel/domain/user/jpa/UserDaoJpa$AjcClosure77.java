/*
 * Proceeds into UserDaoJpa.findUsersInOrderToUnlicenseByCapacity for around advice: two ints are
 * unboxed from state[1] and state[2], and four Sets follow from state[3] to state[6], all passed
 * in index order.
 */
package com.elverel.domain.user.jpa;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure77 extends AroundClosure {

  public UserDaoJpa$AjcClosure77(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findUsersInOrderToUnlicenseByCapacity(Conversions.intValue(state[1]), Conversions.intValue(state[2]), (Set) state[3], (Set) state[4], (Set) state[5], (Set) state[6]);
  }
}
