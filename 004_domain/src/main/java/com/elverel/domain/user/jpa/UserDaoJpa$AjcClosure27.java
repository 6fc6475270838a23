/*
 * Proceeds into UserDaoJpa.findBySystemUserIdAndSiteIds for around advice, passing the
 * SystemUserId from state[1] and the Set from state[2] to the target in args[0].
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.SystemUserId;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure27 extends AroundClosure {

  public UserDaoJpa$AjcClosure27(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).findBySystemUserIdAndSiteIds((SystemUserId) state[1], (Set) state[2]);
  }
}
