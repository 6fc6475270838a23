package com.elverel.domain;

/**
 * An image (thumbnail or preview) as returned to a caller.
 */
public class ImageData {
}
