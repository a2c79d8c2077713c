/*
 * Reads and writes Gson JSON files so that a bad file is kept on disk instead of being silently
 * lost or half-overwritten. The two read methods return the parsed value or null. A file that
 * parses to null or throws is moved by quarantineCorruptFile to a ".corrupt-" sibling named by
 * uniqueBackupPath, which clears the path for the next save. writeAtomically serializes into a
 * ".tmp" sibling and then moves it over the target. Failures are logged under the caller's label
 * and never thrown to the caller.
 */
package com.mivinor.lootrun;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;

final class JsonFileStorage
{
    private JsonFileStorage()
    {
    }

    /**
     * Returns null for a null path, a missing path or a non-regular file without touching
     * anything; only an existing file that fails to yield a value is moved aside.
     */
    static <T> T readPreservingCorruptFile(Gson gson, Path path, Class<T> type, Logger logger, String label)
    {
        if (path == null || !Files.isRegularFile(path))
        {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8))
        {
            T value = gson.fromJson(reader, type);
            // Gson returns null rather than throwing when the reader holds no JSON value, so an
            // empty file reaches the quarantine below with no exception attached.
            if (value != null)
            {
                return value;
            }

            quarantineCorruptFile(path, logger, label, null);
            return null;
        }
        catch (Exception exception)
        {
            // The broad catch sends both I/O errors and JSON syntax errors down the same
            // quarantine path.
            quarantineCorruptFile(path, logger, label, exception);
            return null;
        }
    }

    /**
     * Follows the same flow as readPreservingCorruptFile but yields an untyped JsonElement tree
     * instead of binding to a class.
     */
    static JsonElement readJsonElementPreservingCorruptFile(Gson gson, Path path, Logger logger, String label)
    {
        if (path == null || !Files.isRegularFile(path))
        {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8))
        {
            JsonElement value = gson.fromJson(reader, JsonElement.class);
            if (value != null)
            {
                return value;
            }

            quarantineCorruptFile(path, logger, label, null);
            return null;
        }
        catch (Exception exception)
        {
            quarantineCorruptFile(path, logger, label, exception);
            return null;
        }
    }

    /**
     * A null path is skipped silently, and save errors are only logged, so the caller gets no
     * signal that the write failed.
     */
    static void writeAtomically(Gson gson, Path path, Object data, Logger logger, String label)
    {
        if (path == null)
        {
            return;
        }

        // For example, "players.json" is written first as "players.json.tmp" in the same
        // directory, so the final move stays within one directory.
        Path tempPath = path.resolveSibling(path.getFileName() + ".tmp");
        try
        {
            Files.createDirectories(path.getParent());
            // Closing the writer before the move ensures every serialized byte is in the temp file
            // when it replaces the target.
            try (Writer writer = Files.newBufferedWriter(tempPath, StandardCharsets.UTF_8))
            {
                gson.toJson(data, writer);
            }
            try
            {
                // Where the file system rejects ATOMIC_MOVE, the fallback is a plain replacing
                // move.
                Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException ignored)
            {
                Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (Exception exception)
        {
            logger.error("Failed to save {} to {}", label, path, exception);
            try
            {
                // Removes a partial temp file after a failure; an error during this cleanup is
                // ignored so it cannot mask the logged save error.
                Files.deleteIfExists(tempPath);
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * A null exception means the file parsed to null, and it selects the "empty or invalid"
     * messages; otherwise the read failure is attached to the log.
     */
    private static void quarantineCorruptFile(Path path, Logger logger, String label, Exception exception)
    {
        Path backupPath = uniqueBackupPath(path);
        try
        {
            Files.createDirectories(backupPath.getParent());
            Files.move(path, backupPath, StandardCopyOption.REPLACE_EXISTING);
            if (exception == null)
            {
                logger.error("Detected empty or invalid {} at {}. Moved it to {}", label, path, backupPath);
            }
            else
            {
                logger.error("Failed to read {} from {}. Moved the corrupt file to {}", label, path, backupPath, exception);
            }
        }
        catch (Exception backupException)
        {
            if (exception == null)
            {
                logger.error("Detected empty or invalid {} at {} and could not preserve it", label, path, backupException);
            }
            else
            {
                // Two log calls are used because SLF4J treats only the final argument as the
                // throwable, so the read failure and the move failure each keep their own stack
                // trace.
                logger.error("Failed to read {} from {} and could not preserve the corrupt file", label, path, exception);
                logger.error("Backup move failure for {}", path, backupException);
            }
        }
    }

    private static Path uniqueBackupPath(Path path)
    {
        String fileName = path.getFileName().toString();
        long timestamp = System.currentTimeMillis();
        // For example, "data.json" becomes "data.json.corrupt-<millis>", then
        // "data.json.corrupt-<millis>-1", "-2" and so on while earlier names exist.
        Path candidate = path.resolveSibling(fileName + ".corrupt-" + timestamp);
        int suffix = 1;
        while (Files.exists(candidate))
        {
            candidate = path.resolveSibling(fileName + ".corrupt-" + timestamp + "-" + suffix++);
        }
        return candidate;
    }
}
