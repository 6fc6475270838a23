/*
 * Around-advice closure for getUsersIdsForGroups: the DAO comes from args[0] and its single
 * Collection argument from state[1], with the result returned as is.
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;

public class GroupUserDaoJpa$AjcClosure17 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure17(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return ((GroupUserDaoJpa) args[0]).getUsersIdsForGroups((Collection) this.state[1]);
    }
}
