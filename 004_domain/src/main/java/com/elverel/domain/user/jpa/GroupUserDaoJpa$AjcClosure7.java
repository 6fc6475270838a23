/*
 * Resumes getNumberOfUsersForGroupNoGuest for AspectJ around advice, unboxing the int from
 * state[1] and boxing the primitive long result through Conversions.longObject.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure7 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return Conversions.longObject(((GroupUserDaoJpa) args[0]).getNumberOfUsersForGroupNoGuest(Conversions.intValue(this.state[1])));
    }
}
