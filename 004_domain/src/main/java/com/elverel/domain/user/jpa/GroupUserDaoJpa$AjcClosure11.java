/*
 * Resumes getUserSiteRoleFromLicenseUponLoginGroups for AspectJ around advice: the target comes
 * from args[0], while both int arguments are unboxed from state[1] and state[2], in that order.
 */
package com.elverel.domain.user.jpa;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GroupUserDaoJpa$AjcClosure11 extends AroundClosure {
    public GroupUserDaoJpa$AjcClosure11(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        return ((GroupUserDaoJpa) args[0]).getUserSiteRoleFromLicenseUponLoginGroups(Conversions.intValue(this.state[1]), Conversions.intValue(this.state[2]));
    }
}
