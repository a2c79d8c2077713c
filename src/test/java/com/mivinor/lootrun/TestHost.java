package com.mivinor.lootrun;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.function.Predicate;

import example.ExampleHost;

/**
 * The example host, booted once for the whole test run (the host's registries and the mod's state
 * are per process, as in the game). Alice (operator) plays at the local client; tests add their own
 * players with {@link ExampleHost#join}.
 */
final class TestHost {
    /**
     * Shared by every test class, since the registries and the mod's state live per process.
     */
    private static ExampleHost host;

    private TestHost() {
    }

    /**
     * synchronized, so test classes run in parallel still start only one host.
     */
    static synchronized ExampleHost get() {
        if (host == null) {
            try {
                // A fresh temp directory each run, so no world or config files carry over from
                // earlier runs.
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
            // Every printed line gets its own newline, the last one included.
            for (String out : get().run(line)) {
                printed.append(out).append('\n');
            }
        }
        return printed.toString();
    }

    /**
     * Writes a config file as its owner edits it. Its modification time moves on by a second or more, as the
     * host's and the mod's config watchers tell a change by the file's time.
     */
    static void edit(Path file, String text) throws IOException {
        // A missing file counts as time 0, so it gets the current clock plus a second.
        long before = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0L;
        Files.writeString(file, text);
        // The later of now and the old time is used, so quick edits stay apart. An edit that set
        // now+1000, then another 10 ms later, gets now+2000 rather than now+1010.
        Files.setLastModifiedTime(file, FileTime.fromMillis(Math.max(System.currentTimeMillis(), before) + 1000));
    }

    /**
     * Runs the lines again, a round every 20 ms, until what one round printed passes the check, for at most
     * 15 seconds: client screens, buttons and notices go by real time. Rounds that short keep the server's load
     * monitor at a normal pace. Returns the last round's output.
     */
    static String until(Predicate<String> done, String... lines) {
        // 15 seconds in nanoseconds. nanoTime is monotonic, so clock changes do not stretch the
        // limit.
        long deadline = System.nanoTime() + 15_000_000_000L;
        // One round always runs, even if the check would already pass.
        String printed = run(lines);
        while (!done.test(printed) && System.nanoTime() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                // The interrupt flag is set again, and the last round's output is returned as it
                // is.
                Thread.currentThread().interrupt();
                break;
            }
            printed = run(lines);
        }
        return printed;
    }
}
