/*
 * Stores boolean global settings by updating the existing row of the setting's name with a native
 * query. The value is written as the text "true" or "false", and a row is never inserted here: a
 * setting must already be stored.
 */
package com.elverel.core.configuration;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.NoSuchElementException;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Server-wide settings, one row per stored key in the global_settings table.
 */
@Service
public class GlobalSettingService implements IGlobalSettingService {

    @PersistenceContext(unitName = "workgroup")
    private EntityManager m_entityManager;

    @Override
    @Transactional
    public void setBoolean(IAuthenticatedUser user, GlobalSetting.Setting setting, boolean value) {
        // The type is checked before touching the database, so a non-boolean setting changes no
        // row.
        if (setting.type != GlobalSetting.Type.BOOLEAN) {
            throw new IllegalArgumentException("Global setting '" + setting + "' is not a boolean");
        }
        // Updates by the setting's name field, not by the enum constant's name.
        int rows = m_entityManager.createNativeQuery("UPDATE global_settings SET value = ?1 WHERE name = ?2")
                .setParameter(1, Boolean.toString(value))
                .setParameter(2, setting.name)
                .executeUpdate();
        // Zero rows means the setting is not stored; the exception is unchecked, so the
        // transaction rolls back.
        if (rows == 0) {
            throw new NoSuchElementException(setting.name);
        }
    }
}
