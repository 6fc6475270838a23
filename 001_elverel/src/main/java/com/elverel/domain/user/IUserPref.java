/*
 * Stored preferences of one system user, covering language, locale, time zone, start page and
 * display mode. DisplayMode maps between its enum constants and their lower-case string
 * identifiers.
 */
package com.elverel.domain.user;

import com.google.common.collect.Maps;

import java.util.Map;

public interface IUserPref
{
	public static enum DisplayMode
	{
		THUMBNAIL("thumbnail"),
		LIST("list");

		private static final Map<String, DisplayMode> STRING_TO_DISPLAY_MODE = Maps.newHashMap();

		static
		{
			// Enum static initializers run after every constant is built, so values() is complete
			// here and each identifier is registered once.
			for ( DisplayMode displayMode : DisplayMode.values() )
			{
				STRING_TO_DISPLAY_MODE.put(displayMode.m_strIdentifier, displayMode);
			}
		}

		private final String m_strIdentifier;

		private DisplayMode(String strIdentifier)
		{
			this.m_strIdentifier = strIdentifier;
		}

		@Override
		public String toString()
		{
			return m_strIdentifier;
		}

		public String getStrIdentifier()
		{
			return m_strIdentifier;
		}

		/**
		 * Exact, case-sensitive match: "list" gives LIST, while "LIST", an unknown string or null
		 * gives null.
		 */
		public static DisplayMode fromString(String strIdentifier)
		{
			return STRING_TO_DISPLAY_MODE.get(strIdentifier);
		}
	}

	Integer getId();

	String getLanguageId();
	String getLocaleId();
	byte[] getSerializedPrefs();
	ISystemUser getSystemUser();
	Integer getVersion();

	String getStartPage();
	Boolean getSuppressGettingStartedNotifications();
	DisplayMode getDisplayMode();

	Object getStructuralObject();

	Integer getLocalTimeZoneOffset();
	String getLocalTimeZoneName();
	Boolean getIsUserSetTimeZone() ;

	boolean getSuspendedSubscriptionNotificationEnabled();

	boolean getSuspendedDataAlertNotificationEnabled();

}
