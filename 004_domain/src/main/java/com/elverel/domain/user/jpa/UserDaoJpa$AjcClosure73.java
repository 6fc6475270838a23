/*
 * Proceeds into UserDaoJpa.findUserIdsBySiteIdAndIds for around advice, passing the int unboxed
 * from state[1] and the Collection from state[2] to the target from args[0].
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure73 extends AroundClosure {

  public UserDaoJpa$AjcClosure73(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findUserIdsBySiteIdAndIds(Conversions.intValue(state[1]), (Collection) state[2]);
  }
}
