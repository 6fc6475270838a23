package com.elverel.domain.user;

import com.elverel.domain.content.ContentType;
import com.elverel.domain.search.ISiteSearchServiceItem;

import java.util.Date;

/**
 * Exposed to site search through ISiteSearchServiceItem.
 */
public interface IFavorite extends ISiteSearchServiceItem
{
	ContentType getType();

	/**
	 * Returned as int, while the target owner id below is returned boxed as Integer.
	 */
	int getOwnerId();

	/**
	 * Database id of the target of this favorite.
	 */
	int getTargetId();

	/**
	 * Database luid of the target of this favorite.
	 */
	String getTargetLuid();

	/**
	 * @return Name of the target.
	 */
	String getTargetName();


	/**
	 * @return Name of the site user who owns the target.
	 */
	String getTargetOwnerName();

	/**
	 * @return Id of the site user who owns the target.
	 */
	Integer getTargetOwnerId();

	/**
	 * @return Name of the target's parent project.
	 */
	String getParentProjectName();

	/**
	 * @return Id of the target's parent project.
	 */
	Integer getParentProjectId();


	/**
	 * Last update time of the target.
	 */
	Date getTargetUpdatedAt();

	/**
	 * @return Position of this favorite.
	 */
	Integer getPosition();

	/**
	 * The time when the target was added to favorites.
	 */
	Date getDateAdded();

}
