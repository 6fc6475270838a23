package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.entity.UserImage;
import com.elverel.sos.interfaces.SosItemIdentifier;

import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

/**
 * Persistence for UserImage rows, keyed by system user id and image type.
 */
public interface IUserImageDao extends IBaseDao<UserImage>
{

    /**
     * Returns a single image, so at most one is expected per system user and type.
     */
    UserImage findBySystemUserIdAndType(SystemUserId systemUserId, UserImage.UserImageType type);

    void deleteBySystemUserId(SystemUserId systemUserId);

    List<UserImage> findAllBySystemUserIdsAndType(Collection<SystemUserId> systemUserIds, UserImage.UserImageType type);

    List<String> getAllStorageIds();

    /**
     * Saves the given user image.
     */
    UserImage persistUserImage(UserImage userImage);

    /**
     * Returns storage ids of the user image table, one page at a time.
     */
    SortedMap<Comparable, SosItemIdentifier> getStorageIdPaged(int pageNumber, int batchSize);
}
