/*
 * Lets AspectJ around advice proceed into isUserMemberOfGroup, unboxing two ints from state[1] and
 * state[2] and boxing the primitive boolean result so run can return Object.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure21 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure21(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return Conversions.booleanObject(((GroupUserDaoJpa) args[0]).isUserMemberOfGroup(Conversions.intValue(this.state[1]), Conversions.intValue(this.state[2])));
    }
}
