/*
 * Proceeds into UserDaoJpa.getUserCountBySiteRolesForSite for around advice: state[1] holds a
 * boxed int that Conversions.intValue unboxes, and state[2] and state[3] hold the Set and EnumSet.
 */
package com.elverel.domain.user.jpa;

import java.util.EnumSet;
import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure13 extends AroundClosure {

  public UserDaoJpa$AjcClosure13(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).getUserCountBySiteRolesForSite(Conversions.intValue(state[1]), (Set) state[2], (EnumSet) state[3]);
  }
}
