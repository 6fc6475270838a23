/*
 * Manages the domain records that users belong to, finding them by full name or short name and
 * turning each stored Domain entity into an IDomain through DomainImpl.getIDomain before returning
 * it. Lookups, paging and creation go through IDomainDao. IAuthenticationConfigurationService
 * supplies the default domain's name and decides which family a newly created domain gets. The
 * create and update methods join any caller's transaction and roll back on any exception, and the
 * admin-facing methods check the caller's system or site admin flags before reaching the DAO.
 */
package com.elverel.domain.user.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.InternalServerErrorException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.DomainImpl;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.entity.Domain;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DomainService implements IDomainService {

    private Logger m_logger = LoggerFactory.getLogger(DomainService.class);

    private final IAuthenticationConfigurationService m_authenticationConfigService;
    private final IDomainDao m_domainDao;

    @Autowired
    public DomainService(
        IAuthenticationConfigurationService authenticationConfigService,
        IDomainDao domainDao) {
        m_authenticationConfigService = authenticationConfigService;
        m_domainDao = domainDao;
    }

    /**
     * Read-only and marked not to roll back on exceptions, so the IllegalStateException below does
     * not mark a joined transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public int getDefaultId() {
        // Looks up the configured default name by exact name only, with no short-name fallback; a
        // missing row is treated as a broken setup.
        Domain defaultDomain = m_domainDao.findByName(m_authenticationConfigService.getDefaultDomainName());
        if (defaultDomain == null) {
            throw new IllegalStateException("The default domain does not exist.");
        }
        return defaultDomain.getId();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IDomain getDefaultDomain() {
        // Same exact-name lookup as getDefaultId, but returns the whole domain instead of its id.
        Domain defaultDomain = m_domainDao.findByName(m_authenticationConfigService.getDefaultDomainName());
        if (defaultDomain == null) {
            throw new IllegalStateException("The default domain does not exist.");
        }
        return DomainImpl.getIDomain(defaultDomain);
    }

    /**
     * Takes the text before the first dot, e.g. "corp.example.com" gives "corp".
     */
    public String getDomainShortName(String domainString) {
        // Commons Lang split drops empty tokens, so ".corp" also gives "corp"; a null input gives
        // null and an empty or all-dot string gives an empty array, and in both cases the method
        // returns null.
        String[] split = StringUtils.split(domainString, '.');
        if (split != null && split.length > 0) {
            return split[0];
        }
        return null;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IDomain getDomainWithNicknameResolution(String domainString) {
        if (domainString == null) {
            throw new IllegalArgumentException("Cannot find domain of undefined domain string");
        }
        // Tries the string as a full name first and then as a short name, so both
        // "corp.example.com" and "corp" can resolve; if neither matches, null is what reaches
        // DomainImpl.getIDomain.
        Domain domain = m_domainDao.findByName(domainString);
        if (domain == null) {
            domain = m_domainDao.findByShortName(domainString);
        }
        return DomainImpl.getIDomain(domain);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IDomain createDomain(String domainString) {
        if (domainString == null) {
            throw new IllegalArgumentException("domain string cannot be null");
        }

        // parse the domain string
        String shortDomainName = domainString.split("\\.")[0];

        return findOrCreateDomain(domainString, shortDomainName);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IDomain findOrCreateDomain(String name, String shortName) {
        // Both names are required because either may be used for the lookup and both are stored on
        // a new domain.
        if ( name == null || shortName == null ) {
            throw new IllegalArgumentException("parameters cannot be null");
        }

        // The short-name match is only a fallback, so an existing domain with that short name is
        // returned unchanged even if its full name differs from name.
        Domain domain = m_domainDao.findByName(name);
        if ( domain == null ) {
            m_logger.debug("Failed to find domain by name " + name +
                ". Will attempt to find by short name " + shortName);
            domain = m_domainDao.findByShortName(shortName);
        }

        if (domain != null) {
            return DomainImpl.getIDomain(domain);
        }

        // create a new domain object
        domain = new Domain();
        domain.setName(name);
        domain.setShortName(shortName);
        // The flags are checked in this order, so if several auth types report true, EXTERNAL wins
        // over ACTIVE_DIRECTORY, which wins over LOCAL.
        if (m_authenticationConfigService.isExternalAuth()) {
            domain.setFamily(IDomain.Family.EXTERNAL.getStrIdentifier());
        } else if (m_authenticationConfigService.isActiveDirectoryAuth()) {
            domain.setFamily(IDomain.Family.ACTIVE_DIRECTORY.getStrIdentifier());
        } else if (m_authenticationConfigService.isLocalAuth()) {
            domain.setFamily(IDomain.Family.LOCAL.getStrIdentifier());
        } else {
            // Any other auth configuration cannot create domains; the exception rolls back the
            // transaction, and the configured family is put in the message.
            throw new InternalServerErrorException(
                    "Domain creation not supported for auth type "
                            + m_authenticationConfigService.getDomainFamily());
        }

        // The insert happens inside the REQUIRED transaction, so it is rolled back together with
        // the caller's work if a later step fails.
        m_domainDao.persist(domain);

        return DomainImpl.getIDomain(domain);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IDomain ensureDomainExists(String name, String shortName, String family) {
        // Guava throws IllegalArgumentException with the given message for a null argument; empty
        // strings pass.
        Preconditions.checkArgument(name != null, "name cannot be null");
        Preconditions.checkArgument(shortName != null, "shortName cannot be null");
        Preconditions.checkArgument(family != null, "family cannot be null");

        // Matches by full name only, unlike findOrCreateDomain, so an existing domain keeps its
        // name but has its short name and family overwritten with the given values.
        Domain domain = m_domainDao.findByName(name);

        if (domain != null)
        {
            domain.setShortName(shortName);
            domain.setFamily(family);
            m_domainDao.merge(domain);
        }
        else
        {
            domain = new Domain();
            domain.setName(name);
            domain.setShortName(shortName);
            domain.setFamily(family);
            m_domainDao.persist(domain);
        }

        return DomainImpl.getIDomain(domain);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<IDomain> getDomains(final IAuthenticatedUser user, final int startId, final int maxItems) {
        // Only system admins may list domains; site admins are refused here even though
        // findDomainByName and getLocalDomain accept them.
        if (!user.isSystemAdmin()) {
            throw new PermissionDeniedException(
                CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "Calling user does not have permissions for this method.");
        }

        // The paging arguments go straight to the DAO, and the result is copied into a list
        // presized to match.
        List<Domain> domains = m_domainDao.findPaged(startId, maxItems);

        List<IDomain> idomains = Lists.newArrayListWithExpectedSize(domains.size());
        for (Domain domain : domains) {
            idomains.add(DomainImpl.getIDomain(domain));
        }
        return idomains;
    }

    @Override
    public IDomain findDomainByName(final IAuthenticatedUser user, final String domainName) {
        // Either admin flag is enough here, unlike getDomains and updateDomainById.
        if (!user.isSystemAdmin() && !user.isSiteAdmin()) {
            throw new PermissionDeniedException(
                CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "Calling user does not have permissions for this method.");
        }

        if (Strings.isNullOrEmpty(domainName)) {
            throw new InvalidParameterException(
                CommonErrorCode.UNEXPECTED_NULL_OR_EMPTY_PARAMETER,
                "domain name cannot be null or empty");
        }

        // An unknown name does not raise NotFoundException; the DAO's null result is passed to
        // DomainImpl.getIDomain as is.
        Domain domain = m_domainDao.findByName(domainName);
        return DomainImpl.getIDomain(domain);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IDomain updateDomainById(final IAuthenticatedUser user, final int domainId, final String domainName, final String domainShortname) {
        if (!user.isSystemAdmin()) {
            throw new PermissionDeniedException(
                CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "Calling user does not have permissions for this method.");
        }

        // Check domain exists
        final Domain domain = m_domainDao.findById(domainId);
        // An unknown id is reported with the id in the message, e.g. "Domain with id '42' not
        // found".
        if (domain == null) {
            throw new NotFoundException(
                CommonErrorCode.DOMAIN_NOT_FOUND,
                String.format("Domain with id '%d' not found", domainId));
        }

        // Can't modify the local domain
        if (this.getLocalDomain(user).getId() == domainId) {
            // Comparing against the local domain's id stops its name and short name from being
            // changed through this method; getLocalDomain's admin check is already met by the
            // system-admin check above.
            throw new ForbiddenOperationException(
                CommonErrorCode.UNEXPECTED_PARAMETER_VALUE,
                "You cannot modify the local domain.");
        }

        // Update name if necessary
        if (!Strings.isNullOrEmpty(domainName)) {
            // A null or empty argument keeps the current value, so passing only a short name
            // changes just that field.
            domain.setName(domainName);
        }

        // Update the domain short name if necessary
        if (!Strings.isNullOrEmpty(domainShortname)) {
            domain.setShortName(domainShortname);
        }

        return DomainImpl.getIDomain(domain);
    }

    @Override
    public IDomain getLocalDomain(final IAuthenticatedUser user) {
        // The local domain comes from a dedicated DAO query rather than a name lookup, and only
        // system or site admins may read it.
        if (!user.isSystemAdmin() && !user.isSiteAdmin()) {
            throw new PermissionDeniedException(
                CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "Only admins can retrieve the local domain.");
        }

        return DomainImpl.getIDomain(m_domainDao.getLocalDomain());
    }
}
