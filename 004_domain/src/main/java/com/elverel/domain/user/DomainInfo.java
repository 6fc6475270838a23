package com.elverel.domain.user;

/**
 * An entry of a domain, user or group listing of an identity provider.
 */
public final class DomainInfo {
}
