package com.elverel.domain.ldap;

import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ILdapSearchService over JNDI, on the one directory (Active Directory or another LDAP server)
 * that the settings name: host, port, base DN, and the user and password it binds with. Each
 * call opens its own connection. An entry's domain is the DNS name of the dc= parts of its DN
 * (dc=example,dc=com gives example.com). Users and groups are named "domain\name", "name@domain"
 * or "name", where domain is that DNS name or its first label; a name in another domain is not
 * found. Failures of the directory itself throw LdapSearchException with an LdapErrorCode.
 */
@Service
public class LdapSearchService implements ILdapSearchService {

    static final String HOST = "wgserver.domain.ldap.hostname";
    static final String PORT = "wgserver.domain.ldap.port";
    static final String ROOT = "wgserver.domain.ldap.root";
    static final String BIND_USER = "wgserver.domain.username";
    static final String BIND_PASSWORD = "wgserver.domain.password";

    private static final String[] ATTRS = { "objectClass", "cn", "sAMAccountName", "uid", "userPrincipalName",
            "displayName", "mail", "objectGUID", "entryUUID", "objectSid", "thumbnailPhoto", "jpegPhoto",
            "userCertificate", "member", "uniqueMember" };
    private static final String USERS = "(&(objectClass=person)";
    private static final String GROUPS = "(&(|(objectClass=group)(objectClass=groupOfNames)(objectClass=groupOfUniqueNames))";
    private static final String NAMED = "(|(sAMAccountName={0})(uid={0})(cn={0})(userPrincipalName={1})))";

    private final IAppConfig m_app;

    @Autowired
    public LdapSearchService(IAppConfig app) {
        m_app = app;
    }

    @Override
    public ILdapUser findUser(String username) {
        return single(find(USERS, username), LdapErrorCode.NOT_UNIQUE_USER_SEARCH, username);
    }

    @Override
    public ILdapUser findUser(String netbiosName, String samAccountName, byte[] userCertificate) {
        for (Entry user : find(USERS, netbiosName + "\\" + samAccountName)) {
            if (user.hasBytes("userCertificate", userCertificate)) {
                return user;
            }
        }
        return null;
    }

    @Override
    public ILdapUser logonUser(String netbiosName, String password) {
        ILdapUser user = findUser(netbiosName);
        // An empty password would make an unauthenticated bind, which servers accept.
        if (user == null || Strings.isNullOrEmpty(password)) {
            return null;
        }
        try {
            connect(user.getDistinguishedName(), password).close();
            return user;
        } catch (AuthenticationException e) {
            return null;
        } catch (NamingException e) {
            throw error(e);
        }
    }

    @Override
    public ILdapGroup findGroup(String groupIdentifier) {
        return single(find(GROUPS, groupIdentifier), LdapErrorCode.NOT_UNIQUE_GROUP_SEARCH, groupIdentifier);
    }

    @Override
    public ILdapUserIterable findUsers(String searchCriteria) {
        return users(find(USERS, searchCriteria));
    }

    @Override
    public long countUsers(String searchCriteria) {
        return find(USERS, searchCriteria).size();
    }

    @Override
    public ILdapGroupIterable findGroups(String searchCriteria) {
        return groups(find(GROUPS, searchCriteria));
    }

    @Override
    public long countGroups(String searchCriteria) {
        return find(GROUPS, searchCriteria).size();
    }

    @Override
    public ILdapGroupIterable getGroupsOfUser(String username) {
        return groups(groupsOf(username));
    }

    @Override
    public long countGroupsOfUser(String username) {
        return groupsOf(username).size();
    }

    @Override
    public ILdapUserIterable getUsersOfGroup(String groupUniqueIdentifier) {
        return users(usersOf(groupUniqueIdentifier, false));
    }

    @Override
    public long countUsersInGroup(String groupIdentifier) {
        return usersOf(groupIdentifier, false).size();
    }

    @Override
    public int countNestedUsersInGroup(String groupIdentifier) {
        return usersOf(groupIdentifier, true).size();
    }

    @Override
    public void visitUsersInGroup(String groupName, ILdapUsersInGroupVisitor visitor) {
        walk(group(groupName), new HashSet<>(), new ArrayList<>(), visitor, true);
    }

    @Override
    public ILdapUser findUserUsingCredentials(String username, String netbiosName, String password) {
        return logonUser(netbiosName == null ? username : netbiosName + "\\" + username, password);
    }

    @Override
    public ILdapUserIterable findUsersBasedOnLegacyIdentityInformation(String username, String netbiosName) {
        return findUsers(netbiosName + "\\" + username);
    }

    private List<Entry> groupsOf(String username) {
        ILdapUser user = findUser(username);
        return user == null ? new ArrayList<>() : call(ctx -> search(ctx,
                GROUPS + "(|(member={0})(uniqueMember={0})))", user.getDistinguishedName()));
    }

    private List<Entry> usersOf(String groupIdentifier, boolean nested) {
        List<Entry> users = new ArrayList<>();
        walk(group(groupIdentifier), new HashSet<>(), users, null, nested);
        return users;
    }

    private Entry group(String identifier) {
        Entry group = (Entry) findGroup(identifier);
        if (group == null) {
            throw new LdapSearchException(LdapErrorCode.GROUP_NOT_FOUND, identifier + " was not found", null);
        }
        return group;
    }

    /**
     * The members of the group that are users, with those of its nested groups when nested is
     * set; each entry once. The visitor, if any, is told of each member. Without a visitor, a member
     * that cannot be read fails the walk, unless it no longer exists.
     */
    private void walk(Entry group, Set<String> seen, List<Entry> users, ILdapUsersInGroupVisitor visitor,
            boolean nested) {
        seen.add(group.m_dn.toLowerCase());
        List<Entry> members = new ArrayList<>();
        call(ctx -> {
            for (String dn : group.values("member", "uniqueMember")) {
                try {
                    members.add(new Entry(dn, ctx.getAttributes(new LdapName(dn), ATTRS)));
                } catch (NamingException e) {
                    if (visitor != null) {
                        visitor.onException(dn, error(e));
                    } else if (!(e instanceof NameNotFoundException)) {
                        throw e;
                    }
                }
            }
            return null;
        });
        for (Entry member : members) {
            boolean first = seen.add(member.m_dn.toLowerCase());
            if (member.getType() == ILdapObject.ObjectType.GROUP) {
                if (visitor != null && !first) {
                    visitor.onSkippedGroup(member);
                } else if (first && nested) {
                    if (visitor != null) {
                        visitor.onGroup(member);
                    }
                    if (visitor == null || visitor.traverseNestedGroup(member)) {
                        walk(member, seen, users, visitor, true);
                    }
                }
            } else if (first && member.getUsername() == null) {
                if (visitor != null) {
                    visitor.onException(member, new LdapUserException(LdapErrorCode.UNKNOWN_OBJECT,
                            member.m_dn + " has no user name"));
                }
            } else if (first) {
                users.add(member);
                if (visitor != null) {
                    visitor.onUser(member);
                }
            }
        }
    }

    /**
     * The entries of the kind (USERS or GROUPS) named by the identifier in this directory's domain.
     */
    private List<Entry> find(String kind, String identifier) {
        if (Strings.isNullOrEmpty(identifier)) {
            throw new LdapSearchException(LdapErrorCode.NULL_OR_EMPTY_SEARCH, "Empty directory search", null);
        }
        String name = identifier;
        String domain = null;
        int slash = identifier.indexOf('\\');
        int at = identifier.lastIndexOf('@');
        if (slash >= 0) {
            domain = identifier.substring(0, slash);
            name = identifier.substring(slash + 1);
        } else if (at >= 0) {
            domain = identifier.substring(at + 1);
            name = identifier.substring(0, at);
        }
        String root = domainOf(m_app.getString(ROOT));
        if (domain != null && !domain.equalsIgnoreCase(root) && !domain.equalsIgnoreCase(root.split("\\.")[0])) {
            return new ArrayList<>();
        }
        Object[] nameAndUpn = { name, at >= 0 ? identifier : name + "@" + root };
        return call(ctx -> search(ctx, kind + NAMED, nameAndUpn));
    }

    private <T extends ILdapObject> T single(List<T> found, LdapErrorCode notUnique, String identifier) {
        if (found.size() > 1) {
            throw new LdapSearchException(notUnique, identifier + " names " + found.size() + " entries", null);
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private List<Entry> search(DirContext ctx, String filter, Object... args) throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(ATTRS);
        List<Entry> found = new ArrayList<>();
        NamingEnumeration<SearchResult> results = ctx.search(new LdapName(m_app.getString(ROOT)), filter, args,
                controls);
        while (results.hasMore()) {
            SearchResult result = results.next();
            found.add(new Entry(result.getNameInNamespace(), result.getAttributes()));
        }
        return found;
    }

    private interface DirectoryCall<T> {
        T run(DirContext ctx) throws NamingException;
    }

    /** Runs the call on a connection bound as the settings' user, and closes it. */
    private <T> T call(DirectoryCall<T> directoryCall) {
        DirContext ctx = null;
        try {
            ctx = connect(m_app.getString(BIND_USER), m_app.getString(BIND_PASSWORD));
            return directoryCall.run(ctx);
        } catch (NamingException e) {
            throw error(e);
        } finally {
            try {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (NamingException e) {
                // closing is best effort
            }
        }
    }

    private DirContext connect(String principal, String password) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + m_app.getString(HOST) + ":" + m_app.getInt(PORT));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, Strings.nullToEmpty(principal));
        env.put(Context.SECURITY_CREDENTIALS, Strings.nullToEmpty(password));
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid thumbnailPhoto jpegPhoto userCertificate");
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        return new InitialDirContext(env);
    }

    private static LdapSearchException error(NamingException e) {
        return new LdapSearchException(LdapErrorCode.getFromJavaxException(e), "Directory error: " + e.getMessage(), e);
    }

    static String domainOf(String dn) {
        StringBuilder domain = new StringBuilder();
        try {
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if ("dc".equalsIgnoreCase(rdn.getType())) {
                    domain.insert(0, "." + rdn.getValue());
                }
            }
        } catch (NamingException e) {
            throw error(e);
        }
        return domain.length() == 0 ? "" : domain.substring(1);
    }

    private static ILdapUserIterable users(List<? extends ILdapUser> found) {
        return new ILdapUserIterable() {
            public Iterator<ILdapUser> iterator() {
                return new ArrayList<ILdapUser>(found).iterator();
            }

            public void close() {
            }
        };
    }

    private static ILdapGroupIterable groups(List<? extends ILdapGroup> found) {
        return new ILdapGroupIterable() {
            public Iterator<ILdapGroup> iterator() {
                return new ArrayList<ILdapGroup>(found).iterator();
            }

            public void close() {
            }
        };
    }

    /** A user or group entry read from the directory. */
    private static final class Entry implements ILdapUser, ILdapGroup {
        final String m_dn;
        private final Attributes m_attrs;

        Entry(String dn, Attributes attrs) {
            m_dn = dn;
            m_attrs = attrs;
        }

        List<String> values(String... ids) {
            List<String> values = new ArrayList<>();
            try {
                for (String id : ids) {
                    Attribute attr = m_attrs.get(id);
                    for (int i = 0; attr != null && i < attr.size(); i++) {
                        values.add(String.valueOf(attr.get(i)));
                    }
                }
            } catch (NamingException e) {
                throw error(e);
            }
            return values;
        }

        String get(String id) {
            List<String> values = values(id);
            return values.isEmpty() ? null : values.get(0);
        }

        byte[] bytes(String id) {
            try {
                Attribute attr = m_attrs.get(id);
                return attr == null ? null : (byte[]) attr.get();
            } catch (NamingException e) {
                throw error(e);
            }
        }

        private boolean hasBytes(String id, byte[] value) {
            try {
                Attribute attr = m_attrs.get(id);
                for (int i = 0; attr != null && i < attr.size(); i++) {
                    if (Arrays.equals((byte[]) attr.get(i), value)) {
                        return true;
                    }
                }
                return attr == null && value == null;
            } catch (NamingException e) {
                throw error(e);
            }
        }

        public ObjectType getType() {
            for (String objectClass : values("objectClass")) {
                if (GROUPS.toLowerCase().contains("=" + objectClass.toLowerCase() + ")")) {
                    return ObjectType.GROUP;
                }
            }
            return ObjectType.USER;
        }

        public String getDistinguishedName() {
            return m_dn;
        }

        /** objectGUID (Active Directory, its first three fields little-endian) or entryUUID. */
        public UUID getGUID() {
            byte[] guid = bytes("objectGUID");
            if (guid == null || guid.length != 16) {
                String uuid = get("entryUUID");
                return uuid == null ? null : UUID.fromString(uuid);
            }
            ByteBuffer b = ByteBuffer.wrap(guid);
            long high = ((long) Integer.reverseBytes(b.getInt()) << 32)
                    | ((Short.reverseBytes(b.getShort()) & 0xFFFFL) << 16) | (Short.reverseBytes(b.getShort()) & 0xFFFFL);
            return new UUID(high, b.getLong());
        }

        public String getDomain() {
            return domainOf(m_dn);
        }

        public String getUniqueIdentifier() {
            String sid = getSecurityId();
            return sid != null ? sid : String.valueOf(getGUID());
        }

        /** objectSid in its text form, S-1-5-21-…. */
        public String getSecurityId() {
            byte[] sid = bytes("objectSid");
            if (sid == null || sid.length < 8) {
                return null;
            }
            StringBuilder text = new StringBuilder("S-" + sid[0] + "-" + (ByteBuffer.wrap(sid, 0, 8).getLong() & 0xFFFFFFFFFFFFL));
            ByteBuffer subAuthorities = ByteBuffer.wrap(sid, 8, sid.length - 8).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < sid[1] && subAuthorities.remaining() >= 4; i++) {
                text.append('-').append(subAuthorities.getInt() & 0xFFFFFFFFL);
            }
            return text.toString();
        }

        public String getName() {
            return getUsername();
        }

        public String getDisplayName() {
            return get("displayName");
        }

        public String getUsername() {
            String name = get("sAMAccountName");
            name = name != null ? name : get("uid");
            return name != null ? name : get("cn");
        }

        public String getEmail() {
            return get("mail");
        }

        public String getRawUpn() {
            return get("userPrincipalName");
        }

        public String getUPN() {
            return getRawUpn() != null ? getRawUpn() : getUsername() + "@" + getDomain();
        }

        public String getRawSAMAccountName() {
            return get("sAMAccountName");
        }

        public String getSAMAccountName() {
            return getRawSAMAccountName() != null ? getRawSAMAccountName() : getUsername();
        }

        public byte[] getThumbnailPhoto() {
            return bytes("thumbnailPhoto");
        }

        public byte[] getJpegPhoto() {
            return bytes("jpegPhoto");
        }

        @Override
        public String toString() {
            return m_dn;
        }
    }
}
