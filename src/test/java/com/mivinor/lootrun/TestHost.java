package com.mivinor.lootrun;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import example.ExampleHost;

/**
 * The example host, booted once for the whole test run (the host's registries and the mod's state
 * are per process, as in the game). Alice (operator) plays at the local client; tests add their own
 * players with {@link ExampleHost#join}.
 */
final class TestHost {
    private static ExampleHost host;

    private TestHost() {
    }

    static synchronized ExampleHost get() {
        if (host == null) {
            try {
                host = ExampleHost.start(Files.createTempDirectory("lootrun-host"), List.of("Alice:op"));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return host;
    }

    /** Runs the lines in order and returns everything they printed, one string. */
    static String run(String... lines) {
        StringBuilder printed = new StringBuilder();
        for (String line : lines) {
            for (String out : get().run(line)) {
                printed.append(out).append('\n');
            }
        }
        return printed.toString();
    }
}
