/*
 * An AspectJ around-advice closure whose run calls unlicenseUsersByCapacity on the UserService in
 * args[0], with seven arguments taken from captured state slots 1 to 7.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure85 extends AroundClosure
{
  public UserService$AjcClosure85(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = super.state;
    ((UserService)args[0]).unlicenseUsersByCapacity(
    	    (IAuthenticatedUser)state[1],
    	    Conversions.intValue(state[2]),
    	    (Set)state[3],
    	    Conversions.intValue(state[4]),
    	    (Set)state[5],
    	    (Set)state[6],
    	     (Set)state[7]);
    // Slots 2 and 4 are unboxed ints and the others are cast as given; the advice always receives
    // null.
    return null;
  }
}
