package com.elverel.domain.user.service;

import com.elverel.domain.user.IUserManagementService;
import org.springframework.stereotype.Service;

/**
 * Spring registers this as the IUserManagementService bean when component scanning covers this
 * package.
 */
@Service
public class UserManagementService implements IUserManagementService
{
}
