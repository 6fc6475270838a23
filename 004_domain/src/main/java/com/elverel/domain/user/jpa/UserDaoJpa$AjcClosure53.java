/*
 * Proceeds into UserDaoJpa.getUserCountForSystemUser for around advice with the SystemUserId from
 * state[1]; the long count is boxed by Conversions.longObject for run's Object return.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure53 extends AroundClosure {

  public UserDaoJpa$AjcClosure53(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return Conversions.longObject(((UserDaoJpa) args[0]).getUserCountForSystemUser((SystemUserId) state[1]));
  }
}
