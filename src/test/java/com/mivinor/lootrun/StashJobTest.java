package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StashJobTest {
    @Test
    void stashOpensOnlyInTheHideout() {
        String away = TestHost.run("Alice /lootrun stash");
        String home = TestHost.run("Alice /lootrun hideout", "tick 40", "Alice /lootrun stash", "screen");
        assertTrue(away.contains("only be opened in the hideout"), away);
        assertTrue(home.contains("[screen StashScreen]"), home);
    }
}
