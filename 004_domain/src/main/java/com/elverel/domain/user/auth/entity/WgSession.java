/*
 * Maps one row of sessions, with the mapping annotations on the getters. The wg_data and
 * vizql_data columns hold JSON text, which is parsed on first access into cached WgSessionData and
 * VizqlSessionData objects. Callers change those objects in memory, and only writeData turns them
 * back into column text. Setting either JSON column directly drops its cached object, so the next
 * read parses the new text. Expiry is held as an absolute Date, which update moves forward and
 * getSecondsUntilExpiration counts down to.
 */
package com.elverel.domain.user.auth.entity;

import com.elverel.core.entity.BaseEntity;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.auth.ISession;
import com.elverel.domain.user.auth.ScopedSessionAttributes;
import com.elverel.domain.user.auth.VizqlSessionData;
import com.elverel.domain.user.auth.WgSessionData;
import com.elverel.domain.user.entity.User;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * A signed-in session of a site user. The token handed to the client is the session id and a
 * secret; only the salted hash of the secret is stored. The session data is kept as JSON.
 */
@Entity
@Table(name = "sessions")
public class WgSession extends BaseEntity implements ISession
{
    /**
     * One mapper is shared by every instance, both for parsing in read and for writing in
     * writeData.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private Integer m_id;
    private String m_sessionId;
    private String m_salt;
    private String m_hashedSecret;
    /**
     * The user is a loaded User entity rather than a bare id, so getUser and getUserId work
     * through it.
     */
    private User m_user;
    /**
     * A non-null value marks the session as impersonated, which isImpersonated checks.
     */
    private Integer m_initiatingUserId;
    private Date m_expiresAt;
    private String m_wgDataJson;
    private String m_vizqlDataJson;
    private String m_oauthState;
    private String m_sessionToken;
    /**
     * A parse cache for m_wgDataJson. Null means not parsed yet, so the JSON setters reset it to
     * null.
     */
    private WgSessionData m_wgData;
    private VizqlSessionData m_vizqlData;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    public Integer getId() { return m_id; }
    public void setId(Integer id) { m_id = id; }

    @Column(name = "session_id", nullable = false, unique = true)
    public String getSessionId() { return m_sessionId; }
    public void setSessionId(String sessionId) { m_sessionId = sessionId; }

    @Column(name = "salt")
    public String getSalt() { return m_salt; }
    public void setSalt(String salt) { m_salt = salt; }

    @Column(name = "hashed_secret")
    public String getHashedSecret() { return m_hashedSecret; }
    public void setHashedSecret(String hashedSecret) { m_hashedSecret = hashedSecret; }

    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    public User getUserEntity() { return m_user; }
    public void setUserEntity(User user) { m_user = user; }

    @Column(name = "initiating_user_id")
    public Integer getInitiatingUserId() { return m_initiatingUserId; }
    public void setInitiatingUserId(Integer initiatingUserId) { m_initiatingUserId = initiatingUserId; }

    @Column(name = "expires_at", nullable = false)
    public Date getExpiresAt() { return m_expiresAt; }
    public void setExpiresAt(Date expiresAt) { m_expiresAt = expiresAt; }

    @Type(type = "org.hibernate.type.TextType")
    @Column(name = "wg_data")
    public String getWgDataJson() { return m_wgDataJson; }
    /**
     * Clearing the cache here stops getWgData from returning an object built from the previous
     * JSON.
     */
    public void setWgDataJson(String json) { m_wgDataJson = json; m_wgData = null; }

    @Type(type = "org.hibernate.type.TextType")
    @Column(name = "vizql_data")
    public String getVizqlDataJson() { return m_vizqlDataJson; }
    public void setVizqlDataJson(String json) { m_vizqlDataJson = json; m_vizqlData = null; }

    @Column(name = "oauth_state")
    public String getOauthState() { return m_oauthState; }
    public void setOauthState(String oauthState) { m_oauthState = oauthState; }

    /**
     * Known only to the lookup that was given the token (or that created the session).
     */
    @Transient
    public String getSessionToken() { return m_sessionToken; }
    public void setSessionToken(String sessionToken) { m_sessionToken = sessionToken; }

    @Transient
    public IUser getUser() { return UserImpl.getIUser(m_user); }

    @Transient
    public Integer getUserId() { return m_user.getId(); }

    @Transient
    public boolean isImpersonated() { return m_initiatingUserId != null; }

    @Transient
    public WgSessionData getWgData()
    {
        if (m_wgData == null) {
            // A null column gives a new default object, so callers never get null from here.
            // Changes to that object are lost unless writeData runs before the entity is saved.
            m_wgData = read(m_wgDataJson, WgSessionData.class);
        }
        return m_wgData;
    }

    @Transient
    public VizqlSessionData getVizqlData()
    {
        if (m_vizqlData == null) {
            m_vizqlData = read(m_vizqlDataJson, VizqlSessionData.class);
        }
        return m_vizqlData;
    }

    /**
     * Writes the (possibly changed) session data objects back into their columns.
     */
    public void writeData()
    {
        try {
            // Calling the getters forces a parse, so a column that was null becomes the JSON of a
            // default object, not null.
            m_wgDataJson = JSON.writeValueAsString(getWgData());
            m_vizqlDataJson = JSON.writeValueAsString(getVizqlData());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Transient
    public String getSAMLLogoutData() { return getWgData().saml_logout_data; }

    @Transient
    public String getRemoteIp() { return getWgData().remoteIp; }

    @Transient
    public String getAuthenticityToken() { return getWgData().auth_token; }

    /**
     * No data is shared with other services here.
     */
    @Transient
    public String getVizqlSharedData() { return null; }

    @Transient
    public boolean isUserForSessionGuest() { return getUser().isGuest(); }

    @Transient
    public boolean isTrustedSession() { return getVizqlData().trustedUser != null; }

    /**
     * The expiry counts from now, not from the old expiry. For example, expireSec 3600 sets it
     * 3,600,000 ms ahead. The multiplication is done in long, because expireSec is long.
     */
    public void update(long expireSec) { m_expiresAt = new Date(System.currentTimeMillis() + expireSec * 1000); }

    @Transient
    public long getSecondsUntilExpiration() { return Math.max(0, (m_expiresAt.getTime() - System.currentTimeMillis()) / 1000); }

    /**
     * The data is written whenever writeData is called, so there is nothing to force.
     */
    public void setForceWgWrite(boolean forceWgWrite) { }

    @Transient
    public boolean isScopedSession() { return getWgData().scopes_data != null; }

    @Transient
    public ScopedSessionAttributes getScopedSessionAttributes() throws IOException
    {
        // Returns null when scopes_data is absent, so deserialize only runs on present data, and
        // any IOException from it reaches the caller.
        return isScopedSession() ? ScopedSessionAttributes.deserialize(getWgData().scopes_data) : null;
    }

    private static <T> T read(String json, Class<T> type)
    {
        try {
            // The default object needs a no-argument constructor. If the type lacks one, the
            // reflection error is rethrown as IllegalStateException, while bad JSON becomes
            // UncheckedIOException.
            return json == null ? type.getDeclaredConstructor().newInstance() : JSON.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
