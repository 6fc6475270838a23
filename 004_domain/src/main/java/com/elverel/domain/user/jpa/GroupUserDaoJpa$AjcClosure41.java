/*
 * Resumes the single-Collection getUserIdsForGroups overload, passing state[1] as a raw
 * Collection; AjcClosure39 wraps the two-Set variant.
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;

public class GroupUserDaoJpa$AjcClosure41 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure41(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return ((GroupUserDaoJpa) args[0]).getUserIdsForGroups((Collection) this.state[1]);
    }
}
