package com.elverel.core.basedao;

import java.util.Collection;
import java.util.List;

/**
 * Data access for an entity that belongs to one site: lookups by id within a site.
 */
public interface IBaseSiteSpecificDao<T> extends IBaseDao<T> {

    /**
     * The entity with the id if it belongs to the site, else null.
     */
    T findBySiteIdAndId(int siteId, int id);

    List<T> findBySiteIdAndIds(int siteId, Collection<Integer> ids);
}
