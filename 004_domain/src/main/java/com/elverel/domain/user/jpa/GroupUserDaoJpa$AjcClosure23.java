/*
 * Around-advice closure for doesUserBelongToLicenseUponLoginGroup; both int arguments come from
 * state[1] and state[2], and the boolean answer is boxed through Conversions because run returns
 * Object.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure23 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure23(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return Conversions.booleanObject(((GroupUserDaoJpa) args[0]).doesUserBelongToLicenseUponLoginGroup(Conversions.intValue(this.state[1]), Conversions.intValue(this.state[2])));
    }
}
