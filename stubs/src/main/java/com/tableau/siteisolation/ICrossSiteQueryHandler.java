// Stand-in for the outside site-isolation library: runs a query that may span sites.
package com.tableau.siteisolation;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

public interface ICrossSiteQueryHandler
{
    <T> T makeCrossSiteQuery(String reason, Supplier<T> query);

    <T> T makeCrossSiteQueryThrowsException(String reason, Callable<T> query) throws Exception;
}
