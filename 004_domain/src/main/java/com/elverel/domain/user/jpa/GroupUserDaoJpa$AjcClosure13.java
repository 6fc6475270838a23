/*
 * Closure for AspectJ around advice over getGroupsForUserPaged; run takes the DAO from args[0] and
 * passes four ints unboxed from state[1] through state[4], keeping their positional order.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure13 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure13(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // state[0] is not read here; the target instance comes from the run arguments instead.
        return ((GroupUserDaoJpa) args[0]).getGroupsForUserPaged(Conversions.intValue(this.state[1]), Conversions.intValue(this.state[2]), Conversions.intValue(this.state[3]), Conversions.intValue(this.state[4]));
    }
}
