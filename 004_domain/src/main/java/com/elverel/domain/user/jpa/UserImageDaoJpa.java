/*
 * Reads, inserts and deletes user image rows for system users. Each image is kept either under a
 * storage ID or under a repository data ID. Inserts go only through persistUserImage, a native
 * insert that leaves any existing row for the user in place and returns that row instead, while
 * the generic persist and merge refuse. Lookups pick the highest-id row per user.
 * getStorageIdPaged walks storage-backed rows in id order, page by page. Deletes flush the entity
 * manager before running a bulk statement.
 */
package com.elverel.domain.user.jpa;

import com.google.common.base.Preconditions;
import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.dao.IUserImageDao;
import com.elverel.domain.user.entity.UserImage;
import com.elverel.domain.user.entity.UserImage.UserImageType;
import com.elverel.sos.core.SosSiteContext;
import com.elverel.sos.interfaces.SosItemIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Dao for user images
 */
@Repository
public class UserImageDaoJpa extends BaseDaoJpa<UserImage> implements IUserImageDao
{
    protected UserImageDaoJpa()
    {
        super(UserImage.class);
    }

    /**
     * Sorting by id descending and taking the top row returns the newest image of that type for
     * the user when several rows match.
     */
    @Override
    public UserImage findBySystemUserIdAndType(SystemUserId systemUserId, UserImageType imageType)
    {
        if (imageType == null) throw new IllegalArgumentException("Null image type");

        return queryForTop1Result(
                "SELECT ui " +
                "FROM UserImage ui " +
                "WHERE ui.systemUser.id = ?1 AND ui.imageType = ?2 " +
                "ORDER BY ui.id DESC",
                systemUserId.unsafeToInt(), imageType);
    }

    @Override
    public List<UserImage> findAllBySystemUserIdsAndType(
            final Collection<SystemUserId> systemUserIds,
            final UserImageType imageType)
    {
        if (imageType == null || systemUserIds == null)
            throw new IllegalArgumentException("Null arguments");

        // Returning early means the native query is never built with an empty IN list; the new
        // list is mutable, unlike the one UserPrefsDaoJpa returns in the same case.
        if (systemUserIds.isEmpty())
        {
            return new ArrayList<UserImage>();
        }

        // DISTINCT ON keeps the first row for each system_user_id in the ORDER BY, and id DESC
        // makes that the highest id, so rows 12 and 15 for user 7 yield only row 15.
        final String selectOneUserImagePerSystemUserSql =
                "SELECT DISTINCT ON (system_user_id) system_user_id, id, repository_data_id," +
                        " image_id, image_type" +
                        " FROM user_images WHERE system_user_id IN (:systemUserIds)" +
                        " AND image_type = :imageType" +
                        " ORDER BY system_user_id, id DESC";

        final Query query = m_entityManager.createNativeQuery(selectOneUserImagePerSystemUserSql, UserImage.class);
        query.setParameter("systemUserIds", SystemUserId.unsafeToInt(systemUserIds));
        // The native query binds the enum by its toString text, which must match what the
        // image_type column holds.
        query.setParameter("imageType", imageType.toString());

        return query.getResultList();
    }

    @Override
    public void deleteBySystemUserId(SystemUserId systemUserId)
    {
        // Flushing first writes pending changes to the database, because the bulk delete below
        // runs straight against the table and skips the persistence context.
        m_entityManager.flush();
        m_entityManager.createQuery("DELETE FROM UserImage ui " +
                "WHERE ui.systemUser.id = :systemUserId")
                .setParameter("systemUserId", systemUserId.unsafeToInt())
                .executeUpdate();
    }

    @Override
    public List<String> getAllStorageIds()
    {
        // Rows kept by repository data ID have no storage ID and are left out.
        final String query = "SELECT ui.storageId" +
                " FROM UserImage ui" +
                " WHERE ui.storageId IS NOT NULL";
        final TypedQuery<String> typedQuery =
                m_entityManager.createQuery(query, String.class);

        return typedQuery.getResultList();
    }

    /**
     * Inserts the image only if the system user has none yet. The insert relies on
     * "ON CONFLICT (system_user_id) DO NOTHING"; when nothing was inserted, the existing
     * image of the system user is returned instead.
     */
    @Transactional(rollbackFor={Exception.class}, propagation=Propagation.REQUIRED)
    @Override
    public UserImage persistUserImage(UserImage ui)
    {
        // The system user's id fills system_user_id. The annotation joins any running transaction,
        // and any exception, checked or not, rolls it back.
        Preconditions.checkNotNull(ui.getSystemUser(), "User image must have associated system user set");

        // When both IDs are set, the storage ID wins and the repository data ID is not written.
        final boolean storeInSOS;
        if (ui.getStorageId() != null)
        {
            storeInSOS = true;
        }
        else if (ui.getRepositoryDataId() != null)
        {
            storeInSOS = false;
        }
        else
        {
            throw new IllegalArgumentException(
                "Either storage ID or repository data ID must be set depending on where the " +
                "user image is stored");
        }

        Query nativeQuery;

        if (storeInSOS)
        {
            // insert the query
            nativeQuery = m_entityManager.createNativeQuery
                ("INSERT INTO user_images (image_id, image_type, system_user_id) "
                 + " VALUES (:image_id, :image_type, :system_user_id) ON CONFLICT (system_user_id) DO NOTHING RETURNING id");
            // The storage ID goes into the image_id column.
            nativeQuery.setParameter("image_id", ui.getStorageId());
        }
        else
        {
            // insert the query
            nativeQuery = m_entityManager.createNativeQuery
                ("INSERT INTO user_images (image_type, system_user_id, repository_data_id) "
                     + " VALUES (:image_type, :system_user_id, :repository_data_id)"
                     + " ON CONFLICT (system_user_id) DO NOTHING RETURNING id");

            nativeQuery.setParameter("repository_data_id", ui.getRepositoryDataId());
        }

        nativeQuery.setParameter("image_type", ui.getImageType().toString());
        nativeQuery.setParameter("system_user_id", ui.getSystemUser().getSystemUserId().unsafeToInt());

        // RETURNING id yields one row when the insert happens and none when the conflict clause
        // skips it; that clause needs a unique constraint or index on system_user_id.
        final List resultList = nativeQuery.getResultList();

        // The newest image of the user is read back regardless of its type, so it may differ in
        // type and IDs from the one passed in.
        if (resultList.isEmpty())
        {
            // Return the extant object
            return queryForTop1Result(
                "SELECT ui " +
                "FROM UserImage ui " +
                "WHERE ui.systemUser.id = ?1 " +
                "ORDER BY ui.id DESC",
                ui.getSystemUser().getSystemUserId().unsafeToInt());
        }
        else
        {
            // The cast unboxes an Integer, and find then loads the new row as a managed entity,
            // since the native insert did not place it in the persistence context.
            final int id = (int) resultList.get(0);
            return m_entityManager.find(UserImage.class, id);
        }
    }

    /**
     * Plain persist and merge are refused, so every insert takes the conflict-aware path of
     * persistUserImage.
     */
    @Override
    public void persist(UserImage object) {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public UserImage merge(UserImage object) {
        throw new UnsupportedOperationException("Not Implemented");
    }

    /**
     * Pages by id rather than offset: ids strictly above the given one come back in ascending
     * order, at most maxItems of them. With ids 3, 5 and 9, maxItems 2 and start 0, the map holds
     * 3 and 5, and calling again with 5 returns 9. The sorted map's last key is the cursor for the
     * next call, and an empty map means the end.
     */
    @Override
    public SortedMap<Comparable, SosItemIdentifier> getStorageIdPaged(final int lastIndexOfPreviousPage, final int maxItems)
    {
        final String sql = "SELECT ui" +
                " FROM UserImage ui" +
                " WHERE ui.storageId IS NOT NULL" +
                " AND ui.id > :startIndex" +
                " ORDER BY ui.id ";
        TypedQuery<UserImage> query = m_entityManager.createQuery(sql, UserImage.class);
        query.setParameter("startIndex", lastIndexOfPreviousPage);
        query.setMaxResults(maxItems);
        final List<UserImage> resultList = query.getResultList();

        final SortedMap<Comparable, SosItemIdentifier> itemMap = new TreeMap<>();
        for (final UserImage result : resultList)
        {
            SosSiteContext siteContext = new SosSiteContext(0);
            itemMap.put(result.getId(), new SosItemIdentifier(siteContext, result.getStorageId()));
        }
        return itemMap;
    }
}
