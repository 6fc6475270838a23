// Stand-in for the outside site-isolation library: gives the current site context, if any.
package com.tableau.siteisolation;

public interface ISiteContextProvider
{
}
