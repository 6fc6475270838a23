/*
 * Tests keyset paging over a supplier and slicing of an in-memory list. The fake supplier records
 * each start id it is asked for in m_startIds and returns up to pageSize ids greater than that
 * start id. This lets the tests check laziness, restarting, page sizes, the final empty fetch when
 * the total is an exact multiple of the page size, and a given start id. The PagingHelper tests
 * cover totals, moreItems, null parameters, starts past the end and the 1000-item cap.
 */
package com.elverel.parts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.collections.DomainIterableUtil;
import com.elverel.domain.collections.IPageSupplier;
import com.elverel.domain.collections.PagingHelper;

/** P01: keyset paging over a supplier, and slicing an in-memory list. */
class PagingTest
{
    /**
     * Ids 1 to 250 make pages of 100, 100 and 50 when the page size is 100.
     */
    private static final List<Integer> IDS = IntStream.rangeClosed(1, 250).boxed().collect(Collectors.toList());
    /**
     * JUnit makes a new instance for each test method, so the list starts empty in each test.
     */
    private final List<Integer> m_startIds = new ArrayList<>();

    /** Items after startId in id order, as the supplier contract asks. */
    private IPageSupplier<Integer> supplier(List<Integer> ids)
    {
        return (startId, pageSize) -> {
            m_startIds.add(startId);
            return ids.stream().filter(i -> i > startId).limit(pageSize).collect(Collectors.toList());
        };
    }

    @Test
    void flattenedIterableWalksAllPagesLazilyAndRestarts()
    {
        Iterable<Integer> all = DomainIterableUtil.newFlattenedIterable(100, supplier(IDS), Function.identity());
        // Creating the iterable fetches nothing; pages are requested only while iterating.
        assertTrue(m_startIds.isEmpty());
        List<Integer> seen = new ArrayList<>();
        all.forEach(seen::add);
        assertEquals(IDS, seen);
        // The first fetch uses -1, and each later one starts after the last id of the previous
        // page (100, then 200); the short page of 50 ends the walk without a fourth fetch.
        assertEquals(Arrays.asList(-1, 100, 200), m_startIds);
        all.forEach(i -> { });
        // A second forEach fetches all three pages again (3 plus 3 makes 6), so the iterable
        // starts over instead of reusing pages.
        assertEquals(6, m_startIds.size());
    }

    @Test
    void pageBoundariesStartIdAndExactMultiple()
    {
        List<Integer> sizes = new ArrayList<>();
        DomainIterableUtil.newPageIterable(100, supplier(IDS), Function.identity()).forEach(p -> sizes.add(p.size()));
        assertEquals(Arrays.asList(100, 100, 50), sizes);

        m_startIds.clear();
        List<Integer> twoHundred = IDS.subList(0, 200);
        List<Integer> seen = new ArrayList<>();
        DomainIterableUtil.newFlattenedIterable(100, supplier(twoHundred), Function.identity()).forEach(seen::add);
        assertEquals(twoHundred, seen);
        // With exactly 200 ids both pages are full, so a third fetch from 200 is still made and
        // its empty result ends the walk.
        assertEquals(Arrays.asList(-1, 100, 200), m_startIds);

        seen.clear();
        // A start id of 240 skips ids up to 240 and yields 241 to 250, which is IDS.subList(240,
        // 250).
        DomainIterableUtil.newFlattenedIterable(100, 240, supplier(IDS), Function.identity()).forEach(seen::add);
        assertEquals(IDS.subList(240, 250), seen);

        assertFalse(DomainIterableUtil.newFlattenedIterable(10, supplier(List.of()), Function.identity()).iterator().hasNext());
    }

    /**
     * Fields may be null, so the tests can reach PagingHelper's defaults.
     */
    private static PagingParams params(Integer start, Integer max)
    {
        PagingParams p = new PagingParams();
        p.startIndex = start;
        p.maxItems = max;
        return p;
    }

    @Test
    void pagingHelperSlicesAList()
    {
        List<Integer> list = IDS.subList(0, 25);
        // Start 10 with max 10 takes indexes 10 to 19 of the 25 items; moreItems is true because
        // 20 is less than 25.
        PageOfItems<Integer> page = PagingHelper.getPage(list, params(10, 10));
        assertEquals(IDS.subList(10, 20), page.itemsInPage);
        assertEquals(25, (int) page.totalCount);
        assertTrue(page.moreItems);

        // Only 5 items remain from index 20, so the page is short and moreItems is false.
        PageOfItems<Integer> last = PagingHelper.getPage(list, params(20, 10));
        assertEquals(IDS.subList(20, 25), last.itemsInPage);
        assertFalse(last.moreItems);
    }

    @Test
    void pagingHelperEdges()
    {
        List<Integer> list = IDS.subList(0, 25);
        PageOfItems<Integer> whole = PagingHelper.getPage(list, null);
        // With null params the same list instance comes back whole.
        assertSame(list, whole.itemsInPage);
        assertFalse(whole.moreItems);

        PageOfItems<Integer> defaults = PagingHelper.getPage(list, params(null, null));
        assertEquals(list, defaults.itemsInPage);

        // A start equal to or past the size gives an empty page, but totalCount still reports all
        // 25.
        for (int start : new int[] {25, 26})
        {
            PageOfItems<Integer> beyond = PagingHelper.getPage(list, params(start, 5));
            assertTrue(beyond.itemsInPage.isEmpty());
            assertFalse(beyond.moreItems);
            assertEquals(25, (int) beyond.totalCount);
        }

        List<Integer> big = IntStream.range(0, 1500).boxed().collect(Collectors.toList());
        PageOfItems<Integer> capped = PagingHelper.getPage(big, params(0, 5000));
        // A request for 5000 is cut to 1000 items out of 1500, so moreItems is true.
        assertEquals(1000, capped.itemsInPage.size());
        assertTrue(capped.moreItems);

        assertThrows(NullPointerException.class, () -> PagingHelper.getPage(null, null));
    }
}
