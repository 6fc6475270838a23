/*
 * Around-advice closure for the getNumberOfUsersForGroup overload taking an int and a Collection,
 * read from state[1] and state[2]; the long count is boxed for return, while AjcClosure1 wraps the
 * int-only overload.
 */
package com.elverel.domain.user.jpa;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure5 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return Conversions.longObject(((GroupUserDaoJpa) args[0]).getNumberOfUsersForGroup(Conversions.intValue(this.state[1]), (Collection) this.state[2]));
    }
}
