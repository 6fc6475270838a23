/*
 * Enumerates three certificate-to-username mapping choices: Ldap, Upn and Cn.
 */
package com.elverel.domain.user.auth;

public enum CertificateToUsernameMappingStrategy {
    Ldap,
    Upn,
    Cn;
}
