/*
 * Proceeds into UserDaoJpa.getUserCountForSite for around advice, passing the Integer, List and
 * EnumSet from state[1] to state[3]; the Integer is cast, not unboxed, and the long count is boxed
 * by Conversions.longObject.
 */
package com.elverel.domain.user.jpa;

import java.util.EnumSet;
import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure9 extends AroundClosure {

  public UserDaoJpa$AjcClosure9(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return Conversions.longObject(((UserDaoJpa) args[0]).getUserCountForSite((Integer) state[1], (List) state[2], (EnumSet) state[3]));
  }
}
