/*
 * Proceeds into UserDaoJpa.getUsersCountByDomainAndDisplayName for around advice, passing two
 * Strings and an Integer from state[1] to state[3] and boxing the long result.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure55 extends AroundClosure {

  public UserDaoJpa$AjcClosure55(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return Conversions.longObject(((UserDaoJpa) args[0]).getUsersCountByDomainAndDisplayName((String) state[1], (String) state[2], (Integer) state[3]));
  }
}
