/*
 * An AspectJ around-advice closure whose run calls isMemberOfGroup on the UserService in args[0],
 * unboxing two ints from captured state and boxing the boolean result.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure79 extends AroundClosure
{
  public UserService$AjcClosure79(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = super.state;
    return Conversions.booleanObject(((UserService)args[0]).isMemberOfGroup(
    	    Conversions.intValue(state[1]),
    	     Conversions.intValue(state[2])));
  }
}
