/*
 * Enumerates site roles, each fixed with a database id, a string identifier, a power level, a
 * licensing rank, and licensed and admin flags. The two numeric scales give different orders, so
 * callers choose between comparePowerLevel and compareLicensingRank. The boolean helpers group
 * roles by identity. fromString resolves an identifier case-insensitively through a table built
 * once at class load. Server administrator is not a constant here and is described only by
 * separate static values.
 */
package com.elverel.domain.user;

import com.google.common.collect.ImmutableMap;

public enum SiteRole
{

	// Arguments: database id, identifier, power level, licensing rank, licensed flag, admin flag.
	SITE_ADMIN_EXPLORER(0, "SiteAdministratorExplorer", 80, 1000, SiteRole.IS_LICENSED, SiteRole.IS_ADMIN),
	SUPPORT_USER(1, "SupportUser", 70, 300, SiteRole.NOT_LICENSED, SiteRole.IS_ADMIN),
	EXPLORER_CAN_PUBLISH(2, "ExplorerCanPublish", 60, 900, SiteRole.IS_LICENSED, SiteRole.NOT_ADMIN),
	EXPLORER(3, "Explorer", 50, 800, SiteRole.IS_LICENSED, SiteRole.NOT_ADMIN),
	GUEST(7, "Guest", 10, 200, SiteRole.NOT_LICENSED, SiteRole.NOT_ADMIN),
	UNLICENSED(8, "Unlicensed", 0, 50, SiteRole.NOT_LICENSED, SiteRole.NOT_ADMIN),
	VIEWER(9, "Viewer", 25, 500, SiteRole.IS_LICENSED, SiteRole.NOT_ADMIN),
	CREATOR(10, "Creator", 65, 1050, SiteRole.IS_LICENSED, SiteRole.NOT_ADMIN),
	SITE_ADMIN_CREATOR(11, "SiteAdministratorCreator", 90, 1100, SiteRole.IS_LICENSED, SiteRole.IS_ADMIN);

	// Lower-cased identifier to site role.
	private final static ImmutableMap<String, SiteRole> STRING_TO_SITE_ROLE;

	/**
	 * Runs after all constants exist and keys each by its lower-cased identifier.
	 * ImmutableMap.Builder.build() throws on a duplicate key, so two identifiers differing only in
	 * case would fail class initialization.
	 */
	static
	{
		ImmutableMap.Builder<String, SiteRole> mapBuilder = new ImmutableMap.Builder<String, SiteRole>();

		for(SiteRole siteRole : SiteRole.values())
		{
			mapBuilder.put(siteRole.getStrIdentifier().toLowerCase(), siteRole);
		}
		STRING_TO_SITE_ROLE = mapBuilder.build();

	}

	private static final String SERVER_ADMINISTRATOR = "ServerAdministrator";
	public static final String SERVER_ADMINISTRATOR_DISPLAY_NAME = "Server Administrator";
	/**
	 * Id 12 and rank 1150 sit above every constant's id (at most 11) and licensing rank (at most
	 * 1100).
	 */
	public static final int SERVER_ADMINISTRATOR_ID = 12;
	public static final int SERVER_ADMINISTRATOR_RANK = 1150;

	private static final boolean IS_ADMIN = true;
	private static final boolean NOT_ADMIN = false;

	private static final boolean IS_LICENSED = true;
	private static final boolean NOT_LICENSED = false;

	private final int m_id;
	private final String m_identifier;
	private final int m_powerLevel;
	private final int m_licensingRank;
	private final boolean m_isLicensed;
	private final boolean m_isAdmin;

	SiteRole(int id, String identifier, int powerLevel, int licensingRank, boolean isLicensed, boolean isAdmin)
	{
		this.m_id = id;
		this.m_identifier = identifier;
		this.m_powerLevel = powerLevel;
		this.m_licensingRank = licensingRank;
		this.m_isLicensed = isLicensed;
		this.m_isAdmin = isAdmin;
	}

	public int getId()
	{
		return m_id;
	}

	@Override
	public String toString()
	{
		return m_identifier;
	}

	public String getStrIdentifier()
	{
		return m_identifier;
	}

	public boolean isLicensed()
	{
		return m_isLicensed;
	}

	public boolean isAdmin()
	{
		return m_isAdmin;
	}

	/**
	 * Narrower than isAdmin: SUPPORT_USER is an admin but not a site admin.
	 */
	public boolean isSiteAdmin()
	{
		return this == SITE_ADMIN_EXPLORER || this == SITE_ADMIN_CREATOR;
	}

	public boolean isCreator()
	{
		return this == CREATOR || this == SITE_ADMIN_CREATOR;
	}

	/**
	 * Orders by power level, which can disagree with licensing rank.
	 * SUPPORT_USER.comparePowerLevel(CREATOR) is positive (70 vs 65), while
	 * compareLicensingRank(CREATOR) is negative (300 vs 1050).
	 */
	public int comparePowerLevel(SiteRole rhs)
	{
		return Integer.compare(m_powerLevel, rhs.m_powerLevel);
	}

	public int compareLicensingRank(SiteRole rhs)
	{
		return Integer.compare(m_licensingRank, rhs.m_licensingRank);
	}

	public boolean isUnlicensed()
	{
		return this == UNLICENSED;
	}

	public boolean isExplorerOrAbove()
	{
		return this == EXPLORER
			   || this == EXPLORER_CAN_PUBLISH
			   || this == CREATOR
			   || this == SITE_ADMIN_EXPLORER
			   || this == SITE_ADMIN_CREATOR;
	}

	public boolean isViewerOrAbove()
	{
		return this == VIEWER || isExplorerOrAbove();
	}

	/**
	 * Same set as isExplorerOrAbove except plain EXPLORER.
	 */
	public boolean allowsProjectOwnership()
	{
		return this == EXPLORER_CAN_PUBLISH
			   || this == CREATOR
			   || this == SITE_ADMIN_EXPLORER
			   || this == SITE_ADMIN_CREATOR;
	}

	public boolean isSupport()
	{
		return this == SUPPORT_USER;
	}

	public boolean isGuest()
	{
		return this == GUEST;
	}

	public static String getServerAdministratorStrIdentifier()
	{
		return SERVER_ADMINISTRATOR;
	}

	/**
	 * "viewer" and "VIEWER" both give VIEWER. An unknown identifier, including
	 * "ServerAdministrator", gives null, and a null identifier throws NullPointerException.
	 */
	public static SiteRole fromString(String identifier)
	{
		return STRING_TO_SITE_ROLE.get(identifier.toLowerCase());
	}
}
