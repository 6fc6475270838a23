// Stand-in for the outside feature-flag library: tells whether a named feature flag is on.
package com.tableau.featureflag;

public interface IFeatureFlagService
{
    boolean isEnabled(String flagName);
}
