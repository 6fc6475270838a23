/*
 * Mutable holder for a database connection's class, name and server, filled either through the
 * full constructor or through the no-argument constructor plus setters, with a compact toString.
 */
package com.elverel.domain.content;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public final class Connection {
    private String m_dbClass;
    private String m_name;
    private String m_server;

    public Connection(String dbClass, String name, String server) {
        m_dbClass = dbClass;
        m_name = name;
        m_server = server;
    }

    /**
     * Leaves all three fields null until the setters run; toString then prints each unset field as
     * <null>.
     */
    public Connection() {
    }

    public String getDbClass() {
        return m_dbClass;
    }

    public void setDbClass(String dbClass) {
        m_dbClass = dbClass;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getServer() {
        return m_server;
    }

    public void setServer(String server) {
        m_server = server;
    }

    @Override
    public String toString() {
        // SHORT_PREFIX_STYLE prefixes the simple class name, e.g.
        // Connection[dbClass=x,name=y,server=z].
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("dbClass", m_dbClass)
            .append("name", m_name)
            .append("server", m_server)
            .toString();
    }
}
