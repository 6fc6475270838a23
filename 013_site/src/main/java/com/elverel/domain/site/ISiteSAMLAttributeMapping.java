package com.elverel.domain.site;

/**
 * How the attributes of a site's SAML assertions map to user name, email and display name.
 */
public interface ISiteSAMLAttributeMapping {
}
