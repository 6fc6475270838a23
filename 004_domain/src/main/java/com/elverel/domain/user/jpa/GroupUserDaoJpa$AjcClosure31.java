/*
 * Resumes removeUsersFromGroups for AspectJ around advice, casting state[1] and state[2] to raw
 * Collections; since the method is void, run returns null.
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;

public class GroupUserDaoJpa$AjcClosure31 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure31(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ((GroupUserDaoJpa) args[0]).removeUsersFromGroups((Collection) state[1], (Collection) state[2]);
        return null;
    }
}
