// Stand-in for the game server's API: written for this project's callers, not the real API.
package org.bukkit.standin;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in game server's start and console. It takes a server folder, creates the world
 * "world", loads and enables the plug-in jars in its plugins folder, then ticks 20 times a second
 * and runs the lines typed on standard input until "stop" or the end of the input.
 */
public class StandInServer {
    private final Server server;

    /** A console for the server. */
    public StandInServer(Server server) {
        this.server = server;
    }

    /** Starts the server in the folder given, or the current one. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : ".");
        Server server = new Server(folder, System.out);
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        server.enablePlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // the end of the input stops the server as "stop" does
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        StandInServer console = new StandInServer(server);
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (line.trim().equals("stop")) {
                    break;
                }
                console.run(line);
            }
            if (System.nanoTime() >= nextTick) {
                server.tick();
                nextTick += 50_000_000L;
            }
        }
        server.shutdown();
        System.exit(0);
    }

    private void out(String line) {
        server.print(line);
    }

    /** Runs one console line on the server thread; a bad line is reported, not thrown. */
    public void run(String line) {
        // Only leading blanks go: a tab line ending in a space completes an empty word.
        String trimmed = line.stripLeading();
        if (trimmed.isBlank() || trimmed.startsWith("#")) {
            return;
        }
        try {
            runLine(trimmed);
        } catch (RuntimeException e) {
            out("[console] Bad line '" + trimmed + "': " + e);
        }
    }

    private void runLine(String line) {
        if (line.startsWith("/")) {
            server.getPluginManager().dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] a = line.split(" +");
        if (a.length > 1 && a[1].startsWith("/")) {
            server.getPluginManager().dispatchCommand(player(a[0]), line.substring(line.indexOf('/') + 1));
            return;
        }
        switch (a[0]) {
            case "join" -> server.join(a[1], a.length > 2 && a[2].equals("op"));
            case "quit" -> server.quit(player(a[1]));
            case "tab" -> {
                String command = line.substring(line.indexOf('/') + 1);
                out("[tab] " + String.join(", ", server.getPluginManager().tabComplete(player(a[1]), command)));
            }
            case "tp" -> {
                Player p = player(a[1]);
                p.teleport(new Location(world(a, 5, p), d(a[2]), d(a[3]), d(a[4])));
            }
            case "give" -> player(a[1]).getInventory().addItem(new ItemStack(Material.valueOf(a[2]),
                    a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "hold" -> player(a[1]).getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
            case "break" -> breakBlock(player(a[1]), block(a, 2, player(a[1])));
            case "place" -> place(player(a[1]), block(a, 2, player(a[1])));
            case "use" -> use(player(a[1]), a.length > 2 ? block(a, 2, player(a[1])) : null);
            case "sign" -> sign(player(a[1]), block(a, 2, player(a[1])), line.split(" +", 6)[5]);
            case "entity" -> {
                Player p = player(a[1]);
                server.getPluginManager().callEvent(new PlayerInteractEntityEvent(p, named(p, rest(line, 2))));
            }
            case "hit" -> {
                Player p = player(a[1]);
                server.getPluginManager().callEvent(new EntityDamageByEntityEvent(p, named(p, rest(line, 2))));
            }
            case "click" -> {
                Player p = player(a[1]);
                server.getPluginManager().callEvent(new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(a[2])));
            }
            case "pickup" -> pickup(player(a[1]));
            case "spawn" -> {
                World w = world(a, 5, null);
                Class<? extends Entity> type = switch (EntityType.valueOf(a[1])) {
                    case VILLAGER -> Villager.class;
                    case ARMOR_STAND -> ArmorStand.class;
                    case PRIMED_TNT -> TNTPrimed.class;
                    default -> throw new IllegalArgumentException("cannot spawn " + a[1]);
                };
                w.spawn(new Location(w, d(a[2]), d(a[3]), d(a[4])), type, null, CreatureSpawnEvent.SpawnReason.NATURAL);
            }
            case "rain" -> {
                World w = world(a, 1, null);
                WeatherChangeEvent event = new WeatherChangeEvent(w, true);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    w.setStorm(true);
                }
                out("[rain] " + w.getName() + (w.hasStorm() ? " rains" : " stays dry"));
            }
            case "wait" -> server.advance(Long.parseLong(a[1]));
            case "look" -> look(player(a[1]));
            case "block" -> {
                Block b = block(a, 1, null);
                String text = b.getState() instanceof Sign s ? " " + Arrays.toString(s.getSide(org.bukkit.block.sign.Side.FRONT).getLines()) : "";
                out("[block] " + b.getX() + " " + b.getY() + " " + b.getZ() + " " + b.getType() + ChatColor.stripColor(text));
            }
            case "count" -> {
                World w = world(a, 8, null);
                Material type = Material.valueOf(a[1]);
                int count = 0;
                for (int x = Math.min(i(a[2]), i(a[5])); x <= Math.max(i(a[2]), i(a[5])); x++) {
                    for (int y = Math.min(i(a[3]), i(a[6])); y <= Math.max(i(a[3]), i(a[6])); y++) {
                        for (int z = Math.min(i(a[4]), i(a[7])); z <= Math.max(i(a[4]), i(a[7])); z++) {
                            count += w.getBlockAt(x, y, z).getType() == type ? 1 : 0;
                        }
                    }
                }
                out("[count] " + type + ": " + count);
            }
            case "entities" -> world(a, 1, null).getEntities()
                    .forEach(e -> out("[entities] " + ChatColor.stripColor(e.toString())));
            default -> out("[console] Unknown line: " + line);
        }
    }

    private void breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || block.getType() == Material.AIR) {
            return;
        }
        if (event.isDropItems()) {
            // The drop is one item of the broken block's own material, whatever the event's player
            // holds. The real server instead drops what the block's loot gives for the tool used,
            // so stone yields cobblestone and glass yields nothing.
            block.getWorld().dropItem(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(block.getType()));
        }
        block.setType(Material.AIR);
    }

    private void place(Player player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Only a held item whose material is a block is placed, and no other check is made. The
        // real server also refuses placement when the spot is occupied or out of reach.
        if (!hand.getType().isBlock() || hand.getType() == Material.AIR) {
            out("[console] " + player.getName() + " holds no block");
            return;
        }
        Material before = block.getType();
        ItemStack placed = hand.clone();
        placed.setAmount(1);
        block.setType(hand.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(block, player, placed);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setType(before);
            return;
        }
        hand.setAmount(hand.getAmount() - 1);
        player.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
    }

    private void use(Player player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        server.getPluginManager().callEvent(new PlayerInteractEvent(player,
                block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                hand.getType() == Material.AIR ? null : hand, block));
    }

    private void sign(Player player, Block block, String text) {
        String[] lines = Arrays.copyOf((text + "|||").split("\\|", -1), 4);
        block.setType(Material.OAK_SIGN);
        SignChangeEvent event = new SignChangeEvent(block, player, lines);
        server.getPluginManager().callEvent(event);
        Sign sign = (Sign) block.getState();
        for (int i = 0; i < 4; i++) {
            sign.setLine(i, event.isCancelled() ? "" : event.getLine(i));
        }
        sign.update();
    }

    /**
     * Items are picked up only when a console "pickup" line runs, and then every item within 3
     * blocks at once. On the real server a player picks an item up by touching it during the
     * game's ticks, with no command.
     */
    private void pickup(Player player) {
        for (Entity entity : player.getWorld().getEntities()) {
            if (entity instanceof Item item && entity.getLocation().distance(player.getLocation()) <= 3) {
                EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled() && item.isValid()) {
                    player.getInventory().addItem(item.getItemStack());
                    item.remove();
                }
            }
        }
    }

    private void look(Player p) {
        Location l = p.getLocation();
        out("[look] " + p.getName() + " in " + p.getWorld().getName() + " at " + fmt(l.getX()) + " " + fmt(l.getY())
                + " " + fmt(l.getZ()) + ", " + p.getGameMode() + ", health " + fmt(p.getHealth()) + ", walk speed "
                + p.getWalkSpeed() + (p.getAllowFlight() ? ", may fly" : "") + (p.isFlying() ? ", flying" : ""));
        p.getActivePotionEffects().forEach(e -> out("[look] effect " + e.getType().getName() + " " + (e.getAmplifier() + 1)));
        Objective sidebar = p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            out("[look] sidebar: " + ChatColor.stripColor(sidebar.getDisplayName()));
            sidebar.getSortedEntries().forEach(e -> out("[look]   " + ChatColor.stripColor(e)));
        }
        InventoryView view = p.getOpenInventory();
        if (view.getTopInventory() != p.getInventory()) {
            out("[look] open: " + ChatColor.stripColor(view.getTitle()));
            slots(view.getTopInventory(), "view");
        }
        slots(p.getInventory(), "slot");
        ItemStack[] armor = p.getInventory().getArmorContents();
        for (int i = 0; i < 4; i++) {
            if (armor[i] != null) {
                out("[look] armor " + i + ": " + ChatColor.stripColor(armor[i].toString()));
            }
        }
    }

    private void slots(Inventory inventory, String kind) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && !item.getType().name().endsWith("_GLASS_PANE")) {
                out("[look] " + kind + " " + i + ": " + ChatColor.stripColor(item.toString()));
            }
        }
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private Entity named(Player player, String text) {
        return player.getWorld().getEntities().stream()
                .filter(e -> e.getCustomName() != null && ChatColor.stripColor(e.getCustomName()).contains(text))
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(player.getLocation())))
                .orElseThrow(() -> new IllegalArgumentException("no entity named " + text));
    }

    private World world(String[] a, int index, Player player) {
        if (a.length > index) {
            World world = server.getWorld(a[index]);
            if (world == null) {
                throw new IllegalArgumentException("no world " + a[index]);
            }
            return world;
        }
        return player != null ? player.getWorld() : server.getWorlds().get(0);
    }

    private Block block(String[] a, int index, Player player) {
        World w = player != null ? player.getWorld() : world(a, index + 3, null);
        return w.getBlockAt(i(a[index]), i(a[index + 1]), i(a[index + 2]));
    }

    private static String rest(String line, int words) {
        return line.split(" +", words + 1)[words];
    }

    private static String fmt(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.format("%.2f", value);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }
}
