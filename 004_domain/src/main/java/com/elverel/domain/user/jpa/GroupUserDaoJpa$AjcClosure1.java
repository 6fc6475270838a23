/*
 * AspectJ around-advice closure that resumes getNumberOfUsersForGroup on the DAO passed as
 * args[0], unboxing its int from state[1] and boxing the long result.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure1 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return Conversions.longObject(((GroupUserDaoJpa) args[0]).getNumberOfUsersForGroup(Conversions.intValue(this.state[1])));
    }
}
