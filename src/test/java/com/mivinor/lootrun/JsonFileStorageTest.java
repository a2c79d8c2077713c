/*
 * Checks JsonFileStorage's two paths inside a JUnit temporary directory: an atomic write followed
 * by a read, and a read of a damaged file. The write goes into a nested folder that does not exist
 * yet, and it must leave no .tmp sibling behind. A damaged file must read as null and be moved
 * aside rather than deleted.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;

class JsonFileStorageTest {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonFileStorageTest.class);
    private final Gson gson = new Gson();

    @Test
    void writtenFileReadsBack(@TempDir Path dir) {
        Path file = dir.resolve("nested").resolve("data.json");
        JsonFileStorage.writeAtomically(gson, file, Map.of("coins", 12), LOGGER, "test data");
        Map<?, ?> read = JsonFileStorage.readPreservingCorruptFile(gson, file, Map.class, LOGGER, "test data");
        // Gson reads untyped JSON numbers into a Map as Double, so the 12 written comes back as
        // 12.0.
        assertEquals(12.0, read.get("coins"));
        assertTrue(Files.notExists(file.resolveSibling("data.json.tmp")));
    }

    @Test
    void corruptFileIsMovedAsideAndReadsAsNull(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("data.json");
        Files.writeString(file, "{not json");
        assertNull(JsonFileStorage.readPreservingCorruptFile(gson, file, Map.class, LOGGER, "test data"));
        // The original path is gone, yet the directory still holds exactly one file: the copy set
        // aside.
        assertTrue(Files.notExists(file));
        try (Stream<Path> left = Files.list(dir)) {
            assertEquals(1, left.count());
        }
    }
}
