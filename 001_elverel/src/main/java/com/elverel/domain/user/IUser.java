/*
 * Site-level user record with role, limit and licensing accessors, plus the database codes and
 * enums used to store admin and publisher state.
 */
package com.elverel.domain.user;

import com.elverel.domain.search.ISiteSearchServiceItem;

import java.util.Date;

public interface IUser extends ISiteSearchServiceItem
{
	public static final String INTERNAL_SYSTEM_USER_NAME = "_system";

	/**
	 * Interface fields are implicitly public, static and final, so these codes are public
	 * constants even though no modifier is written.
	 */
	static final int DB_ADMIN_FULL = 10;
	static final int DB_ADMIN_CONTENT = 5;
	static final int DB_ADMIN_NOT = 0;

	static final int DB_PUBLISHER_EXPLICIT = 2;
	static final int DB_PUBLISHER_NOT = 0;

	public enum AdminLevel
	{
		/**
		 * Each level carries the matching database code, so system.getValue() returns 10 and
		 * none.getValue() returns 0.
		 */
		system(DB_ADMIN_FULL),
		site(DB_ADMIN_CONTENT),
		none(DB_ADMIN_NOT);

		private final int m_value;

		AdminLevel(int value)
		{
			m_value = value;
		}

		public int getValue()
		{
			return m_value;
		}
	}

	public enum PublisherState
	{
		/**
		 * The literal values equal DB_PUBLISHER_EXPLICIT and DB_PUBLISHER_NOT, so getValue()
		 * returns the same codes as those constants.
		 */
		Explicit(2),
		None(0);

		private final int m_value;

		PublisherState(int value)
		{
			m_value = value;
		}

		public int getValue()
		{
			return m_value;
		}
	}

	public enum ImageType
	{
		THUMBNAIL,
	}

	ISystemUser getSystemUser();

	int getSiteId();

	boolean isAdmin();
	boolean isSystemAdmin();
	boolean isSiteAdmin();
	boolean isGuest();
	Long getQueryLimit();
	Boolean getSystemAdminAuto();
	String getEmail();
	Integer getStorageLimit();
	Boolean getExtractsRequired();
	Integer getRowLimit();
	Date getLoginAt();
	String getLuid();
	@Deprecated
	SiteRole getSiteRole();

	boolean isServiceProcessUser();

	Object getStructuralObject();

	boolean isHidden();

	boolean isReadOnly();
	String getQualifiedName();

	boolean isUnlicensed();
}
