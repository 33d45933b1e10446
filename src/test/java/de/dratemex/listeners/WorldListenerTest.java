/*
 * Checks the cookie world's environment rules. A villager spawned there becomes a named shop,
 * while one in the default world stays plain. Rain is kept off only there, and shop entities can
 * be neither damaged nor targeted.
 */
package de.dratemex.listeners;

import de.dratemex.PluginTest;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldListenerTest extends PluginTest {

    /**
     * Fires the event through the server's plugin manager so the listeners run, then reports
     * whether any of them cancelled it.
     */
    private boolean cancelled(Event event) {
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Test
    void theCookieWorldHasNoNaturalSpawnsNoRainAndSafeVillagers() {
        String out = run("/ca createworld 2", "join Bob", "spawn VILLAGER 5 64 5 cookie_world",
                "spawn VILLAGER 5 64 5", "entities cookie_world", "entities", "rain cookie_world", "rain");
        assertTrue(out.contains("[entities] VILLAGER '🍪 Cookie Shop'"), out);
        // The plain villager line appears once, for the default world, because the cookie world's
        // villager became a shop.
        assertEquals(1, out.split("\\[entities] VILLAGER at 5 64 5").length - 1, out);
        assertTrue(out.contains("[rain] cookie_world stays dry\n[rain] world rains"), out);

        Entity shop = player("Bob").getWorld().getEntities().stream()
                .filter(e -> "⚙ Machines".equals(org.bukkit.ChatColor.stripColor(e.getCustomName())))
                .findFirst().orElseThrow();
        Entity plain = server.getWorld("world").getEntities().get(0);
        assertTrue(cancelled(new EntityDamageByEntityEvent(player("Bob"), shop)));
        assertTrue(cancelled(new EntityTargetEvent(shop, player("Bob"))));
        // Hitting the plain villager in the default world is left uncancelled.
        assertFalse(cancelled(new EntityDamageByEntityEvent(player("Bob"), plain)));
    }
}
