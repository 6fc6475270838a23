/*
 * Closure for the two-int getGroupsForUser overload, taking its arguments from state[1] and
 * state[2]; the one-int overload is wrapped by AjcClosure19.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure9 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure9(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return ((GroupUserDaoJpa) args[0]).getGroupsForUser(Conversions.intValue(this.state[1]), Conversions.intValue(this.state[2]));
    }
}
