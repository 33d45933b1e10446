/*
 * Checks the block place and break rules of the cookie world through scripted actions and block
 * reads, separately for a running round and for the phase before one. The round helper creates a
 * two-team world, joins Alice as op and Bob, and waits 640 ticks so the countdown finishes. The
 * tests then place, break and prime blocks at fixed coordinates and read the resulting materials
 * back. They cover team wool, TNT, blocks that need bypass, build mode outside a round, frame
 * blocks that always stay, and the enemy cookie tower.
 */
package de.dratemex.listeners;

import de.dratemex.PluginTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlockListenerTest extends PluginTest {

    /**
     * Appended to block and entities commands so that they read the cookie world instead of the
     * default world.
     */
    private static final String W = " cookie_world";

    /** A cookie world with two teams and a running round: Alice (op) is red, Bob blue. */
    private void round() {
        run("/ca createworld 2", "join Alice op", "join Bob", "Alice /cookie play", "Bob /cookie play", "wait 640");
    }

    @Test
    void woolComesAndGoesAndTntIsPrimedInARound() {
        round();
        // hold 3 selects the given wool and hold 4 the TNT, which is placed at 1 64 61, next to
        // the wool at 1 64 60, so the blast can be checked.
        String out = run("give Bob RED_WOOL 2", "give Bob TNT", "hold Bob 3", "place Bob 1 64 58", "block 1 64 58" + W,
                "break Bob 1 64 58", "block 1 64 58" + W, "place Bob 1 64 60", "hold Bob 4",
                "place Bob 1 64 61", "block 1 64 61" + W, "look Bob", "entities" + W, "wait 80",
                "block 1 64 60" + W, "block 1 63 61" + W);
        assertTrue(out.contains("[block] 1 64 58 RED_WOOL\n[block] 1 64 58 AIR"), out);
        // Broken wool drops nothing, and placing the TNT takes it out of slot 4.
        assertFalse(out.contains("DROPPED_ITEM") || out.contains("slot 4: TNT"), out);
        assertTrue(out.contains("[block] 1 64 61 AIR") && out.contains("PRIMED_TNT at 1 64 61"), out);
        // the explosion takes the wool and keeps the floor
        assertTrue(out.contains("[block] 1 64 60 AIR\n[block] 1 63 61 SMOOTH_STONE"), out);
    }

    @Test
    void inARoundOtherBlocksNeedBypass() {
        round();
        // Bob has no bypass, so his stone is removed. Alice, the op, keeps her gold block, Bob
        // cannot break it, and she may break the world block at 1 62 -59.
        String out = run("give Bob STONE", "hold Bob 3", "place Bob 1 64 58", "block 1 64 58" + W,
                "give Alice GOLD_BLOCK", "hold Alice 3", "place Alice 1 64 -58", "tp Bob 1 64 -57",
                "break Bob 1 64 -58", "block 1 64 -58" + W, "break Alice 1 62 -59", "block 1 62 -59" + W);
        assertTrue(out.contains("[block] 1 64 58 AIR") && out.contains("[block] 1 64 -58 GOLD_BLOCK"), out);
        assertTrue(out.contains("[block] 1 62 -59 AIR"), out);
    }

    @Test
    void outsideARoundOnlyBuildModeOrBypassBreaksAndFramesStay() {
        run("/ca createworld 2", "join Alice op", "join Bob");
        // Bob has no rights, so his stone is removed and the glass at 0 63 0 stays. Alice's bypass
        // breaks the block at 1 62 61 but not her terracotta, which reports that the game is not
        // running until buildmode is on. The red stained glass frame stays even then.
        String out = run("give Bob STONE", "hold Bob 0", "place Bob 2 64 1", "break Bob 0 63 0", "block 2 64 1" + W,
                "block 0 63 0" + W, "give Alice BROWN_GLAZED_TERRACOTTA", "hold Alice 0", "place Alice 1 64 1",
                "break Alice 1 64 1", "block 1 64 1" + W, "break Alice 1 62 61", "block 1 62 61" + W,
                "Alice /ca buildmode", "break Alice 1 64 1",
                "break Alice 0 63 0", "break Alice 3 64 -52", "block 1 64 1" + W, "block 0 63 0" + W,
                "block 3 64 -52" + W);
        assertTrue(out.contains("[block] 2 64 1 AIR\n[block] 0 63 0 GLASS"), out);
        assertTrue(out.contains("[Alice] Cookie » The game is not running!"), out);
        assertTrue(out.contains("[block] 1 64 1 BROWN_GLAZED_TERRACOTTA\n[block] 1 62 61 AIR"), out);
        assertTrue(out.contains("[block] 1 64 1 AIR\n[block] 0 63 0 AIR\n[block] 3 64 -52 RED_STAINED_GLASS"), out);
    }

    @Test
    void anEnemyTowerBlockLowersTheTowerOnceAndOwnOnesStay() {
        round();
        // The blue deposit and five build-speed upgrades, followed by the 1400-tick wait, let the
        // blue tower grow far enough to include the gold block at -2 65 53.
        plugin.getCookieTowerManager().depositCookies("blue", 520);
        for (int i = 0; i < 5; i++) {
            plugin.getCookieTowerManager().upgradeBuildSpeed("blue");
        }
        run("wait 1400");
        String out = run("break Bob -2 65 53", "block -2 65 53" + W, "break Alice -2 65 53", "block -2 65 53" + W);
        // The exact transcript fixes the order: Bob's own block is refused and kept, then Alice's
        // break warns Bob with the new progress, rewards Alice and removes the block.
        assertEquals("[Bob] Cookie » You cannot destroy your own tower!\n[block] -2 65 53 GOLD_BLOCK\n"
                + "[Bob] Cookie » ⚠ Your tower was attacked! (10%)\n[Alice] Cookie » +1 Tower block destroyed!\n"
                + "[block] -2 65 53 AIR\n", out);
        assertEquals(10, plugin.getTeamManager().getTeam("blue").getCookieTowerProgress());
        // a player without a team neither breaks nor lowers it
        out = run("join Carol", "tp Carol -2 66 50" + W, "break Carol -1 65 53", "block -1 65 53" + W);
        assertTrue(out.contains("[block] -1 65 53 GOLD_BLOCK") && !out.contains("attacked"), out);
        assertEquals(10, plugin.getTeamManager().getTeam("blue").getCookieTowerProgress());
        // TNT placed by the tower removes the block at -2 64 57 but leaves the blue glass at -3 65
        // 58.
        out = run("give Alice TNT", "hold Alice 3", "place Alice -2 65 57", "wait 80", "block -2 64 57" + W,
                "block -3 65 58" + W);
        assertTrue(out.contains("[block] -2 64 57 AIR\n[block] -3 65 58 BLUE_STAINED_GLASS"), out);
    }
}
