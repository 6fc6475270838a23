package com.elverel.domain.user;

/**
 * A licensing role: its id and name.
 */
public interface ILicensingRole
{
	int getId();
	String getName();
}
