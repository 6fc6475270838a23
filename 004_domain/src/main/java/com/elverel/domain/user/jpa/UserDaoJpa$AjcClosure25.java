/*
 * Proceeds into UserDaoJpa.findBySiteId for around advice; the site argument is stored boxed in
 * state[1] and unboxed by Conversions.intValue, and the SystemUserId comes from state[2].
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure25 extends AroundClosure {

  public UserDaoJpa$AjcClosure25(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findBySiteId(Conversions.intValue(state[1]), (SystemUserId) state[2]);
  }
}
