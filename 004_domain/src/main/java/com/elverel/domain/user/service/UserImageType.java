/*
 * Registers user images as the item type named user_image, listing their storage ids from the user
 * image DAO either all at once or in pages keyed by an integer index that starts at zero.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.dao.IUserImageDao;
import com.elverel.model.repository.dao.IRepositoryDataDao;
import com.elverel.sos.Type;
import com.elverel.sos.interfaces.SosItemIdentifier;
import com.elverel.sos.interfaces.type.ISupportsListPaged;

import java.util.List;
import java.util.SortedMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserImageType extends Type implements ISupportsListPaged {
    public static final String TYPENAME = "user_image";

    private final IUserImageDao m_dao;
    private final IRepositoryDataDao m_dataDao;

    @Autowired
    public UserImageType(IUserImageDao dao, IRepositoryDataDao dataDao) {
        super(TYPENAME);
        m_dao = dao;
        m_dataDao = dataDao;
    }

    @Override
    public List<String> list() {
        return m_dao.getAllStorageIds();
    }

    @Override
    public SortedMap<Comparable, SosItemIdentifier> listPaged(Comparable startIndex, int pageSize) {
        // The start index must be an Integer, as getInitialIndex supplies, or the cast throws
        // ClassCastException.
        return m_dao.getStorageIdPaged((Integer) startIndex, pageSize);
    }

    @Override
    public Comparable getInitialIndex() {
        // Zero autoboxes to an Integer, matching the cast in listPaged.
        return 0;
    }
}
