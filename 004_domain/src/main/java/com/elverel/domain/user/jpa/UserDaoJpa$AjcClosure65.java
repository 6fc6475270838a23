/*
 * Proceeds into UserDaoJpa.getUsersByParams for around advice, passing the FilterParams,
 * PagingParams and List from state[1] to state[3], and the boolean unboxed from state[4] by
 * Conversions.booleanValue.
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PagingParams;

import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure65 extends AroundClosure {

  public UserDaoJpa$AjcClosure65(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).getUsersByParams((FilterParams) state[1], (PagingParams) state[2], (List) state[3], Conversions.booleanValue(state[4]));
  }
}
