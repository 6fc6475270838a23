// Stand-in for the outside search library: a searchable content item (only passed around).
package com.tableau.voltron.types;

public interface ISearchableContent
{
}
