/*
 * An AspectJ around-advice closure whose run calls getSiteUser on the UserService in args[0] and
 * returns its result.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure9 extends AroundClosure
{
  public UserService$AjcClosure9(Object[] args)
  {
    super(args);
  }

  /**
   * Declares Throwable, so any exception from getSiteUser passes unchanged to the surrounding
   * advice.
   */
  public Object run(Object[] args) throws Throwable
  {
    Object[] state = super.state;
    return ((UserService)args[0]).getSiteUser(
    	    (IAuthenticatedUser)state[1],
    	    Conversions.intValue(state[2]),
    	     (SystemUserId)state[3]);
  }
}
