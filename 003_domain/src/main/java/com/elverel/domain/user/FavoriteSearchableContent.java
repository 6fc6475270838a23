/*
 * Pairs a favorite with the searchable content it refers to, so both come back as one record. The
 * constructor stores both references as given, and no setter changes them.
 */
package com.elverel.domain.user;

import com.tableau.voltron.types.ISearchableContent;

public class FavoriteSearchableContent
{
    private IFavorite m_favorite;
    private ISearchableContent m_searchableContent;

    public FavoriteSearchableContent(IFavorite favorite, ISearchableContent searchableContent)
    {
        m_favorite = favorite;
        m_searchableContent = searchableContent;
    }

    public ISearchableContent getContent()
    {
        return m_searchableContent;
    }

    public IFavorite getFavorite()
    {
        return m_favorite;
    }
}
