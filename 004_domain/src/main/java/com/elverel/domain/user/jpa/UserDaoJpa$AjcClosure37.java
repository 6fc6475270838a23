/*
 * Proceeds into the String overload of UserDaoJpa.getGuestUser for around advice; the cast on
 * state[1] selects that overload.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure37 extends AroundClosure {

  public UserDaoJpa$AjcClosure37(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).getGuestUser((String) state[1]);
  }
}
