/*
 * Resumes the Map-taking addUsersToGroups overload for AspectJ around advice, with an int from
 * state[1] and a raw Map from state[2]; AjcClosure25 handles the Collection overload.
 */
package com.elverel.domain.user.jpa;

import java.util.Map;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure29 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure29(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ((GroupUserDaoJpa) args[0]).addUsersToGroups(Conversions.intValue(state[1]), (Map) state[2]);
        return null;
    }
}
