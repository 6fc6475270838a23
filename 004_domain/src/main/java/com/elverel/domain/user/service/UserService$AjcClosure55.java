/*
 * Proceeds from around advice into UserService.getSiteMembershipCount and returns the count as an
 * object.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Collection;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UserService$AjcClosure55 extends AroundClosure {

    public UserService$AjcClosure55(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Because run returns Object, Conversions.intObject boxes the primitive int result, and
        // the advice must unbox it to use it as a number.
        return Conversions.intObject(((UserService)args[0]).getSiteMembershipCount((IAuthenticatedUser)state[1], (Collection)state[2]));
    }
}
