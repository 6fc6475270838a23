// Stand-in for the outside stored-object service: stores and reads byte objects by storage id.
package com.elverel.sos;

public interface IAccess
{
    String putBytes(byte[] data);

    byte[] getBytes(String storageId);

    void delete(String storageId);
}
