package com.elverel.domain.shared;

import com.elverel.domain.PagingParams;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

/**
 * Checks of request parameters shared by the services.
 */
public final class SharedParameterValidator {

    private SharedParameterValidator() {
    }

    /**
     * Fills in the defaults of the paging parameters in place: start index 0 and a page of
     * maxPageSize items, which is also the largest page allowed. Negative values are refused.
     */
    public static void setPagingParams(PagingParams pagingParams, int maxPageSize) {
        if (pagingParams.startIndex == null) {
            pagingParams.startIndex = 0;
        } else if (pagingParams.startIndex < 0) {
            throw new InvalidParameterException(CommonErrorCode.INVALID_START_INDEX, "Invalid start index " + pagingParams.startIndex);
        }
        if (pagingParams.maxItems == null || pagingParams.maxItems > maxPageSize) {
            pagingParams.maxItems = maxPageSize;
        } else if (pagingParams.maxItems < 0) {
            throw new InvalidParameterException(CommonErrorCode.INVALID_PAGE_SIZE, "Invalid page size " + pagingParams.maxItems);
        }
    }
}
