/*
 * Immutable pair for a reorder: place the favorite with the first id directly after the favorite
 * with the second id.
 */
package com.elverel.domain.user;

public class FavoriteOrdering
{
    private final int m_favoriteId;
    private final int m_favoriteIdToMoveAfter;

    public FavoriteOrdering(int favoriteId, int favoriteIdToMoveAfter)
    {
        m_favoriteId = favoriteId;
        m_favoriteIdToMoveAfter = favoriteIdToMoveAfter;
    }

    public int getFavoriteId()
    {
        return m_favoriteId;
    }

    public int getFavoriteIdToMoveAfter()
    {
        return m_favoriteIdToMoveAfter;
    }
}
