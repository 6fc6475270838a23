/*
 * Resumes getGroupIdsForUsers under AspectJ around advice, casting state[1] to a raw Collection
 * and returning the DAO's result unchanged.
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;

public class GroupUserDaoJpa$AjcClosure15 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure15(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return ((GroupUserDaoJpa) args[0]).getGroupIdsForUsers((Collection) this.state[1]);
    }
}
