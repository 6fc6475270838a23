/*
 * Data access for SAML assertion metadata, with lookup by assertion id paired with identity
 * provider entity id, plus removal of expired entries.
 */
package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.entity.SAMLAssertionMetadata;

/**
 * ISAMLAssertionMetadataDao interface.
 */
public interface ISAMLAssertionMetadataDao extends IBaseDao<SAMLAssertionMetadata> {

  public SAMLAssertionMetadata findByAssertionIdAndIdpEntityId(String assertionId, String idpEntityId);

  public int deleteExpiredSAMLAssertionMetadataEntries();
}
