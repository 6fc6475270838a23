package com.elverel.domain.content.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This immutable class represents the state of an OAuth request, parsed from a JSON string.
 */
public final class OAuthRequestState
{
    /**
     * These keys are matched exactly and case-sensitively against the state JSON, and their
     * spellings differ in style ("dataClass", "data-subclass", "instanceurl", "origin_host"), so
     * each must be copied verbatim.
     */
    public static final String DATA_CLASS = "dataClass";
    public static final String DATA_SUB_CLASS = "data-subclass";
    public static final String INSTANCE_URL = "instanceurl";
    public static final String ROLE = "role";
    public static final String ORIGIN_HOST = "origin_host";

    // Key of the state token.
    public static final String STATE_TOKEN = "token";
    // Key of the code verifier id.
    public static final String CODE_VERIFIER_ID = "id";

    private String m_stateString;
    private String m_dataClass;
    private String m_dataSubclass;
    private String m_originHost;
    private String m_instanceUrl;
    private String m_codeVerifierId;
    private String m_role;

    /**
     * Create a new {@link OAuthRequestState}.
     * @param stateString a JSON representation of the OAuth state.  The JSON object is expected to look like {<dataClass>: <value>, <extra key1>: <extra value1>, ... }
     * @throws IOException If there was an issue parsing the JSON string.
     */
    public OAuthRequestState(String stateString) throws IOException
    {
        final ObjectMapper mapper = new ObjectMapper();
        this.m_stateString = stateString;

        // The state must be a flat JSON object of string values; a nested object or array makes
        // readValue throw.
        final TypeReference<Map<String, String>> stringStringMap = new TypeReference<Map<String, String>>() {};
        Map<String, String> stateMap = Maps.newHashMap();

        // A null or empty state skips parsing: every getter except getStateString then returns
        // null.
        if (!StringUtils.isEmpty(stateString))
        {
            stateMap = mapper.readValue(stateString, stringStringMap);
            // A missing key leaves its field null, and keys not listed above are ignored.
            this.m_dataClass = stateMap.get(DATA_CLASS);
            this.m_dataSubclass = stateMap.get(DATA_SUB_CLASS);
            this.m_originHost = stateMap.get(ORIGIN_HOST);
            this.m_codeVerifierId = stateMap.get(CODE_VERIFIER_ID);
            this.m_instanceUrl = stateMap.get(INSTANCE_URL);
            this.m_role = stateMap.get(ROLE);
        }
    }

    public String getStateString ()
    {
        return m_stateString;
    }

    public String getCodeVerifierId ()
    {
        return m_codeVerifierId;
    }

    public String getDataClass()
    {
        return m_dataClass;
    }

    public String getDataSubclass()
    {
        return m_dataSubclass;
    }

    public String getInstanceUrl()
    {
        return m_instanceUrl;
    }

    public String getOriginHost()
    {
        return m_originHost;
    }

    public String getRole()
    {
        return m_role;
    }

    /**
     * Equality and hash use only the raw state string, so the same keys in a different order or
     * with different whitespace compare unequal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof OAuthRequestState))
        {
            return false;
        }

        final OAuthRequestState other = (OAuthRequestState) obj;

        return Objects.equal(m_stateString, other.m_stateString);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(m_stateString);
    }
}
