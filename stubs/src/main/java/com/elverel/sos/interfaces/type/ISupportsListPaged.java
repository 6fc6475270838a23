// Stand-in for the outside stored-object service: a type whose stored objects can be listed page
// by page, keyed by an index.
package com.elverel.sos.interfaces.type;

import com.elverel.sos.interfaces.SosItemIdentifier;

import java.util.SortedMap;

public interface ISupportsListPaged
{
    SortedMap<Comparable, SosItemIdentifier> listPaged(Comparable startIndex, int pageSize);
}
