/*
 * Pairs a source file's name and format with its absolute local path. equals and hashCode both use
 * all three fields, so equal files hash alike.
 */
package com.elverel.domain.extracts.dataupdate;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A representation of a stored source file
 *
 * Helps decouple source file data from where they are stored
 */
public class SourceFile {
    public final String name;
    public final SourceFileType type;
    public final Path path;

    public SourceFile(@Nonnull String name, @Nonnull SourceFileType type, @Nonnull Path path) {
        // Rejects relative paths with IllegalArgumentException: on Unix, data/a.hyper fails and
        // /tmp/a.hyper passes. A null path fails here with NullPointerException instead.
        Preconditions.checkArgument(path.isAbsolute());

        this.name = name;
        this.type = type;
        this.path = path;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }

        SourceFile sourceFile = (SourceFile) obj;
        return type == sourceFile.type
                && path.equals(sourceFile.path)
                && name.equals(sourceFile.name);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
                .append(name)
                .append(path)
                .append(type)
                .toHashCode();
    }
}
