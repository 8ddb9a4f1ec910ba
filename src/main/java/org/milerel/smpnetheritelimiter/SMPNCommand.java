/*
 * Handles the admin-only /smpn command. execute checks the permission, then dispatches on the
 * first argument to one handler per subcommand, and suggest offers completions for the first two
 * arguments behind the same check. Most replies join the plugin's prefix with a message string
 * from the plugin and parse the result as MiniMessage markup. The craftlog handler either deletes
 * and recreates its data files or lists log lines filtered by the current progression mode. The
 * scan handlers share the activeScanner field across calls, so pause, resume and stop act on the
 * scan most recently started here while it still reports itself as running.
 */
package org.milerel.smpnetheritelimiter;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class SMPNCommand implements BasicCommand {
    
    /**
     * Source of the mode, the per-item counts, limits and rules, the data folder and every
     * configurable message text.
     */
    private final SMPNetheriteLimiter plugin;
    /**
     * One parser reused for every reply; strings passed to it may carry tags such as <red> or
     * <yellow>.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * The scan last started by this command, or null. It is cleared by stop or by the finish
     * callback of that same scanner, and reused only while isScanRunning is true.
     */
    private NetheriteScanner activeScanner = null;
    
    public SMPNCommand(SMPNetheriteLimiter plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void execute(CommandSourceStack stack, String[] args) {
        CommandSender sender = stack.getSender();
        
        // Проверка прав
        if (!sender.hasPermission("smpnetheritelimiter.admin")) {
            String prefix = plugin.getPrefix();
            String noPermMsg = plugin.getNoPermissionMessage();
            sender.sendMessage(miniMessage.deserialize(prefix + noPermMsg));
            return;
        }
        
        // A bare /smpn with no arguments prints the general help.
        if (args.length == 0) {
            sendHelp(sender);
            return;
        }
        
        // Subcommand matching ignores case, so "Status" works too; any unknown word falls back to
        // the help text, exactly like "help".
        switch (args[0].toLowerCase()) {
            case "mode" -> handleModeCommand(sender, args);
            case "status" -> handleStatusCommand(sender);
            case "custom" -> handleCustomCommand(sender);
            case "reload" -> handleReloadCommand(sender);
            case "craftlog" -> handleCraftLogCommand(sender, args);
            case "scan" -> handleScanCommand(sender, args);
            case "help" -> sendHelp(sender);
            default -> sendHelp(sender);
        }
    }
    
    @Override
    public Collection<String> suggest(CommandSourceStack stack, String[] args) {
        CommandSender sender = stack.getSender();
        
        // Without the permission no completions are offered at all, matching the check in execute.
        if (!sender.hasPermission("smpnetheritelimiter.admin")) {
            return new ArrayList<>();
        }
        
        // The last argument is the one being typed, lowercased for case-insensitive matching. With
        // no arguments it is the empty string, which every option starts with, so the full list is
        // offered.
        String currentInput = args.length > 0 ? args[args.length - 1].toLowerCase() : "";
        
        // Zero or one argument means the subcommand word itself is still being typed.
        if (args.length <= 1) {
            List<String> options = List.of("mode", "status", "custom", "reload", "craftlog", "scan", "help");
            return options.stream()
                    .filter(option -> option.startsWith(currentInput))
                    .toList();
        }
        
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("mode")) {
                // Mode names are offered in upper case as valueOf expects but compared lowercased,
                // so typing "on" suggests ONLY_TOOLS and ONLY_ARMOR.
                List<String> options = List.of("ALL_DISABLED", "ONLY_TOOLS", "ONLY_ARMOR", "CUSTOM", "NONE");
                return options.stream()
                        .filter(option -> option.toLowerCase().startsWith(currentInput))
                        .toList();
            } else if (args[0].equalsIgnoreCase("scan")) {
                List<String> options = List.of("thischunk", "chunks", "players", "all", "pause", "resume", "stop");
                return options.stream()
                        .filter(option -> option.startsWith(currentInput))
                        .toList();
            } else if (args[0].equalsIgnoreCase("craftlog")) {
                List<String> options = List.of("clear");
                return options.stream()
                        .filter(option -> option.startsWith(currentInput))
                        .toList();
            }
        }
        
        // Third and later arguments, and second arguments of other subcommands, get no
        // suggestions.
        return new ArrayList<>();
    }
    
    @Override
    public boolean canUse(CommandSender sender) {
        return sender.hasPermission("smpnetheritelimiter.admin");
    }
    
    @Override
    public String permission() {
        return "smpnetheritelimiter.admin";
    }
    
    private void handleModeCommand(CommandSender sender, String[] args) {
        // Without a mode name only the usage message is sent and the mode stays unchanged.
        if (args.length < 2) {
            String prefix = plugin.getPrefix();
            String usage = plugin.getUsageModeMessage();
            sender.sendMessage(miniMessage.deserialize(prefix + usage));
            return;
        }
        
        try {
            // Uppercasing lets "only_tools" match ONLY_TOOLS; any word that is not an enum
            // constant makes valueOf throw IllegalArgumentException, which the catch turns into
            // the invalid-mode reply.
            ProgressionMode mode = ProgressionMode.valueOf(args[1].toUpperCase());
            plugin.setMode(mode);
            
            String prefix = plugin.getPrefix();
            String broadcast = plugin.getModeBroadcastMessage(mode.name());
            // The change is announced to every recipient of Bukkit.broadcast, not only to the
            // sender.
            Bukkit.broadcast(miniMessage.deserialize(prefix + broadcast));
        } catch (IllegalArgumentException e) {
            String prefix = plugin.getPrefix();
            String invalid = plugin.getInvalidModeMessage(args[1]);
            sender.sendMessage(miniMessage.deserialize(prefix + invalid));
        }
    }
    
    private void handleStatusCommand(CommandSender sender) {
        String prefix = plugin.getPrefix();
        
        sender.sendMessage(miniMessage.deserialize(prefix + 
                plugin.getCurrentModeMessage(plugin.getMode().name())));
        sender.sendMessage(Component.text(""));
        sender.sendMessage(miniMessage.deserialize(prefix + 
                plugin.getCraftedCountsHeaderMessage()));
        
        // Walks every Material and keeps those the plugin counts as netherite items, so the list
        // follows Material declaration order.
        for (Material material : Material.values()) {
            if (plugin.isNetheriteItem(material)) {
                int count = plugin.getCraftedCount(material);
                int limit = plugin.getItemLimit(material);
                // Integer.MAX_VALUE is the value read here as "no limit" and is shown as the
                // infinity sign.
                String limitStr = limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit);
                // Turns the constant into readable text, for example NETHERITE_SWORD becomes
                // "netherite sword".
                String itemName = material.name().replace("_", " ").toLowerCase();
                
                boolean allowed = plugin.isItemAllowed(material);
                // Items the plugin does not allow get a red tag appended after the configured
                // line.
                String status = allowed ? "" : " <red>[DISABLED]";
                
                sender.sendMessage(miniMessage.deserialize(prefix + 
                        plugin.getCraftedCountItemMessage(itemName, count, limitStr) + status));
            }
        }
    }
    
    private void handleCustomCommand(CommandSender sender) {
        // The per-item listing is shown only in CUSTOM mode; other modes get a single notice.
        if (plugin.getMode() != ProgressionMode.CUSTOM) {
            String prefix = plugin.getPrefix();
            String notCustom = plugin.getNotCustomModeMessage();
            sender.sendMessage(miniMessage.deserialize(prefix + notCustom));
            return;
        }
        
        String prefix = plugin.getPrefix();
        sender.sendMessage(miniMessage.deserialize(prefix + 
                plugin.getCustomModeHeaderMessage()));
        
        for (Material material : Material.values()) {
            if (plugin.isNetheriteItem(material)) {
                boolean enabled = plugin.isItemAllowed(material);
                int limit = plugin.getItemLimit(material);
                String itemName = material.name().replace("_", " ").toLowerCase();
                String status = enabled ? 
                        plugin.getCustomEnabledMessage() : 
                        plugin.getCustomDisabledMessage();
                
                sender.sendMessage(miniMessage.deserialize(prefix + 
                        plugin.getCustomModeItemMessage(itemName, status, limit)));
            }
        }
    }
    
    private void handleReloadCommand(CommandSender sender) {
        plugin.reloadConfiguration();
        
        String prefix = plugin.getPrefix();
        String reloadSuccess = plugin.getReloadSuccessMessage();
        sender.sendMessage(miniMessage.deserialize(prefix + reloadSuccess));
    }
    
    private void handleCraftLogCommand(CommandSender sender, String[] args) {
        String prefix = plugin.getPrefix();
        
        // Clear logs if 'clear' parameter is provided
        if (args.length > 1 && args[1].equalsIgnoreCase("clear")) {
            // Both files are resolved inside the plugin's data folder.
            File trackerFile = new File(plugin.getDataFolder(), "netherite-tracker.yml");
            File craftLogFile = new File(plugin.getDataFolder(), "craftlog.txt");
            
            // Both deletions run as separate statements before the check, so each file is removed
            // even when the other is missing.
            boolean trackerCleared = clearFile(trackerFile);
            boolean craftLogCleared = clearFile(craftLogFile);
            
            // If at least one file was deleted, the tracker file is written again holding only an
            // empty "counts" section. A failed write is just logged, and the success reply is
            // still sent.
            if (trackerCleared || craftLogCleared) {
                // Заново создаем файл трекера с пустыми данными
                try {
                    YamlConfiguration config = new YamlConfiguration();
                    config.createSection("counts");
                    config.save(trackerFile);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to recreate tracker file: " + e.getMessage());
                }
                
                sender.sendMessage(miniMessage.deserialize(prefix + "<green>Craft log cleared successfully!"));
                plugin.getLogger().info("[CRAFTLOG] Cleared craft logs");
            } else {
                // Reached when neither file existed or neither delete succeeded.
                sender.sendMessage(miniMessage.deserialize(prefix + "<red>No craft log files to clear."));
            }
            return;
        }
        
        // Show craft log
        ProgressionMode mode = plugin.getMode();
        sender.sendMessage(miniMessage.deserialize(prefix + "<yellow>=== NETHERITE CRAFTS LOG ==="));
        sender.sendMessage(miniMessage.deserialize(prefix + "<gray>Mode: <yellow>" + mode.name()));
        sender.sendMessage(Component.text(""));
        
        // The log is shown as whole lines from the plugin, each filtered through
        // shouldDisplayCraft for the current mode.
        List<String> lines = plugin.getCraftLogLines();
        int displayCount = 0;
        
        // A single line containing "No crafts" counts as the empty placeholder, the same as having
        // no lines at all.
        if (!lines.isEmpty() && (lines.size() != 1 || !lines.get(0).contains("No crafts"))) {
            for (String line : lines) {
                if (shouldDisplayCraft(line, mode)) {
                    sender.sendMessage(miniMessage.deserialize(prefix + "<white>" + line));
                    displayCount++;
                }
            }
            
            // Lines existed, but the mode filter hid every one of them.
            if (displayCount == 0) {
                sender.sendMessage(miniMessage.deserialize(prefix + "<gray>No crafts match current mode."));
            }
        } else {
            sender.sendMessage(miniMessage.deserialize(prefix + "<gray>No crafts recorded yet."));
        }
    }
    
    private boolean clearFile(File file) {
        // Returns false for a missing file, otherwise whatever File.delete reports.
        if (!file.exists()) {
            return false;
        }
        return file.delete();
    }
    
    private boolean shouldDisplayCraft(String line, ProgressionMode mode) {
        // Blank lines and lines containing "---" are treated as separators and hidden in every
        // mode.
        if (line.isEmpty() || line.contains("---")) {
            return false;
        }
        
        // ONLY_TOOLS and ONLY_ARMOR match substrings of this uppercased copy, so an item must
        // appear with underscores, as in NETHERITE_AXE, to be shown.
        String upperLine = line.toUpperCase();
        
        return switch (mode) {
            // ALL_DISABLED hides every craft line, while NONE shows all of them.
            case ALL_DISABLED -> false;
            case NONE -> true;
            case ONLY_TOOLS -> upperLine.contains("NETHERITE_SWORD") || 
                               upperLine.contains("NETHERITE_PICKAXE") ||
                               upperLine.contains("NETHERITE_AXE") || 
                               upperLine.contains("NETHERITE_SHOVEL") ||
                               upperLine.contains("NETHERITE_HOE");
            case ONLY_ARMOR -> upperLine.contains("NETHERITE_HELMET") || 
                               upperLine.contains("NETHERITE_CHESTPLATE") ||
                               upperLine.contains("NETHERITE_LEGGINGS") || 
                               upperLine.contains("NETHERITE_BOOTS");
            case CUSTOM -> {
                // CUSTOM mode asks the plugin per item, using the material parsed from the line's
                // text.
                Material material = getMaterialFromLine(line);
                yield plugin.isItemAllowed(material);
            }
        };
    }
    
    private Material getMaterialFromLine(String line) {
        try {
            // The text after the first "crafted" is trimmed, uppercased and has spaces turned into
            // underscores; for "X crafted netherite sword" this gives NETHERITE_SWORD. Lines
            // without "crafted", or names that are not a Material, make the method return null.
            String[] parts = line.split("crafted");
            if (parts.length > 1) {
                String itemName = parts[1].trim().toUpperCase().replace(" ", "_");
                return Material.valueOf(itemName);
            }
        } catch (Exception ignored) {}
        return null;
    }
    
    private void handleScanCommand(CommandSender sender, String[] args) {
        // Scans take a player, because each scan call is given the player who ran the command;
        // other senders such as the console are refused.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command can only be used by players", 
                    NamedTextColor.RED));
            return;
        }
        
        String prefix = plugin.getPrefix();
        
        // /smpn scan with no type prints the scan help.
        if (args.length < 2) {
            sendScanHelp(player, prefix);
            return;
        }
        
        String scanType = args[1].toLowerCase();
        
        // Scan control commands
        if (scanType.equals("pause")) {
            // Pause and resume need a scanner that is still running; neither one clears
            // activeScanner.
            if (activeScanner != null && activeScanner.isScanRunning()) {
                activeScanner.pauseScan();
                player.sendMessage(miniMessage.deserialize(prefix + "<yellow>Scan paused. Use /smpn scan resume to continue."));
            } else {
                player.sendMessage(miniMessage.deserialize(prefix + "<red>No scan in progress!"));
            }
            return;
        }
        
        if (scanType.equals("resume")) {
            if (activeScanner != null && activeScanner.isScanRunning()) {
                activeScanner.resumeScan();
                player.sendMessage(miniMessage.deserialize(prefix + "<yellow>Scan resumed."));
            } else {
                player.sendMessage(miniMessage.deserialize(prefix + "<red>No scan in progress!"));
            }
            return;
        }
        
        if (scanType.equals("stop")) {
            // Stopping also drops the reference, so the next scan request creates a fresh scanner.
            if (activeScanner != null && activeScanner.isScanRunning()) {
                activeScanner.stopScan();
                player.sendMessage(miniMessage.deserialize(prefix + "<red>Scan stopped."));
                activeScanner = null;
            } else {
                player.sendMessage(miniMessage.deserialize(prefix + "<red>No scan in progress!"));
            }
            return;
        }
        
        // Create scanner for scan commands
        NetheriteScanner scanner = activeScanner != null && activeScanner.isScanRunning() ? activeScanner : new NetheriteScanner(plugin);
        activeScanner = scanner;
        
        switch (scanType) {
            case "thischunk" -> {
                player.sendMessage(miniMessage.deserialize(prefix + "<yellow>Scanning current chunk..."));
                // The callback clears activeScanner only if it still points to this scanner, so an
                // older scan that finishes cannot drop a newer one.
                scanner.scanChunk(player, () -> { if (activeScanner == scanner) activeScanner = null; });
            }
            case "chunks" -> {
                player.sendMessage(miniMessage.deserialize(prefix + "<yellow>Scanning all chunks..."));
                scanner.scanChunksOnly(player, () -> { if (activeScanner == scanner) activeScanner = null; });
            }
            case "players" -> {
                player.sendMessage(miniMessage.deserialize(prefix + "<yellow>Scanning players..."));
                scanner.scanPlayersOnly(player, () -> { if (activeScanner == scanner) activeScanner = null; });
            }
            case "all" -> {
                player.sendMessage(miniMessage.deserialize(prefix + "<yellow>Scanning server completely..."));
                scanner.scanServer(player, () -> { if (activeScanner == scanner) activeScanner = null; });
            }
            // Unrecognized scan types print the scan help.
            default -> sendScanHelp(player, prefix);
        }
    }
    
    private void sendScanHelp(Player player, String prefix) {
        // Help texts here are fixed in English, not taken from the plugin's configurable messages.
        player.sendMessage(miniMessage.deserialize(prefix + "<yellow>=== NETHERITE SCAN HELP ==="));
        player.sendMessage(miniMessage.deserialize(prefix + "<white>/smpn scan thischunk<gray> - Scan only your current chunk"));
        player.sendMessage(miniMessage.deserialize(prefix + "<white>/smpn scan chunks<gray> - Scan all generated chunks"));
        player.sendMessage(miniMessage.deserialize(prefix + "<white>/smpn scan players<gray> - Scan all players (inventories & enderchests)"));
        player.sendMessage(miniMessage.deserialize(prefix + "<white>/smpn scan all<gray> - Scan everything (all chunks + all players)"));
        player.sendMessage(Component.text(""));
        player.sendMessage(miniMessage.deserialize(prefix + "<yellow>=== SCAN CONTROL ==="));
        player.sendMessage(miniMessage.deserialize(prefix + "<white>/smpn scan pause<gray> - Pause current scan"));
        player.sendMessage(miniMessage.deserialize(prefix + "<white>/smpn scan resume<gray> - Resume paused scan"));
        player.sendMessage(miniMessage.deserialize(prefix + "<white>/smpn scan stop<gray> - Stop and cancel scan"));
    }
    
    private void sendHelp(CommandSender sender) {
        // The first five help lines come from the plugin's configurable messages; the craftlog and
        // scan lines are fixed text.
        String prefix = plugin.getPrefix();
        
        sender.sendMessage(miniMessage.deserialize(prefix + 
                plugin.getHelpHeaderMessage()));
        sender.sendMessage(miniMessage.deserialize(prefix + 
                plugin.getHelpModeMessage()));
        sender.sendMessage(miniMessage.deserialize(prefix + 
                plugin.getHelpStatusMessage()));
        sender.sendMessage(miniMessage.deserialize(prefix + 
                plugin.getHelpCustomMessage()));
        sender.sendMessage(miniMessage.deserialize(prefix + 
                plugin.getHelpReloadMessage()));
        sender.sendMessage(miniMessage.deserialize(prefix + 
                "<white>/smpn craftlog<gray> - View netherite crafts log"));
        sender.sendMessage(miniMessage.deserialize(prefix + 
                "<white>/smpn scan<gray> - Scan server for netherite gear"));
    }
}
