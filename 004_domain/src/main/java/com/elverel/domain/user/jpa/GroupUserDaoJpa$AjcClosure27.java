/*
 * Closure that lets AspectJ around advice proceed into addUserToGroup with three ints unboxed from
 * state[1] to state[3].
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure27 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure27(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ((GroupUserDaoJpa) args[0]).addUserToGroup(Conversions.intValue(state[1]), Conversions.intValue(state[2]), Conversions.intValue(state[3]));
        // Null is returned because addUserToGroup is void and run must return an Object.
        return null;
    }
}
