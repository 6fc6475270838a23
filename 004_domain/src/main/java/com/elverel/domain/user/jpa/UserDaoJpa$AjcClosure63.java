/*
 * Proceeds into UserDaoJpa.findPaged for around advice; state[1] to state[3] each hold a boxed
 * int, unboxed in that order, so a change to the indexes would silently reorder the arguments.
 */
package com.elverel.domain.user.jpa;

import java.util.EnumSet;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure63 extends AroundClosure {

  public UserDaoJpa$AjcClosure63(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findPaged(Conversions.intValue(state[1]), Conversions.intValue(state[2]), Conversions.intValue(state[3]), (EnumSet) state[4]);
  }
}
