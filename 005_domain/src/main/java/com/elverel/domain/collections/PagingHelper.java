package com.elverel.domain.collections;

import com.google.common.collect.Lists;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;

import java.util.Collections;
import java.util.List;

/**
 * Contains helper methods for using the {@code PagingParams} class to page through in-memory lists.
 *
 */
public final class PagingHelper
{
    // the default (and max) number of items returned in one page
    private static final int MAX_ITEMS_PER_PAGE = 1000;

    private PagingHelper()
    {
        // Thrown so that even a reflective constructor call cannot create an instance.
        throw new AssertionError("PagingHelper is a utility class and cannot be instantiated.");
    }

    /**
     * Returns an empty {@code PageOfItems} instance for type {@code T}.
     */
    public static <T> PageOfItems<T> getEmptyPage()
    {
        // Each call builds a new mutable list, so callers never share one.
        List<T> emptyList = Lists.newArrayListWithCapacity(0);
        PageOfItems<T> pageOfItems = new PageOfItems<T>();
        pageOfItems.totalCount = 0;
        pageOfItems.itemsInPage = emptyList;
        pageOfItems.moreItems = false;
        return pageOfItems;
    }

    /**
     * Returns the specified page of an input list of items.
     *
     * @param inputList  The list of items from which to retrieve the page
     *
     * @param pagingParams  The paging parameters specifying what page to return.  If this parameter is null and the specified
     * {@code inputList} is not null then the entire, un-paged list is returned in the {@code itemsInPage}.
     *
     * @return The requested page of items contained in the {@code inputList} list.  If the {@code inputList} is null then a
     * {@code NullPointerException} is thrown.
     */
    public static <T> PageOfItems<T> getPage(List<T> inputList, PagingParams pagingParams)
    {
        if (inputList == null)
        {
            throw new NullPointerException("inputList cannot be null.");
        }
        PageOfItems<T> pageOfItems = new PageOfItems<T>();
        pageOfItems.totalCount = inputList.size();

        // if pagingParams is null just return as much of the list as we can
        if (pagingParams == null)
        {
            // This is the input list itself, not a copy; totalCount still counts every item.
            pageOfItems.itemsInPage = inputList;
            pageOfItems.moreItems = false;
            return pageOfItems;
        }

        // set start index and max items per page
        int startIndex;
        if (pagingParams.startIndex == null)
        {
            startIndex = 0;
        }
        else
        {
            startIndex = pagingParams.startIndex;
        }

        int maxItems;
        // a missing or too large maxItems falls back to MAX_ITEMS_PER_PAGE
        if (pagingParams.maxItems == null || pagingParams.maxItems > MAX_ITEMS_PER_PAGE)
        {
            maxItems = MAX_ITEMS_PER_PAGE;
        }
        else
        {
            maxItems = pagingParams.maxItems;
        }

        // A startIndex equal to the size goes to the else branch and yields an empty subList with
        // moreItems false.
        if (startIndex > inputList.size())
        {
            // if the start index is beyond the last item to return, we create an empty list and set moreItems to false
            pageOfItems.itemsInPage = Collections.emptyList();
            pageOfItems.moreItems = false;
        }
        else
        {
            // calculate how many items actually need to be in the current page (if it is the last partial page), we cannot go beyond the end of the input list
            int actualMaxItems = Math.min(inputList.size() - startIndex, maxItems);
            // set the actual number of items on the page
            int startIndexPlusMaxItems = startIndex + actualMaxItems;
            // subList is a view backed by inputList; structural changes to inputList afterwards
            // invalidate it.
            pageOfItems.itemsInPage = inputList.subList(startIndex, startIndexPlusMaxItems);

            // set whether or not there are more items in the list
            pageOfItems.moreItems = (startIndexPlusMaxItems < inputList.size());
        }

        return pageOfItems;
    }
}
