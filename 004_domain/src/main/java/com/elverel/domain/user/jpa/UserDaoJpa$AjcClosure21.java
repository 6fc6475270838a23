/*
 * Proceeds into UserDaoJpa.getSiteIdsInOrderForLogin for around advice, passing the SystemUserId
 * held in state[1] to the target taken from args[0].
 */
package com.elverel.domain.user.jpa;

import com.elverel.domain.user.SystemUserId;

import org.aspectj.runtime.internal.AroundClosure;

public class UserDaoJpa$AjcClosure21 extends AroundClosure {

  public UserDaoJpa$AjcClosure21(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
    return ((UserDaoJpa) args[0]).getSiteIdsInOrderForLogin((SystemUserId) state[1]);
  }
}
