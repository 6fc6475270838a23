package com.elverel.domain.content;

/**
 * A file upload in progress, sent in parts.
 */
public interface IFileUpload {
}
