package com.elverel.domain.user;

public interface IUserStorageQuota
{
    /**
     * @return the object data access uses to persist the state
     */
    Object getStructuralObject();
}
