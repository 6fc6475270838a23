// Stand-in for the outside stored-object service: each object is a file named by a random storage
// id under <sos.dir>/<type> (setting sos.dir, default <java.io.tmpdir>/sos).
package com.elverel.sos;

import com.tableau.core.config.IAppConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class FileRegistry implements IRegistry
{
    private final Path m_root;

    public FileRegistry(IAppConfig app)
    {
        String dir = app.getString("sos.dir");
        m_root = dir == null || dir.isBlank() ? Paths.get(System.getProperty("java.io.tmpdir"), "sos") : Paths.get(dir);
    }

    @Override
    public IAccess getAccess(String typeName)
    {
        return new FileAccess(m_root.resolve(typeName));
    }

    private static final class FileAccess implements IAccess
    {
        private final Path m_dir;

        FileAccess(Path dir)
        {
            m_dir = dir;
        }

        private Path file(String storageId)
        {
            return m_dir.resolve(storageId);
        }

        @Override
        public String putBytes(byte[] data)
        {
            String storageId = UUID.randomUUID().toString();
            try
            {
                Files.createDirectories(m_dir);
                Files.write(file(storageId), data);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            return storageId;
        }

        @Override
        public byte[] getBytes(String storageId)
        {
            try
            {
                return Files.readAllBytes(file(storageId));
            }
            catch (NoSuchFileException e)
            {
                return null;
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void delete(String storageId)
        {
            try
            {
                Files.deleteIfExists(file(storageId));
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
    }
}
