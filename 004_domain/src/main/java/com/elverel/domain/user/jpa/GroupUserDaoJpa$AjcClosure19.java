/*
 * Resumes the one-argument getGroupsForUser overload for AspectJ around advice, unboxing the int
 * from state[1]; AjcClosure9 covers the two-int overload instead.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure19 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure19(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return ((GroupUserDaoJpa) args[0]).getGroupsForUser(Conversions.intValue(this.state[1]));
    }
}
