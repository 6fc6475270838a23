/*
 * Proceeds into the four-argument UserDaoJpa.findAll overload for around advice; the first
 * argument is cast to Integer, not unboxed, so a null in state[1] reaches the method as null.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.PagingParams;

import java.util.EnumSet;
import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure3 extends AroundClosure {

  public UserDaoJpa$AjcClosure3(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findAll((Integer) state[1], (List) state[2], (EnumSet) state[3], (PagingParams) state[4]);
  }
}
