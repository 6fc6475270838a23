/*
 * Around-advice closure for getUserIdsOfGroupMembers, unboxing the int from state[1] and returning
 * whatever the DAO produces without any conversion.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure37 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure37(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return ((GroupUserDaoJpa) args[0]).getUserIdsOfGroupMembers(Conversions.intValue(this.state[1]));
    }
}
