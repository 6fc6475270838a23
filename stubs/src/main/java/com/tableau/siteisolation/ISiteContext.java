// Stand-in for the outside site-isolation library: the site of the current request.
package com.tableau.siteisolation;

public interface ISiteContext
{
}
