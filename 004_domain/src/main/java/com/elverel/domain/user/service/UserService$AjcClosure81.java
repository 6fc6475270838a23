/*
 * An AspectJ around-advice closure whose run calls removeGoogleTabsRouting on the UserService in
 * args[0], passing two strings cast from captured state slots 1 and 2.
 */
package com.elverel.domain.user.service;

import org.aspectj.runtime.internal.AroundClosure;

public class UserService$AjcClosure81 extends AroundClosure
{
  public UserService$AjcClosure81(Object[] args)
  {
    super(args);
  }

  public Object run(Object[] args)
  {
    Object[] state = super.state;
    return ((UserService)args[0]).removeGoogleTabsRouting(
    	    (String)state[1],
    	    (String)state[2]);
  }
}
