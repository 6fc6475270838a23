/*
 * An AspectJ around-advice closure whose run calls getLanguageForUser on the UserService in
 * args[0], passing a user and an unboxed int from captured state.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure93 extends AroundClosure
{
  public UserService$AjcClosure93(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = super.state;
    return ((UserService)args[0]).getLanguageForUser(
    	    (IAuthenticatedUser)state[1],
    	    Conversions.intValue(state[2]));
  }
}
