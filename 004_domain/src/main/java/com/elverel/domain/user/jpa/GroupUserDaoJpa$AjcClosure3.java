/*
 * Around-advice closure for getNumberOfGroupsForUser: two ints are unboxed from state[1] and
 * state[2], and the primitive long count is boxed via Conversions.longObject for run's Object
 * return.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure3 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return Conversions.longObject(((GroupUserDaoJpa) args[0]).getNumberOfGroupsForUser(Conversions.intValue(this.state[1]), Conversions.intValue(this.state[2])));
    }
}
