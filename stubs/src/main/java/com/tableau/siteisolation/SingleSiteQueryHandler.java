// Stand-in for the outside site-isolation library: no per-site database filter exists in this
// program, so a single-site query simply runs.
package com.tableau.siteisolation;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SingleSiteQueryHandler implements ISingleSiteQueryHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SingleSiteQueryHandler.class);

    @Override
    public <T> T makeSingleSiteQuery(int siteId, Supplier<T> query)
    {
        LOGGER.trace("Query on site {}", siteId);
        return query.get();
    }

    @Override
    public void makeSingleSiteQuery(int siteId, Runnable query)
    {
        LOGGER.trace("Query on site {}", siteId);
        query.run();
    }

    @Override
    public <T> T makeSingleSiteQueryThrowsException(int siteId, Callable<T> query) throws Exception
    {
        LOGGER.trace("Query on site {}", siteId);
        return query.call();
    }
}
