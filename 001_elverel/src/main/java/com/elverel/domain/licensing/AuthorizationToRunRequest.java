/*
 * Collects what a client asks for when it requests authorization to run: a device fingerprint, a
 * requested duration, a product with sub-products, version pieces and a build date. Setters and
 * add methods return this so a request can be built in one chained expression.
 * generateAuthorizationToRunDTO then wraps the finished request in a new AuthorizationToRunDTO
 * that keeps a reference to it.
 */
package com.elverel.domain.licensing;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AuthorizationToRunRequest {

    private String m_deviceFingerprint;
    /**
     * Stays null until setRequestedDurationMS is called; once it is set it is never null.
     */
    private Long m_requestedDurationMS;
    private String m_product;
    /**
     * Both lists are created once and only appended to; the getters hand out the live lists, so
     * changes made through them show up here.
     */
    private final List<String> m_subProducts = new ArrayList<>();
    private final List<String> m_versionPieces = new ArrayList<>();
    private Long m_buildDate;

    /**
     * Each call makes a fresh DTO, and all of them share this same request object, so later
     * changes to the request are visible through every DTO.
     */
    public AuthorizationToRunDTO generateAuthorizationToRunDTO() {
        return new AuthorizationToRunDTO(this);
    }

    public String getDeviceFingerprint() {
        return m_deviceFingerprint;
    }

    public AuthorizationToRunRequest setDeviceFingerprint(final String deviceFingerprint) {
        m_deviceFingerprint = deviceFingerprint;
        return this;
    }

    public Long getRequestedDurationMS() {
        return m_requestedDurationMS;
    }

    public AuthorizationToRunRequest setRequestedDurationMS(final Long requestedDurationMS) {
        // A null argument is stored as 0, so after setRequestedDurationMS(null),
        // getRequestedDurationMS returns 0 rather than null.
        this.m_requestedDurationMS = requestedDurationMS != null ? requestedDurationMS : 0L;
        return this;
    }

    public String getProduct() {
        return m_product;
    }

    public AuthorizationToRunRequest setProduct(final String product) {
        m_product = product;
        return this;
    }

    public List<String> getSubProducts() {
        return m_subProducts;
    }

    /**
     * A null array is ignored, but null elements inside it are added as they are; duplicates are
     * kept in call order.
     */
    public AuthorizationToRunRequest addSubProducts(final String... subProducts) {
        if (subProducts != null) {
            for (final String subProduct : subProducts) {
                m_subProducts.add(subProduct);
            }
        }
        return this;
    }

    public AuthorizationToRunRequest addSubProducts(final List<String> subProducts) {
        if (subProducts != null) {
            for (final String subProduct : subProducts) {
                m_subProducts.add(subProduct);
            }
        }
        return this;
    }

    public List<String> getVersionPieces() {
        return m_versionPieces;
    }

    public AuthorizationToRunRequest addVersionPieces(final String... versionPieces) {
        if (versionPieces != null) {
            for (final String versionPiece : versionPieces) {
                m_versionPieces.add(versionPiece);
            }
        }
        return this;
    }

    public AuthorizationToRunRequest addVersionPieces(final List<String> versionPieces) {
        if (versionPieces != null) {
            for (final String versionPiece : versionPieces) {
                m_versionPieces.add(versionPiece);
            }
        }
        return this;
    }

    public Long getBuildDate() {
        // Reads an unset build date as 0 while the field itself keeps null, so toString still
        // prints null for it.
        return m_buildDate != null ? m_buildDate : 0L;
    }

    public AuthorizationToRunRequest setBuildDate(final Long buildDate) {
        m_buildDate = buildDate;
        return this;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("deviceFingerprint", m_deviceFingerprint)
                .append("requestedDurationMS", m_requestedDurationMS)
                .append("product", m_product)
                .append("subProducts", m_subProducts)
                .append("versionPieces", m_versionPieces)
                .append("buildDate", m_buildDate)
                .toString();
    }
}
