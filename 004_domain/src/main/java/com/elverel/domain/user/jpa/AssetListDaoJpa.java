/*
 * Manages a user's asset lists. It finds one list by owner and name, bulk-deletes the user's
 * favorites list, and finds or creates a list so that an owner and name pair resolves to a stored
 * list. A newly created list gets a random sync token before it is merged.
 */
package com.elverel.domain.user.jpa;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.dao.IAssetListDao;
import com.elverel.domain.user.entity.AssetList;

import java.util.UUID;

import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class AssetListDaoJpa extends BaseDaoJpa<AssetList> implements IAssetListDao
{
    protected AssetListDaoJpa()
    {
        super(AssetList.class);
    }

    @Override
    public void deleteForUser(Integer userId)
    {
        // Writes pending changes first, because the bulk delete runs directly in the database and
        // bypasses entities held in the persistence context.
        m_entityManager.flush();

        // Only the list named favorites is removed, so the user's other lists stay.
        Query query = m_entityManager.createQuery("DELETE FROM AssetList al WHERE al.owner.id = :userId AND name = 'favorites'");
        query.setParameter("userId", userId);
        query.executeUpdate();
    }

    /* (non-Javadoc)
    * @see com.elverel.domain.user.dao.IAssetListDao#findByUserAndName(int, java.lang.String)
    */
    @Override
    public AssetList findByUserAndName(int userId, String name) {
        return queryForSingleResult("SELECT al FROM AssetList al WHERE al.owner.id = ?1 AND al.name = ?2", userId, name);
    }

    @Override
    public AssetList findOrCreate(AssetList assetList)
    {
        if (assetList == null)
        {
            return null;
        }

        // Only name and owner are matched. An existing list is returned as is, and the passed
        // object is left without a new sync token.
        Object[][] fieldInfoArray = {{"name", assetList.getName()}, {"owner", assetList.getOwner()}};
        AssetList existingAssetList = findMatchByFields(fieldInfoArray);
        if (existingAssetList != null)
        {
            return existingAssetList;
        }

        //assign a unique GUID to be the syncToken for the newly created AssetList object
        assetList.setSyncToken(UUID.randomUUID().toString());
        return merge(assetList);
    }

}
