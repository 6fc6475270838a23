/*
 * AspectJ around closure whose run takes the service from args[0] and the assertion id, IdP entity
 * id and expiration from state[1] to state[3], then calls the static creation body.
 */
package com.elverel.domain.user.service;

import java.util.Date;

import org.aspectj.runtime.internal.AroundClosure;

public class SAMLAssertionMetadataService$AjcClosure1 extends AroundClosure {
    
    public SAMLAssertionMetadataService$AjcClosure1(Object[] args) {
        super(args);
    }
    
    public Object run(Object[] args) {
        Object[] state = this.state;
        SAMLAssertionMetadataService.createSAMLAssertionMetadata_aroundBody0((SAMLAssertionMetadataService) args[0], (String) state[1], (String) state[2], (Date) state[3]);
        return null;
    }
}
