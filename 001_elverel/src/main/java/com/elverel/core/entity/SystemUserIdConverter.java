/*
 * Nulls pass through in both directions, so a null column reads back as a null attribute rather
 * than going through unsafeFromInt.
 */
package com.elverel.core.entity;

import com.elverel.domain.user.SystemUserId;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a SystemUserId as its int value.
 */
@Converter
public class SystemUserIdConverter implements AttributeConverter<SystemUserId, Integer> {

    @Override
    public Integer convertToDatabaseColumn(SystemUserId systemUserId) {
        return systemUserId == null ? null : systemUserId.unsafeToInt();
    }

    @Override
    public SystemUserId convertToEntityAttribute(Integer id) {
        return id == null ? null : SystemUserId.unsafeFromInt(id);
    }
}
