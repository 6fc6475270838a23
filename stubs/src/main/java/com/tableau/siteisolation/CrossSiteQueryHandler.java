// Stand-in for the outside site-isolation library: no per-site database filter exists in this
// program, so a cross-site query simply runs.
package com.tableau.siteisolation;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CrossSiteQueryHandler implements ICrossSiteQueryHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CrossSiteQueryHandler.class);

    @Override
    public <T> T makeCrossSiteQuery(String reason, Supplier<T> query)
    {
        LOGGER.trace("Cross-site query: {}", reason);
        return query.get();
    }

    @Override
    public <T> T makeCrossSiteQueryThrowsException(String reason, Callable<T> query) throws Exception
    {
        LOGGER.trace("Cross-site query: {}", reason);
        return query.call();
    }
}
