/*
 * Holds the three parts of a credential target as an immutable value, made only through the nested
 * builder because the constructor is private.
 */
package com.elverel.domain.credentials;

public final class CredentialTarget implements ICredentialTarget {

    private final String m_targetEndpoint;
    private final String m_targetClass;
    private final String m_targetAuth;

    private CredentialTarget(String targetEndpoint, String targetClass, String targetAuth) {
        m_targetEndpoint = targetEndpoint;
        m_targetClass = targetClass;
        m_targetAuth = targetAuth;
    }

    @Override
    public String getTargetEndpoint() {
        return m_targetEndpoint;
    }

    @Override
    public String getTargetClass() {
        return m_targetClass;
    }

    @Override
    public String getTargetAuth() {
        return m_targetAuth;
    }

    /**
     * Unset parts stay null, and build does not check them. Each build returns a new instance with
     * the values set so far, so one builder can make several targets.
     */
    public static final class CredentialTargetBuilder {
        private String m_targetEndpoint;
        private String m_targetClass;
        private String m_targetAuth;

        public CredentialTargetBuilder setTargetEndpoint(String targetEndpoint) {
            m_targetEndpoint = targetEndpoint;
            return this;
        }

        public CredentialTargetBuilder setTargetClass(String targetClass) {
            m_targetClass = targetClass;
            return this;
        }

        public CredentialTargetBuilder setTargetAuth(String targetAuth) {
            m_targetAuth = targetAuth;
            return this;
        }

        public CredentialTarget build() {
            return new CredentialTarget(m_targetEndpoint, m_targetClass, m_targetAuth);
        }
    }
}
