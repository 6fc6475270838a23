// Stand-in for the outside stored-object service: stores and reads byte objects by storage id.
package com.elverel.sos;

import java.util.Optional;

public interface IAccess
{
    String putBytes(byte[] data);

    byte[] getBytes(String storageId);

    String set(byte[] data, Optional<String> previousStorageId, boolean removePrevious);

    void delete(String storageId);
}
