package com.elverel.domain.user.csv.annotations;

import com.elverel.domain.user.csv.common.IStringConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a public field to a zero-based CSV column, read through the given converter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CsvColumn {
    int value();

    boolean trim() default false;

    Class<? extends IStringConverter> converter();
}
