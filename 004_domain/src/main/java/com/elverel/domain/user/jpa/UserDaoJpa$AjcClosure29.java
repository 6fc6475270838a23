/*
 * Proceeds into UserDaoJpa.findBySiteIdAndNames for around advice, unboxing the int from state[1]
 * with Conversions.intValue and passing the Collection from state[2].
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure29 extends AroundClosure {

  public UserDaoJpa$AjcClosure29(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findBySiteIdAndNames(Conversions.intValue(state[1]), (Collection) state[2]);
  }
}
