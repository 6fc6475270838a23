// Stand-in for the outside site-isolation library: runs a query scoped to one site.
package com.tableau.siteisolation;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

public interface ISingleSiteQueryHandler
{
    <T> T makeSingleSiteQuery(int siteId, Supplier<T> query);

    void makeSingleSiteQuery(int siteId, Runnable query);

    <T> T makeSingleSiteQueryThrowsException(int siteId, Callable<T> query) throws Exception;
}
