/*
 * An AspectJ around-advice closure whose run calls unlicenseUsersWithIndexUpdate on the
 * UserService in args[0] and returns null.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure87 extends AroundClosure
{
  public UserService$AjcClosure87(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    // The tracker comes first in state slot 1, then the user, an unboxed int and a raw List,
    // matching the target's parameter order.
    Object[] state = super.state;
    ((UserService)args[0]).unlicenseUsersWithIndexUpdate(
    	    (IPendingItemsTracker)state[1],
    	    (IAuthenticatedUser)state[2],
    	    Conversions.intValue(state[3]),
    	     (List)state[4]);
    return null;
  }
}
