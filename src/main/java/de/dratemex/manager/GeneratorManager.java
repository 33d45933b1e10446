/*
 * Keeps one cookie generator per team id and, while a repeating scheduler task runs, adds each
 * generator's per-cycle output to its team's cookie store every 40 ticks. createGenerator
 * registers the generator, turns its block into a beacon and builds the hologram text from the
 * generator's level and output. startProduction must be called after generators exist for any
 * cookies to be credited. Upgrades are paid from team cookies and refresh the hologram.
 * removeAllGenerators clears blocks, holograms and the map, while resetGenerators keeps them and
 * only sets each level back to 1.
 */
package de.dratemex.manager;

import de.dratemex.DrateMex;
import de.dratemex.data.CookieGenerator;
import de.dratemex.data.Team;
import de.dratemex.utils.MessageUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages cookie generators for each team.
 * Generators produce cookies over time based on their level.
 */
public class GeneratorManager {
    
    private final DrateMex plugin;
    /**
     * Keyed by team id, so a team has at most one entry and a later createGenerator for the same
     * team replaces the stored generator.
     */
    private final Map<String, CookieGenerator> generators;
    /**
     * Null while no production runs; startProduction replaces it and stopProduction sets it back
     * to null.
     */
    private BukkitTask productionTask;
    
    public GeneratorManager(DrateMex plugin) {
        this.plugin = plugin;
        this.generators = new HashMap<>();
    }
    
    /**
     * Create a generator for a team at the given location.
     */
    public void createGenerator(Team team, Location location) {
        CookieGenerator generator = new CookieGenerator(team.getId(), location);
        generators.put(team.getId(), generator);
        
        // Place generator block
        location.getBlock().setType(Material.BEACON);
        
        // Create hologram
        updateGeneratorHologram(team.getId());
    }
    
    /**
     * Update generator hologram text.
     */
    public void updateGeneratorHologram(String teamId) {
        CookieGenerator generator = generators.get(teamId);
        Team team = plugin.getTeamManager().getTeam(teamId);
        
        // If either lookup fails nothing is shown, so an unknown team id makes this call do
        // nothing.
        if (generator != null && team != null) {
            // The team chat colour is put in front before colorize, so the header takes the team
            // colour. The "/2s" label matches the 40-tick production period.
            String text = MessageUtil.colorize(
                team.getChatColor() + "Cookie Generator\n" +
                "&7Level: &e" + generator.getLevel() + "\n" +
                "&7Produktion: &6" + generator.getCookiesPerTick() + "/2s"
            );
            generator.createHologram(text);
        }
    }
    
    /**
     * Start the cookie production task.
     * Runs every 2 seconds.
     */
    public void startProduction() {
        if (productionTask != null) {
            // Cancelling the earlier task first keeps a single timer running; two timers would
            // each credit cookies and double production.
            productionTask.cancel();
        }
        
        // Run every 40 ticks (2 seconds)
        productionTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The timer starts after a 40-tick delay, so the first cookies arrive two seconds
            // after startProduction, then every two seconds.
            for (Map.Entry<String, CookieGenerator> entry : generators.entrySet()) {
                CookieGenerator generator = entry.getValue();
                Team team = plugin.getTeamManager().getTeam(entry.getKey());
                
                // A team with no members is skipped for that cycle and gains nothing, and its
                // generator shows no particles.
                if (team == null || team.getMemberCount() == 0) {
                    continue;
                }
                
                // Produce cookies (add to team cookies)
                int cookies = generator.getCookiesPerTick();
                team.addCookies(cookies);
                
                // Spawn particles
                generator.spawnParticles();
                
                // Notify team members nearby
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // The world check comes before distance because Location.distance throws when
                    // the two locations are in different worlds. Only members within 20 blocks see
                    // the action bar; the cookies are credited either way.
                    if (team.isMember(player.getUniqueId()) && 
                        player.getWorld().equals(generator.getLocation().getWorld()) &&
                        player.getLocation().distance(generator.getLocation()) < 20) {
                        MessageUtil.sendActionBar(player, "&6+" + cookies + " Cookies &7(Generator)");
                    }
                }
            }
        }, 40L, 40L);
    }
    
    /**
     * Stop production task.
     */
    public void stopProduction() {
        if (productionTask != null) {
            productionTask.cancel();
            productionTask = null;
        }
    }
    
    /**
     * Upgrade a team's generator.
     */
    public boolean upgradeGenerator(Player player) {
        Team team = plugin.getTeamManager().getPlayerTeam(player);
        if (team == null) {
            MessageUtil.send(player, "&cDu bist in keinem Team!");
            return false;
        }
        
        CookieGenerator generator = generators.get(team.getId());
        if (generator == null) {
            MessageUtil.send(player, "&cKein Generator gefunden!");
            return false;
        }
        
        // The cost is read before upgrade(), so it is the price of reaching the next level.
        long cost = generator.getUpgradeCost();
        
        // Check if team has enough cookies in team storage
        if (team.getTeamCookies() < cost) {
            MessageUtil.send(player, "&cNot enough team cookies! &7(Required: " + cost + ")");
            return false;
        }
        
        // Deduct cost from team cookies
        team.removeCookies(cost);
        
        // Upgrade generator
        generator.upgrade();
        // Refreshed after upgrade() so the hologram shows the new level and output.
        updateGeneratorHologram(team.getId());
        
        // Notify team
        for (UUID memberId : team.getMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) {
                MessageUtil.send(member,
                    "&aGenerator auf Level &e" + generator.getLevel() + " &aupgegradet!");
                // Particles are spawned once per online member, in that member's world at the
                // generator's coordinates.
                member.getWorld().spawnParticle(Particle.VILLAGER_HAPPY,
                    generator.getLocation().clone().add(0.5, 1, 0.5), 30, 0.5, 0.5, 0.5);
            }
        }
        
        return true;
    }
    
    /**
     * Get a team's generator.
     */
    public CookieGenerator getGenerator(String teamId) {
        return generators.get(teamId);
    }
    
    /**
     * Remove all generators.
     */
    public void removeAllGenerators() {
        for (CookieGenerator generator : generators.values()) {
            generator.removeHologram();
            if (generator.getLocation() != null) {
                generator.getLocation().getBlock().setType(Material.AIR);
            }
        }
        generators.clear();
    }
    
    /**
     * Reset all generators to level 1.
     */
    public void resetGenerators() {
        for (CookieGenerator generator : generators.values()) {
            // Only levels change; team cookies, blocks and the map stay as they are, and each
            // hologram is rebuilt to show level 1.
            generator.setLevel(1);
            updateGeneratorHologram(generator.getTeamId());
        }
    }
}
