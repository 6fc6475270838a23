/*
 * An AspectJ around-advice closure whose run calls
 * updateUserLuidsOnSiteUsingAuthUserIdToUserLuidMap on the UserService in args[0].
 */
package com.elverel.domain.user.service;

import java.util.Map;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure91 extends AroundClosure
{
  public UserService$AjcClosure91(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = super.state;
    ((UserService)args[0]).updateUserLuidsOnSiteUsingAuthUserIdToUserLuidMap(
    	    (Map)state[1],
    	     Conversions.intValue(state[2]));
    // The call's result is not used, so the advice always receives null.
    return null;
  }
}
