/*
 * Resumes the two-Set getUserIdsForGroups overload for AspectJ around advice; AjcClosure41 handles
 * the single-Collection overload of the same name.
 */
package com.elverel.domain.user.jpa;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class GroupUserDaoJpa$AjcClosure39 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure39(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return ((GroupUserDaoJpa) args[0]).getUserIdsForGroups((Set) this.state[1], (Set) this.state[2]);
    }
}
