/*
 * Proceeds into UserDaoJpa.getWorkbooksStorageUsed for around advice with the IUser from state[1];
 * Conversions.longObject boxes the long result, because run returns Object.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.IUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure43 extends AroundClosure {

  public UserDaoJpa$AjcClosure43(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return Conversions.longObject(((UserDaoJpa) args[0]).getWorkbooksStorageUsed((IUser) state[1]));
  }
}
