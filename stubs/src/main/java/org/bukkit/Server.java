/*
 * Stand-in for the Paper server, written for SMPNetheriteLimiter: not Paper itself. It is the host: it loads the
 * plugins of plugins/ from their plugin.yml, calls onLoad and onEnable, ticks 20 times a second and takes console
 * lines on standard input until "stop" or the end of input. What reaches a sender is printed as plain text.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File folder;
    private final PrintStream out;
    private final World world;
    private final List<World> worlds;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, BasicCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("console", message);
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.world = new World("world", new File(folder, "world"), World.Environment.NORMAL);
        this.worlds = List.of(world, new World("world_nether", new File(folder, "world_nether"), World.Environment.NETHER),
                new World("world_the_end", new File(folder, "world_the_end"), World.Environment.THE_END));
        Bukkit.setServer(this);
    }

    /** Starts the server in the folder given (run/ by default) with the plugin jars of its plugins/ folder. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run");
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        Server server = new Server(folder, System.out);
        server.start(jars == null ? List.of() : Arrays.asList(jars));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.log(Level.WARNING, "Console closed: " + e.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // Sleeps a full 50 ms before each round, so the time spent running console lines and
            // tasks adds to the gap and ticks come slower than 20 a second, where the server
            // sleeps only what is left of each tick.
            Thread.sleep(50);
            for (String line; (line = lines.poll()) != null; ) {
                if (line.strip().equals("stop")) {
                    server.log(Level.INFO, "Stopping the server");
                    // Returns without calling onDisable on any plugin; Paper disables each plugin
                    // when it stops.
                    return;
                }
                try {
                    server.console(line);
                } catch (RuntimeException e) {
                    server.log(Level.WARNING, "Could not run '" + line.strip() + "': " + e);
                }
            }
            try {
                server.tick();
            } catch (RuntimeException e) {
                server.log(Level.WARNING, "A task failed: " + e);
            }
        }
    }

    /** Loads each plugin (a jar, or a classes folder), then calls onLoad on each and onEnable on each. */
    public void start(List<File> sources) throws Exception {
        List<JavaPlugin> plugins = new ArrayList<>();
        // Plugins load and enable in the order the sources are given, which for the jars of main
        // is the unspecified listFiles order; Paper orders plugins by their depend and softdepend
        // entries.
        for (File source : sources) {
            plugins.add(JavaPlugin.load(source, new File(folder, "plugins")));
        }
        plugins.forEach(JavaPlugin::onLoad);
        plugins.forEach(JavaPlugin::onEnable);
        log(Level.INFO, "Done: " + plugins.size() + " plugin(s) enabled");
    }

    public void tick() {
        scheduler.tick();
    }

    /**
     * Runs one console line: a command as the console, or join NAME, op NAME, as NAME COMMAND, tp NAME X Y Z,
     * smith NAME DIAMOND_X. A line that ends in a TAB prints what the command suggests for the text before it.
     */
    public void console(String line) {
        boolean tab = line.endsWith("\t");
        String text = tab ? line.substring(0, line.length() - 1).stripLeading() : line.strip();
        if (text.isEmpty()) {
            return;
        }
        String[] words = text.split(" ", 3);
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "op" -> {
                player(words[1]).setOp(true);
                log(Level.INFO, "Made " + words[1] + " a server operator");
            }
            case "as" -> runCommand(player(words[1]), words[2], tab);
            case "tp" -> {
                String[] xyz = words[2].split(" ");
                player(words[1]).teleport(new Location(world,
                        Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2])));
                log(Level.INFO, "Teleported " + words[1] + " to " + words[2]);
            }
            case "smith" -> smith(player(words[1]), Material.valueOf(words[2].toUpperCase()));
            default -> runCommand(console, text, tab);
        }
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player was found: " + name);
        }
        return player;
    }

    private void join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        File file = new File(world.getWorldFolder(), "playerdata/" + uuid + ".dat");
        CompoundBinaryTag data = file.exists() ? readPlayerData(file) : CompoundBinaryTag.empty();
        // A joining player always starts at 0, 64, 0 in the overworld whatever the playerdata
        // holds, where the game restores the saved position.
        players.put(name, new Player(uuid, name, new Location(world, 0, 64, 0),
                Inventory.fromNbt(data.getList("Inventory"), 41), Inventory.fromNbt(data.getList("EnderItems"), 27)));
        log(Level.INFO, name + " joined the game");
    }

    private static CompoundBinaryTag readPlayerData(File file) {
        try {
            return BinaryTagIO.unlimitedReader().read(file.toPath(), BinaryTagIO.Compression.GZIP);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void runCommand(CommandSender sender, String text, boolean tab) {
        String[] parts = text.split(" ", 2);
        BasicCommand command = commands.get(parts[0].replaceFirst("^/", "").toLowerCase());
        if (command == null) {
            log(Level.INFO, "Unknown command: " + parts[0]);
            return;
        }
        CommandSourceStack stack = () -> sender;
        if (!tab) {
            // Runs the command without asking canUse; Paper only lets a sender that passes canUse
            // run a BasicCommand.
            command.execute(stack, parts.length < 2 || parts[1].isBlank() ? new String[0] : parts[1].strip().split(" +"));
        } else if (command.canUse(sender)) {
            String[] args = parts.length < 2 ? new String[0] : parts[1].split(" ", -1);
            String name = sender instanceof Player player ? player.getName() : "console";
            print(name + " tab", Component.text(String.join(" ", command.suggest(stack, args))));
        }
    }

    /** The player puts a template, DIAMOND_X and an ingot on a smithing table, then takes the result. */
    private void smith(Player player, Material equipment) {
        SmithingInventory table = new SmithingInventory();
        table.setItem(0, new ItemStack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, 1));
        table.setItem(1, new ItemStack(equipment, 1));
        table.setItem(2, new ItemStack(Material.NETHERITE_INGOT, 1));
        table.setItem(3, new ItemStack(Material.valueOf(equipment.name().replace("DIAMOND_", "NETHERITE_")), 1));
        pluginManager.callEvent(new PrepareSmithingEvent(new InventoryView(player), table));
        ItemStack result = table.getItem(3);
        String prefix = "Smithing table of " + player.getName() + ": ";
        if (result == null) {
            log(Level.INFO, prefix + "result removed");
            return;
        }
        InventoryClickEvent click = new InventoryClickEvent(table, player, 3, InventoryAction.PICKUP_ALL);
        pluginManager.callEvent(click);
        if (click.isCancelled()) {
            log(Level.INFO, prefix + "taking cancelled");
        } else {
            player.getInventory().addItem(result);
            log(Level.INFO, prefix + player.getName() + " got " + result.getType());
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        // Returns a snapshot taken at the call; Bukkit returns an unmodifiable view of the live
        // player list.
        return List.copyOf(players.values());
    }

    /** The players of the world's playerdata folder, named by the bukkit.lastKnownName of their file. */
    public OfflinePlayer[] getOfflinePlayers() {
        File[] files = new File(world.getWorldFolder(), "playerdata").listFiles((dir, name) -> name.endsWith(".dat"));
        List<OfflinePlayer> known = new ArrayList<>();
        for (File file : files == null ? new File[0] : files) {
            String name = readPlayerData(file).getCompound("bukkit").getString("lastKnownName");
            known.add(new OfflinePlayer(UUID.fromString(file.getName().replace(".dat", "")), name.isEmpty() ? null : name));
        }
        return known.toArray(new OfflinePlayer[0]);
    }

    /** The overworld, the nether and the end, each in its own folder as Paper keeps them. */
    public List<World> getWorlds() {
        return worlds;
    }

    public void registerCommand(String label, BasicCommand command) {
        commands.put(label, command);
    }

    public void broadcast(Component message) {
        console.sendMessage(message);
        players.values().forEach(player -> player.sendMessage(message));
    }

    public void print(String receiver, Component message) {
        out.println("[" + receiver + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void log(Level level, String message) {
        out.println("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + level + "]: " + message);
    }

    /** A plugin's logger, printed as the server prints its own lines. */
    public Logger createLogger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Prints the raw message, so {0}-style parameters are not filled in and a thrown
                // exception on the record is dropped, where a logging formatter would handle both.
                log(record.getLevel(), "[" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
