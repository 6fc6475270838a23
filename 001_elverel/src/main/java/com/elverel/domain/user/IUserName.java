package com.elverel.domain.user;

/**
 * The names of a site user as search results give them.
 */
public interface IUserName
{
	int getId();
	String getSystemUserName();
	String getFriendlyName();
}
