// Stand-in for the outside stored-object service: hands out access to the objects of one type.
package com.elverel.sos;

public interface IRegistry
{
    IAccess getAccess(String typeName);
}
