/*
 * Proceeds into the getSiteAdminCount(List, EnumSet) overload for around advice, with the List
 * cast selecting this overload, and returns the result unchanged.
 */
package com.elverel.domain.user.jpa;

import java.util.EnumSet;
import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure19 extends AroundClosure {

  public UserDaoJpa$AjcClosure19(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).getSiteAdminCount((List) state[1], (EnumSet) state[2]);
  }
}
