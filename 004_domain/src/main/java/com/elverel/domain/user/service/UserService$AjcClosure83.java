/*
 * An AspectJ around-advice closure whose run calls unlicenseUsersByQuota on the UserService in
 * args[0], with arguments taken from captured state slots 1 to 4.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure83 extends AroundClosure
{
  public UserService$AjcClosure83(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    // Slots 2 and 4 hold boxed ints that are unboxed here; slot 3 is passed as a raw Set.
    Object[] state = super.state;
    ((UserService)args[0]).unlicenseUsersByQuota(
    	    (IAuthenticatedUser)state[1],
    	    Conversions.intValue(state[2]),
    	    (Set)state[3],
    	     Conversions.intValue(state[4]));
    // The call's result is not used, so the advice always receives null.
    return null;
  }
}
