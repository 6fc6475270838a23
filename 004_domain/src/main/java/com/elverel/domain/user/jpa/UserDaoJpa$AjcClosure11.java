/*
 * Proceeds into UserDaoJpa.getUserCountForSites for around advice, passing the two Lists and the
 * EnumSet from state indexes 1, 2 and 3 in that order.
 */
package com.elverel.domain.user.jpa;

import java.util.EnumSet;
import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure11 extends AroundClosure {

  public UserDaoJpa$AjcClosure11(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).getUserCountForSites((List) state[1], (List) state[2], (EnumSet) state[3]);
  }
}
