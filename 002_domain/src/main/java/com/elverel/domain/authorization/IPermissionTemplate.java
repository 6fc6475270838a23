package com.elverel.domain.authorization;

/**
 * A project's permission template; only the nested kind is named (IAuthorizationService).
 */
public interface IPermissionTemplate {
    enum TemplateType {}
}
