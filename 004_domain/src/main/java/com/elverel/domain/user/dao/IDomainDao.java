package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.entity.Domain;

import java.util.List;

public interface IDomainDao extends IBaseDao<Domain> {
  /**
   * Read from IDomain.Family.LOCAL when the interface is initialised, so it always equals that
   * family's string identifier.
   */
  String LOCAL_DOMAIN_NAME = IDomain.Family.LOCAL.getStrIdentifier();

  /**
   * Returns every domain without paging. For large sets, use findPaged with getDomainCount.
   */
  List<Domain> getAllDomains();

  /**
   * Return domain with the given name, or null if it's not found. Case in-sensitive.
   * @param name name of the domain
   * @return the given domain
   */
  Domain findByName(String name);

  /**
   * Return domain with the given external short name, or null if it's not found.
   * @param shortName of the domain
   * @return the given domain
   */
  Domain findByShortName(String shortName);

  /**
   * Get all domains ordered alphabetically by name and paged by offset
   * @param pageNumber the page offset
   * @param pageSize the page sized
   * @return List of domains
   */
  List<Domain> findPaged(final int pageNumber, final int pageSize);

  /**
   * Count the number of domains
   * @return the number of domains
   */
  long getDomainCount();

  /**
   * Get Local Authentication Domain
   *
   * @return the local domain
   */
  Domain getLocalDomain();
}
