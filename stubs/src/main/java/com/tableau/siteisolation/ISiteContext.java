// Stand-in for the outside site-isolation library: the site of the current request.
package com.tableau.siteisolation;

import java.util.Optional;

public interface ISiteContext
{
    Optional<Integer> getSiteId();

    Optional<String> getSiteLuid();
}
