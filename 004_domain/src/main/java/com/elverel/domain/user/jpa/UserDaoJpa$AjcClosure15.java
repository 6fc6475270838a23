/*
 * Proceeds into UserDaoJpa.getUserCountHavingSiteRolesForSites for around advice, passing the
 * List, Set and EnumSet taken from state[1], state[2] and state[3].
 */
package com.elverel.domain.user.jpa;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure15 extends AroundClosure {

  public UserDaoJpa$AjcClosure15(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).getUserCountHavingSiteRolesForSites((List) state[1], (Set) state[2], (EnumSet) state[3]);
  }
}
