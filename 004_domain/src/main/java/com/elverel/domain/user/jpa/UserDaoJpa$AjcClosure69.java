/*
 * Proceeds into UserDaoJpa.getUsersByParamsPagingParamsWithFields for around advice, passing the
 * FilterParams, the PagingParamFieldMapper and the List from state[1] to state[3], and the boolean
 * that Conversions.booleanValue unboxes from state[4].
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.FilterParams;
import com.elverel.domain.user.util.PagingParamFieldMapper;

import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure69 extends AroundClosure {

  public UserDaoJpa$AjcClosure69(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).getUsersByParamsPagingParamsWithFields((FilterParams) state[1], (PagingParamFieldMapper) state[2], (List) state[3], Conversions.booleanValue(state[4]));
  }
}
