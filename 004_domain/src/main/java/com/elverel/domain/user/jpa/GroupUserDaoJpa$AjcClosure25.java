/*
 * Resumes the three-argument addUsersToGroups for AspectJ around advice, passing an int from
 * state[1] and two raw Collections from state[2] and state[3].
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure25 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure25(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ((GroupUserDaoJpa) args[0]).addUsersToGroups(Conversions.intValue(state[1]), (Collection) state[2], (Collection) state[3]);
        // The wrapped method is void, so run reports null as its Object result.
        return null;
    }
}
