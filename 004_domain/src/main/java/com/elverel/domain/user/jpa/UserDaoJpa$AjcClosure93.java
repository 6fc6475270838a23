/*
 * Proceeds into UserDaoJpa.findAllByNameAcrossAllDomainsBySiteId for around advice, passing the
 * String from state[1] and the int that Conversions.intValue unboxes from state[2].
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserDaoJpa$AjcClosure93 extends AroundClosure {

  public UserDaoJpa$AjcClosure93(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findAllByNameAcrossAllDomainsBySiteId((String) state[1], Conversions.intValue(state[2]));
  }
}
