package com.ralberen.laptopmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.GameTests;
import org.junit.jupiter.api.Test;

/** C4: the shipped game tests, discovered and run as NeoForge's game test server runs them. */
class GameTestsTest extends HostTest {
    @Test
    void everyShippedGameTestPasses() {
        var results = GameTests.runAll(null);
        assertEquals(87, results.size(), "87 @GameTest methods are registered");
        var failed = results.stream().filter(r -> !r.passed()).map(r -> r.name() + ": " + r.message()).toList();
        assertTrue(failed.isEmpty(), "failed: " + failed);
    }
}
