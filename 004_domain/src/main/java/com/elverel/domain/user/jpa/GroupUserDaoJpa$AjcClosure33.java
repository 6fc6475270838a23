/*
 * Lets AspectJ around advice proceed into deleteByUser on the DAO from args[0], unboxing its int
 * from state[1] and returning null because the method is void.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure33 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure33(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ((GroupUserDaoJpa) args[0]).deleteByUser(Conversions.intValue(state[1]));
        return null;
    }
}
