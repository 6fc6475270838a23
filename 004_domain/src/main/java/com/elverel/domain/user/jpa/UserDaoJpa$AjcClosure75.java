/*
 * Proceeds into UserDaoJpa.findUsersInOrderToUnlicenseByQuota for around advice: two boxed ints in
 * state[1] and state[2] are unboxed in that order, and the Set comes from state[3].
 */
package com.elverel.domain.user.jpa;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure75 extends AroundClosure {

  public UserDaoJpa$AjcClosure75(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findUsersInOrderToUnlicenseByQuota(Conversions.intValue(state[1]), Conversions.intValue(state[2]), (Set) state[3]);
  }
}
