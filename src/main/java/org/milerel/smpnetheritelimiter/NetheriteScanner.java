/*
 * Finds netherite tools and armour held by players or stored in containers across the server, and
 * reports each find to the player who asked for the scan. Four public entry points run different
 * scopes: full server, the requester's chunk, players only, and chunks only. They share the
 * scanRunning and scanPaused flags, so a new scan is refused while one is marked running.
 * Gathering work starts on an asynchronous task. Chunk work is then handed to a Runnable that
 * reschedules itself on the main thread each tick, handles a batch of chunk coordinates read from
 * region file headers, and checks the flags between batches. Finds pile up as NetheriteItem
 * entries in one list, which reportFindings prints before the caller's callback runs.
 */
package org.milerel.smpnetheritelimiter;

import de.tr7zw.nbtapi.NBT;
import de.tr7zw.nbtapi.NBTItem;
import de.tr7zw.nbtapi.iface.ReadWriteNBT;
import de.tr7zw.nbtapi.iface.ReadWriteNBTCompoundList;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class NetheriteScanner {
  
  /**
   * Every scan method and reportFindings casts this to SMPNetheriteLimiter to get the message
   * prefix, so the plugin passed in must be that class or those casts throw.
   */
  private final JavaPlugin plugin;
  private final MiniMessage miniMessage = MiniMessage.miniMessage();
  
  /**
   * Written by the control methods and the scan tasks, and read by tasks on the main thread and
   * the asynchronous pool; volatile makes a write on one thread visible to the next check on
   * another.
   */
  private volatile boolean scanRunning = false;
  /**
   * Only the chunk tasks of scanServer and scanChunksOnly read this flag; the player-only and
   * single-chunk scans never check it.
   */
  private volatile boolean scanPaused = false;
  
  public NetheriteScanner(JavaPlugin plugin) {
    this.plugin = plugin;
  }
  
  /**
   * Sets the flag only; a running chunk task keeps rescheduling itself every tick without scanning
   * until resumeScan clears it, so its progress counters are kept.
   */
  public void pauseScan() {
    scanPaused = true;
    plugin.getLogger().info("[SCAN] Scan paused");
  }
  
  public void resumeScan() {
    scanPaused = false;
    plugin.getLogger().info("[SCAN] Scan resumed");
  }
  
  /**
   * Clearing the flag makes a chunk task return at its next check, either in the batch loop
   * condition or at the start of the next tick. That path returns before reportFindings and the
   * callback, so neither runs for a stopped scan.
   */
  public void stopScan() {
    scanRunning = false;
    plugin.getLogger().info("[SCAN] Scan stopped");
  }
  
  public boolean isScanRunning() {
    return scanRunning;
  }
  
  public boolean isScanPaused() {
    return scanPaused;
  }
  
  /**
   * Picks how many chunks scanServer handles in one tick. A base of 1 to 8 comes from the TPS
   * tiers, then free heap moves it by 2 and the core count moves it by 1, with a floor of 1. The
   * result is always between 1 and 11. Example: TPS 20 gives 8, 3 GiB free heap gives 10, and 4
   * cores leave it at 10.
   */
  private int calculateAdaptiveChunkSpeed() {
    Runtime runtime = Runtime.getRuntime();
    
    long maxMemory = runtime.maxMemory();
    // Heap in use is total minus free, so available counts both free space and heap the JVM has
    // not yet claimed up to maxMemory.
    long usedMemory = runtime.totalMemory() - runtime.freeMemory();
    long availableMemory = maxMemory - usedMemory;
    
    int cpuCores = runtime.availableProcessors();
    
    double tps = getServerTPS();
    
    int chunksPerTick;
    
    if (tps < 10.0) {
      chunksPerTick = 1;
    } else if (tps < 15.0) {
      chunksPerTick = 2;
    } else if (tps < 18.0) {
      chunksPerTick = 4;
    } else if (tps < 19.5) {
      chunksPerTick = 6;
    } else {
      chunksPerTick = 8;
    }
    
    // Available memory measured in units of 100 MiB. Below 50 MiB (ratio under 0.5) the speed
    // drops by 2, and above 200 MiB it rises by 2. For example, 150 MiB gives a ratio of 1.5,
    // which leaves the speed unchanged.
    double memoryRatio = availableMemory / (100.0 * 1024 * 1024);
    if (memoryRatio < 0.5) {
      chunksPerTick = Math.max(1, chunksPerTick - 2);
    } else if (memoryRatio > 2.0) {
      chunksPerTick = Math.min(12, chunksPerTick + 2);
    }
    
    // Eight or more cores add one chunk, capped at 12. Two or fewer cores remove one, never going
    // below 1.
    if (cpuCores >= 8) {
      chunksPerTick = Math.min(12, chunksPerTick + 1);
    } else if (cpuCores <= 2) {
      chunksPerTick = Math.max(1, chunksPerTick - 1);
    }
    
    return chunksPerTick;
  }
  
  /**
   * Looks up getTPS by reflection, because it is not part of the Bukkit Server interface, and uses
   * the first element of the returned array.
   */
  private double getServerTPS() {
    try {
      Object server = Bukkit.getServer();
      Method getTPS = server.getClass().getMethod("getTPS");
      double[] tpsArray = (double[]) getTPS.invoke(server);
      return tpsArray[0];
    } catch (Exception e) {
      return 19.5;
    }
  }
  
  /**
   * Full scan. On the async task it reads online inventories and ender chests, then offline player
   * files, then region headers for every world. After that it hands the list of chunks to a
   * per-tick main-thread task, which also sends each find to the requester as it is found.
   */
  public void scanServer(Player requester, Runnable callback) {
    String prefix = ((SMPNetheriteLimiter) plugin).getPrefix();
    
    if (scanRunning) {
      requester.sendMessage(miniMessage.deserialize(prefix + "<red>Scan already in progress!"));
      return;
    }
    
    // The flags are set before the async task is queued, so a second call made right after this
    // one is already refused by the check above.
    scanRunning = true;
    scanPaused = false;
    
    plugin.getLogger().info("========== NETHERITE SCAN STARTED ==========");
    plugin.getLogger().info("Requester: " + requester.getName());
    
    requester.sendMessage(miniMessage.deserialize(prefix + "<yellow>Starting netherite scan..."));
    requester.sendMessage(miniMessage.deserialize(prefix + "<gray>Use /smpn scan pause|resume|stop to control the scan"));
    
    // Player data and region files are read off the main thread. Block state reads are left to the
    // main-thread task scheduled at the end of this lambda.
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      List<NetheriteItem> items = new ArrayList<>();
      long startTime = System.currentTimeMillis();
      
      plugin.getLogger().info("[SCAN] Scanning online players...");
      requester.sendMessage(miniMessage.deserialize(prefix + "<gray>Scanning online players..."));
      int onlineCount = 0;
      for (Player player : Bukkit.getOnlinePlayers()) {
        scanPlayerInventory(player, items);
        scanEnderChest(player, items);
        onlineCount++;
      }
      plugin.getLogger().info("[SCAN] Scanned " + onlineCount + " online players");
      
      plugin.getLogger().info("[SCAN] Scanning offline player data...");
      requester.sendMessage(miniMessage.deserialize(prefix + "<gray>Scanning offline player data..."));
      int offlineCount = 0;
      for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
        // Online players were already counted in the loop above, and nameless entries are skipped,
        // so each player is scanned once.
        if (!offlinePlayer.isOnline() && offlinePlayer.getName() != null) {
          scanOfflinePlayerData(offlinePlayer, items);
          offlineCount++;
        }
      }
      plugin.getLogger().info("[SCAN] Scanned " + offlineCount + " offline players");
      
      // Single-element arrays serve as mutable holders, because the anonymous Runnable below can
      // only capture effectively final locals.
      int[] totalChunks = {0};
      for (World world : Bukkit.getWorlds()) {
        // countGeneratedChunks reads every region header, and the loop below reads them again. The
        // total shown here matches allChunks only if no region file changes between the two
        // passes.
        int worldChunks = countGeneratedChunks(world);
        totalChunks[0] += worldChunks;
        plugin.getLogger().info("[SCAN] World '" + world.getName() + "' has " + worldChunks + " generated chunks");
      }
      
      plugin.getLogger().info("[SCAN] Total chunks to scan: " + totalChunks[0]);
      requester.sendMessage(miniMessage.deserialize(prefix + "<gray>Found " + totalChunks[0] + " generated chunks to scan..."));
      
      plugin.getLogger().info("[SCAN] Collecting chunk coordinates...");
      List<ChunkCoordinate> allChunks = new ArrayList<>();
      // ChunkCoordinate does not override equals or hashCode, so this map keys on object identity.
      // Lookups work only because the very objects stored in allChunks are used as keys, and equal
      // coordinates from different worlds stay separate entries.
      Map<ChunkCoordinate, World> chunkWorldMap = new HashMap<>();
      
      for (World world : Bukkit.getWorlds()) {
        List<ChunkCoordinate> worldChunks = getGeneratedChunkCoordinates(world);
        allChunks.addAll(worldChunks);
        for (ChunkCoordinate coord : worldChunks) {
          chunkWorldMap.put(coord, world);
        }
      }
      
      plugin.getLogger().info("[SCAN] Collected " + allChunks.size() + " chunk coordinates");
      
      plugin.getLogger().info("[SCAN] Starting chunk scanning with rate limiting...");
      long chunkStartTime = System.currentTimeMillis();
      
      long[] lastProgressLog = {chunkStartTime};
      
      // Serves both as the progress count and as the index of the next entry in allChunks to
      // process.
      int[] chunksScanned = {0};
      // Counts only chunks that passed the inhabited-time filter, for the action bar and progress
      // log.
      int[] chunksFiltered = {0};
      
      // An anonymous class rather than a lambda, so it can pass itself as this when it reschedules
      // for the next tick.
      Runnable scanTask = new Runnable() {
        @Override
        public void run() {
          if (!scanRunning) {
            plugin.getLogger().info("[SCAN] Stop signal received, ending scan task");
            return;
          }
          
          // While paused it only reschedules itself one tick later. The counters and the item list
          // stay as they are until resumeScan.
          if (scanPaused) {
            Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, this, 1L);
            return;
          }
          
          // Recomputed every tick, so the batch size follows TPS and memory as the scan runs.
          int chunksPerTick = calculateAdaptiveChunkSpeed();
          
          // Stops early when the batch is full, the list is exhausted, or scanRunning is cleared
          // partway through a batch.
          for (int i = 0; i < chunksPerTick && chunksScanned[0] < allChunks.size() && scanRunning; i++) {
            ChunkCoordinate coord = allChunks.get(chunksScanned[0]);
            World world = chunkWorldMap.get(coord);
            
            try {
              // getChunkAt loads the chunk if it is not loaded, which is why this runs on the main
              // thread.
              Chunk chunk = world.getChunkAt(coord.x, coord.z);
              
              // Inhabited time is counted in ticks, so 1200 is one minute at 20 TPS. Chunks below
              // that are not searched but still count as scanned.
              if (chunk != null && chunk.getInhabitedTime() >= 1200) {
                chunksFiltered[0]++;
                
                int itemsBefore = items.size();
                scanChunk(chunk, items);
                int itemsAfter = items.size();
                
                if (itemsAfter > itemsBefore) {
                  int newItems = itemsAfter - itemsBefore;
                  plugin.getLogger().info("[SCAN] Found " + newItems + " items in chunk (" + coord.x + "," + coord.z + ")");
                  
                  // A view of just the entries scanChunk appended for this chunk. It is read
                  // before anything else is added to items.
                  List<NetheriteItem> newFoundItems = items.subList(itemsBefore, itemsAfter);
                  for (NetheriteItem item : newFoundItems) {
                    String itemName = item.material.name().replace("_", " ").toLowerCase();
                    // An arithmetic shift by 4 turns a block coordinate into a chunk coordinate,
                    // rounding toward negative infinity. Block x -5 gives chunk -1, and block x 37
                    // gives chunk 2.
                    int chunkX = item.location.getBlockX() >> 4;
                    int chunkZ = item.location.getBlockZ() >> 4;
                    String chunkCoords = String.format("Chunk [%d, %d]", chunkX, chunkZ);
                    
                    // The clickable part teleports to the middle of the chunk at height 64. For
                    // chunk 3 that is block 3 * 16 + 8 = 56.
                    Component message = Component.text()
                      .append(miniMessage.deserialize(prefix))
                      .append(Component.text("FOUND! ", NamedTextColor.GREEN))
                      .append(Component.text(item.type, NamedTextColor.GRAY))
                      .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
                      .append(Component.text(item.player, NamedTextColor.WHITE))
                      .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
                      .append(Component.text(itemName + " x" + item.quantity, NamedTextColor.YELLOW))
                      .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
                      .append(Component.text(chunkCoords, NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.runCommand("/tp " + (chunkX * 16 + 8) + " 64 " + (chunkZ * 16 + 8)))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to teleport to this chunk", NamedTextColor.YELLOW))))
                      .build();
                    
                    requester.sendMessage(message);
                    
                    plugin.getLogger().info("[SCAN] >>> " + item.player + " has " + itemName + " x" + item.quantity + " in " + chunkCoords);
                  }
                }
              }
            } catch (Exception e) {
              // A chunk that throws is logged and skipped, but the counter below still advances,
              // so the scan never retries the same index forever.
              plugin.getLogger().warning("[SCAN] Failed to scan chunk at " + coord.x + "," + coord.z + ": " + e.getMessage());
            }
            
            chunksScanned[0]++;
            
            long elapsed = System.currentTimeMillis() - chunkStartTime;
            // Clamping to 1 ms avoids dividing by zero on the very first chunk.
            if (elapsed == 0) elapsed = 1;
            // Example: 500 chunks in 2000 ms gives 250 chunks per second and 4 ms per chunk. With
            // 1500 chunks left, the ETA is 6000 ms, which formatTime shows as 6s.
            double chunksPerSecond = (chunksScanned[0] / (double) elapsed) * 1000;
            double avgTimePerChunk = elapsed / (double) chunksScanned[0];
            long remaining = totalChunks[0] - chunksScanned[0];
            long eta = (long) (avgTimePerChunk * remaining);
            
            String progress = String.format("%.1f%%", (chunksScanned[0] / (double) totalChunks[0]) * 100);
            String etaStr = formatTime(eta);
            String speedStr = String.format("%.0f", chunksPerSecond);
            
            // The action bar is refreshed on every fifth chunk rather than every chunk.
            if (chunksScanned[0] % 5 == 0) {
              String actionBarText = "<yellow>Scan: <aqua>" + chunksScanned[0] + "/" + totalChunks[0] + 
                " <gray>| <green>Inhabited: " + chunksFiltered[0] + " <gray>| " + speedStr + "c/s";
              Component actionBar = miniMessage.deserialize(actionBarText);
              requester.sendActionBar(actionBar);
            }
            
            long currentTime = System.currentTimeMillis();
            // The progress log is written at most once every 10 seconds of wall time, whatever the
            // batch size.
            if (currentTime - lastProgressLog[0] >= 10000) {
              plugin.getLogger().info("[SCAN] Progress: " + chunksScanned[0] + "/" + totalChunks[0] + " (" + progress + ")" +
                " | " + chunksFiltered[0] + " inhabited" +
                " | " + speedStr + " chunks/s" +
                " | ETA: " + etaStr);
              lastProgressLog[0] = currentTime;
            }
          }
          
          if (!scanRunning) {
            plugin.getLogger().info("[SCAN] Stop requested during processing, ending scan");
            return;
          }
          
          // Completion path. scanRunning is cleared before anything is reported, so a new scan can
          // start once this tick ends. The total time also covers the player phase, because
          // startTime was taken before it.
          if (chunksScanned[0] >= allChunks.size()) {
          scanRunning = false;
            long totalTime = System.currentTimeMillis() - startTime;
            plugin.getLogger().info("[SCAN] Chunk scanning completed in " + formatTime(totalTime));
            plugin.getLogger().info("[SCAN] Total netherite items found: " + items.size());
            plugin.getLogger().info("========== NETHERITE SCAN FINISHED ==========");
            
            if (items.isEmpty()) {
              plugin.getLogger().info("[SCAN] No netherite items found.");
            } else {
              plugin.getLogger().info("[SCAN] FINAL REPORT:");
              for (NetheriteItem item : items) {
                String itemName = item.material.name().replace("_", " ").toLowerCase();
                String location = String.format("(%d, %d, %d)", 
                  item.location.getBlockX(), 
                  item.location.getBlockY(), 
                  item.location.getBlockZ()
                );
                plugin.getLogger().info("[SCAN]   - " + item.player + " | " + item.type + " | " + 
                  itemName + " x" + item.quantity + " " + location);
              }
            }
            
            requester.sendMessage(miniMessage.deserialize(prefix + "<green>Scan completed in " + formatTime(totalTime)));
            reportFindings(requester, items);
            // The callback runs on the main thread, after the report. It is skipped if the scan
            // was stopped.
            callback.run();
            return;
          }
          
          // Reschedules for the next tick only while the scan is still running and chunks remain.
          if (scanRunning) {
            Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, this, 1L);
          } else {
            plugin.getLogger().info("[SCAN] Scan stopped, not rescheduling");
          }
        }
      };
      
      Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, scanTask, 1L);
    });
  }
  
  /**
   * Truncates at each unit and shows only the two largest units. Example: 3,725,000 ms is 3725 s,
   * which is 62 min, which is 1 h, so it prints "1h 2m". Anything under 1000 ms prints "0s".
   */
  private String formatTime(long millis) {
    long seconds = millis / 1000;
    long minutes = seconds / 60;
    long hours = minutes / 60;
    
    if (hours > 0) {
      return hours + "h " + (minutes % 60) + "m";
    } else if (minutes > 0) {
      return minutes + "m " + (seconds % 60) + "s";
    } else {
      return seconds + "s";
    }
  }
  
  /**
   * A full header pass that keeps only the count, used for the total shown to the requester and in
   * the log.
   */
  private int countGeneratedChunks(World world) {
    List<ChunkCoordinate> coords = getGeneratedChunkCoordinates(world);
    return coords.size();
  }
  
  /**
   * Lists every chunk that has stored data in this world's region files, without loading any
   * chunk. The Nether and End keep their regions in the DIM-1 and DIM1 subfolders. Each r.X.Z.mca
   * file covers a 32 by 32 block of chunks.
   */
  private List<ChunkCoordinate> getGeneratedChunkCoordinates(World world) {
    List<ChunkCoordinate> coords = new ArrayList<>();
    File regionFolder = new File(world.getWorldFolder(), switch (world.getEnvironment()) {
      case NETHER -> "DIM-1/region";
      case THE_END -> "DIM1/region";
      default -> "region";
    });
    
    // A world with no region folder yields an empty list, so it contributes no chunks.
    if (!regionFolder.exists()) {
      return coords;
    }
    
    Pattern regionPattern = Pattern.compile("r\\.([0-9-]+)\\.([0-9-]+)\\.mca");
    
    File[] files = regionFolder.listFiles((dir, name) -> regionPattern.matcher(name).matches());
    // listFiles returns null when the folder cannot be read, which is treated the same as having
    // no regions.
    if (files == null) {
      return coords;
    }
    
    int totalChunksFound = 0;
    
    for (File file : files) {
      Matcher matcher = regionPattern.matcher(file.getName());
      // The filter already matched this name, so this second match only exists to reach the
      // capture groups.
      if (matcher.matches()) {
        int regX = Integer.parseInt(matcher.group(1));
        int regZ = Integer.parseInt(matcher.group(2));
        
        int chunksInRegion = 0;
        
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
          // Region header: 1024 location entries of 4 bytes (3-byte sector offset, 1-byte sector count)
          byte[] header = new byte[4096];
          
          raf.seek(0);
          // A file shorter than 4096 bytes fails here. It is logged below and adds no coordinates,
          // because nothing has been added yet.
          raf.readFully(header);
          
          for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
              // Entries are ordered x first, then z. Local chunk (3, 2) is entry 3 + 64 = 67, at
              // byte 268.
              int offset = (x + z * 32) * 4;
              
              // The first three bytes are a big-endian sector offset. An offset of 0 or a sector
              // count of 0 means the chunk has never been saved.
              int offsetSectors = ((header[offset] & 0xFF) << 16) | 
                                   ((header[offset + 1] & 0xFF) << 8) | 
                                   (header[offset + 2] & 0xFF);
              
              int sectorCount = header[offset + 3] & 0xFF;
              
              if (offsetSectors > 0 && sectorCount > 0) {
                // A shift by 5 multiplies by 32 and keeps the sign. Region -1 with local x 5 gives
                // chunk -32 + 5 = -27.
                int chunkX = (regX << 5) + x;
                int chunkZ = (regZ << 5) + z;
                coords.add(new ChunkCoordinate(chunkX, chunkZ));
                chunksInRegion++;
              }
            }
          }
        } catch (Exception e) {
          plugin.getLogger().warning("[SCAN] Failed to read region file " + file.getName() + ": " + e.getMessage());
        }
        
        totalChunksFound += chunksInRegion;
        
        if (chunksInRegion > 0) {
          plugin.getLogger().info("[SCAN] Region [" + regX + ", " + regZ + "] has " + chunksInRegion + " chunks with data");
        }
      }
    }
    
    plugin.getLogger().info("[SCAN] Total generated chunks found: " + totalChunksFound);
    return coords;
  }
  
  /**
   * Scans only the chunk the requester is standing in. That chunk is captured on the calling
   * thread, and the block work goes back to the main thread through runTask. Pause and stop are
   * never checked here, and the flag is cleared and the callback run even when the scan throws.
   */
  public void scanChunk(Player requester, Runnable callback) {
    String prefix = ((SMPNetheriteLimiter) plugin).getPrefix();
    
    if (scanRunning) {
      requester.sendMessage(miniMessage.deserialize(prefix + "<red>Scan already in progress!"));
      return;
    }
    
    scanRunning = true;
    scanPaused = false;
    
    plugin.getLogger().info("========== NETHERITE SCAN STARTED (THIS CHUNK) ==========");
    plugin.getLogger().info("Requester: " + requester.getName());
    
    requester.sendMessage(miniMessage.deserialize(prefix + "<gray>Use /smpn scan pause|resume|stop to control the scan"));
    
    // Read before the async hop, so the chunk scanned is the one where the command was issued,
    // even if the player moves.
    Chunk playerChunk = requester.getLocation().getChunk();
    
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      List<NetheriteItem> items = new ArrayList<>();
      long startTime = System.currentTimeMillis();
      
      plugin.getLogger().info("[SCAN] Scanning chunk [" + playerChunk.getX() + ", " + playerChunk.getZ() + "]...");
      requester.sendMessage(miniMessage.deserialize(prefix + "<gray>Scanning chunk [" + playerChunk.getX() + ", " + playerChunk.getZ() + "]..."));
      
      // scanChunk reads block states, so it is sent back to the main thread.
      Bukkit.getScheduler().runTask(plugin, () -> {
        try {
          scanChunk(playerChunk, items);
          plugin.getLogger().info("[SCAN] Chunk scan complete. Found " + items.size() + " items");
        } catch (Exception e) {
          plugin.getLogger().warning("[SCAN] Failed to scan chunk: " + e.getMessage());
        }
        
        long totalTime = System.currentTimeMillis() - startTime;
        scanRunning = false;
        
        plugin.getLogger().info("[SCAN] Scan completed in " + formatTime(totalTime));
        plugin.getLogger().info("========== NETHERITE SCAN FINISHED (THIS CHUNK) ==========");
        
        requester.sendMessage(miniMessage.deserialize(prefix + "<green>Scan completed in " + formatTime(totalTime)));
        reportFindings(requester, items);
        callback.run();
      });
    });
  }
  
  /**
   * Reads only online and offline player inventories and ender chests, all on the async thread.
   * stopScan clears the flag but does not cut these loops short. Reporting and the callback are
   * moved to the main thread with runTask.
   */
  public void scanPlayersOnly(Player requester, Runnable callback) {
    String prefix = ((SMPNetheriteLimiter) plugin).getPrefix();
    
    if (scanRunning) {
      requester.sendMessage(miniMessage.deserialize(prefix + "<red>Scan already in progress!"));
      return;
    }
    
    scanRunning = true;
    scanPaused = false;
    
    plugin.getLogger().info("========== NETHERITE SCAN STARTED (PLAYERS ONLY) ==========");
    plugin.getLogger().info("Requester: " + requester.getName());
    
    requester.sendMessage(miniMessage.deserialize(prefix + "<gray>Use /smpn scan pause|resume|stop to control the scan"));
    
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      List<NetheriteItem> items = new ArrayList<>();
      long startTime = System.currentTimeMillis();
      
      plugin.getLogger().info("[SCAN] Scanning online players...");
      requester.sendMessage(miniMessage.deserialize(prefix + "<gray>Scanning online players..."));
      int onlineCount = 0;
      for (Player player : Bukkit.getOnlinePlayers()) {
        scanPlayerInventory(player, items);
        scanEnderChest(player, items);
        onlineCount++;
      }
      plugin.getLogger().info("[SCAN] Scanned " + onlineCount + " online players");
      
      plugin.getLogger().info("[SCAN] Scanning offline player data...");
      requester.sendMessage(miniMessage.deserialize(prefix + "<gray>Scanning offline player data..."));
      int offlineCount = 0;
      for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
        if (!offlinePlayer.isOnline() && offlinePlayer.getName() != null) {
          scanOfflinePlayerData(offlinePlayer, items);
          offlineCount++;
        }
      }
      plugin.getLogger().info("[SCAN] Scanned " + offlineCount + " offline players");
      
      long totalTime = System.currentTimeMillis() - startTime;
      // Cleared on the async thread before reporting, so another scan can begin while the report
      // is still queued.
      scanRunning = false;
      
      plugin.getLogger().info("[SCAN] Player scan completed in " + formatTime(totalTime));
      plugin.getLogger().info("[SCAN] Total netherite items found: " + items.size());
      plugin.getLogger().info("========== NETHERITE SCAN FINISHED (PLAYERS ONLY) ==========");
      
      Bukkit.getScheduler().runTask(plugin, () -> {
        requester.sendMessage(miniMessage.deserialize(prefix + "<green>Scan completed in " + formatTime(totalTime)));
        reportFindings(requester, items);
        callback.run();
      });
    });
  }
  
  /**
   * Like the chunk phase of scanServer, but it searches every stored chunk with no inhabited-time
   * filter, uses a fixed batch of 10 chunks per tick, and sends plain text finds without a
   * teleport link. The action bar and ETA are updated once per tick, after each batch.
   */
  public void scanChunksOnly(Player requester, Runnable callback) {
    String prefix = ((SMPNetheriteLimiter) plugin).getPrefix();
    
    if (scanRunning) {
      requester.sendMessage(miniMessage.deserialize(prefix + "<red>Scan already in progress!"));
      return;
    }
    
    scanRunning = true;
    scanPaused = false;
    
    plugin.getLogger().info("========== NETHERITE SCAN STARTED (CHUNKS ONLY) ==========");
    plugin.getLogger().info("Requester: " + requester.getName());
    
    requester.sendMessage(miniMessage.deserialize(prefix + "<yellow>Starting chunks scan..."));
    requester.sendMessage(miniMessage.deserialize(prefix + "<gray>Use /smpn scan pause|resume|stop to control the scan"));
    
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      List<NetheriteItem> items = new ArrayList<>();
      long startTime = System.currentTimeMillis();
      
      int[] totalChunks = {0};
      for (World world : Bukkit.getWorlds()) {
        int worldChunks = countGeneratedChunks(world);
        totalChunks[0] += worldChunks;
        plugin.getLogger().info("[SCAN] World '" + world.getName() + "' has " + worldChunks + " generated chunks");
      }
      
      plugin.getLogger().info("[SCAN] Total chunks to scan: " + totalChunks[0]);
      requester.sendMessage(miniMessage.deserialize(prefix + "<gray>Found " + totalChunks[0] + " generated chunks to scan..."));
      
      plugin.getLogger().info("[SCAN] Collecting chunk coordinates...");
      List<ChunkCoordinate> allChunks = new ArrayList<>();
      Map<ChunkCoordinate, World> chunkWorldMap = new HashMap<>();
      
      for (World world : Bukkit.getWorlds()) {
        List<ChunkCoordinate> worldChunks = getGeneratedChunkCoordinates(world);
        allChunks.addAll(worldChunks);
        for (ChunkCoordinate coord : worldChunks) {
          chunkWorldMap.put(coord, world);
        }
      }
      
      plugin.getLogger().info("[SCAN] Collected " + allChunks.size() + " chunk coordinates");
      
      plugin.getLogger().info("[SCAN] Starting chunk scanning with rate limiting...");
      long chunkStartTime = System.currentTimeMillis();
      
      long[] lastProgressLog = {chunkStartTime};
      
      int[] chunksScanned = {0};
      
      Runnable scanTask = new Runnable() {
        @Override
        public void run() {
          if (!scanRunning) {
            plugin.getLogger().info("[SCAN] Stop signal received, ending scan");
            return;
          }
          
          if (scanPaused) {
            Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, this, 1L);
            return;
          }
          
          // Fixed batch of 10 per tick. The adaptive speed is not used here.
          for (int i = 0; i < 10 && chunksScanned[0] < allChunks.size() && scanRunning; i++) {
            ChunkCoordinate coord = allChunks.get(chunksScanned[0]);
            World world = chunkWorldMap.get(coord);
            
            try {
              Chunk chunk = world.getChunkAt(coord.x, coord.z);
              
              // Unlike scanServer, chunks are not filtered by inhabited time here, so every chunk
              // listed in a region header is loaded and searched.
              if (chunk != null) {
                int itemsBefore = items.size();
                scanChunk(chunk, items);
                int itemsAfter = items.size();
                
                if (itemsAfter > itemsBefore) {
                  int newItems = itemsAfter - itemsBefore;
                  plugin.getLogger().info("[SCAN] Found " + newItems + " items in chunk (" + coord.x + "," + coord.z + ")");
                  
                  List<NetheriteItem> newFoundItems = items.subList(itemsBefore, itemsAfter);
                  for (NetheriteItem item : newFoundItems) {
                    String itemName = item.material.name().replace("_", " ").toLowerCase();
                    int chunkX = item.location.getBlockX() >> 4;
                    int chunkZ = item.location.getBlockZ() >> 4;
                    String chunkCoords = String.format("Chunk [%d, %d]", chunkX, chunkZ);
                    
                    requester.sendMessage(miniMessage.deserialize(prefix + "<green>FOUND! <gray>" + item.type + " <dark_gray>| <white>" + item.player + " <dark_gray>| <yellow>" + itemName + " x" + item.quantity + " <dark_gray>| <aqua>" + chunkCoords));
                    
                    plugin.getLogger().info("[SCAN] >>> " + item.player + " has " + itemName + " x" + item.quantity + " in " + chunkCoords);
                  }
                }
              }
            } catch (Exception e) {
              plugin.getLogger().warning("[SCAN] Failed to scan chunk at " + coord.x + "," + coord.z + ": " + e.getMessage());
            }
            
            chunksScanned[0]++;
          }
          
          if (!scanRunning) {
            plugin.getLogger().info("[SCAN] Stop requested during processing");
            return;
          }
          
          // Computed once per tick after the batch. Example: 10 chunks done after 50 ms gives 200
          // chunks per second.
          long elapsed = System.currentTimeMillis() - chunkStartTime;
          if (elapsed == 0) elapsed = 1;
          double chunksPerSecond = (chunksScanned[0] / (double) elapsed) * 1000;
          double avgTimePerChunk = elapsed / (double) chunksScanned[0];
          long remaining = totalChunks[0] - chunksScanned[0];
          long eta = (long) (avgTimePerChunk * remaining);
          
          String progress = String.format("%.1f%%", (chunksScanned[0] / (double) totalChunks[0]) * 100);
          String etaStr = formatTime(eta);
          String speedStr = String.format("%.0f", chunksPerSecond);
          
          Component actionBar = miniMessage.deserialize("<yellow>Netherite Scan | <aqua>" + chunksScanned[0] + "/" + totalChunks[0] + 
            " <gray>(" + progress + ") | <green>" + speedStr + " chunks/s | ETA: " + etaStr);
          requester.sendActionBar(actionBar);
          
          long currentTime = System.currentTimeMillis();
          if (currentTime - lastProgressLog[0] >= 10000) {
            plugin.getLogger().info("[SCAN] Progress: " + chunksScanned[0] + "/" + totalChunks[0] + " (" + progress + ") | " +
              speedStr + " chunks/s | ETA: " + etaStr);
            lastProgressLog[0] = currentTime;
          }
          
          // Completion clears the flag before the report and callback, the same way scanServer
          // does.
          if (chunksScanned[0] >= allChunks.size()) {
            scanRunning = false;
            long totalTime = System.currentTimeMillis() - startTime;
            plugin.getLogger().info("[SCAN] Chunk scanning completed in " + formatTime(totalTime));
            plugin.getLogger().info("[SCAN] Total netherite items found: " + items.size());
            plugin.getLogger().info("========== NETHERITE SCAN FINISHED (CHUNKS ONLY) ==========");
            
            requester.sendMessage(miniMessage.deserialize(prefix + "<green>Scan completed in " + formatTime(totalTime)));
            reportFindings(requester, items);
            callback.run();
            return;
          }
          
          if (scanRunning) {
            Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, this, 1L);
          }
        }
      };
      
      Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, scanTask, 1L);
    });
  }
  
  /**
   * Plain holder for chunk coordinates, with no equals or hashCode. Two instances with the same x
   * and z are therefore different map keys.
   */
  private static class ChunkCoordinate {
    int x, z;
    ChunkCoordinate(int x, int z) {
      this.x = x;
      this.z = z;
    }
  }
  
  /**
   * Adds one entry per matching stack, with its stack size. The player's current position is
   * recorded as the location, not where the item is.
   */
  private void scanPlayerInventory(Player player, List<NetheriteItem> items) {
    Inventory inv = player.getInventory();
    
    for (ItemStack item : inv.getContents()) {
      if (item != null && isNetheriteGear(item.getType())) {
        items.add(new NetheriteItem(
          player.getName(),
          "inventory",
          item.getType(),
          player.getLocation(),
          item.getAmount()
        ));
      }
    }
  }
  
  /**
   * Same as scanPlayerInventory but for the ender chest, again using the player's current position
   * as the location.
   */
  private void scanEnderChest(Player player, List<NetheriteItem> items) {
    Inventory ender = player.getEnderChest();
    
    for (ItemStack item : ender.getContents()) {
      if (item != null && isNetheriteGear(item.getType())) {
        items.add(new NetheriteItem(
          player.getName(),
          "enderchest",
          item.getType(),
          player.getLocation(),
          item.getAmount()
        ));
      }
    }
  }
  
  /**
   * Reads the saved player file from the playerdata folder of the first loaded world, and checks
   * its Inventory and EnderItems lists. Offline finds have no position, so scanNBTItemsCompound
   * gives them the origin of that world. Any error is logged and affects only this player.
   */
  private void scanOfflinePlayerData(OfflinePlayer offlinePlayer, List<NetheriteItem> items) {
    try {
      if (!offlinePlayer.hasPlayedBefore() || offlinePlayer.getName() == null) {
        return;
      }
      
      UUID uuid = offlinePlayer.getUniqueId();
      File playerFile = new File(Bukkit.getWorlds().get(0).getWorldFolder(), "playerdata/" + uuid + ".dat");
      
      if (!playerFile.exists()) {
        return;
      }
      
      ReadWriteNBT nbt = NBT.readFile(playerFile);
      
      ReadWriteNBTCompoundList invList = nbt.getCompoundList("Inventory");
      if (!invList.isEmpty()) {
        // Passing null as the location makes scanNBTItemsCompound substitute (0, 0, 0).
        scanNBTItemsCompound(invList, offlinePlayer.getName(), "inventory", items, null);
      }
      
      ReadWriteNBTCompoundList enderList = nbt.getCompoundList("EnderItems");
      if (!enderList.isEmpty()) {
        scanNBTItemsCompound(enderList, offlinePlayer.getName(), "enderchest", items, null);
      }
    } catch (Exception e) {
      plugin.getLogger().warning("Failed to scan offline player " + offlinePlayer.getName() + ": " + e.getMessage());
    }
  }
  
  /**
   * Turns each stored compound into an ItemStack and keeps only netherite gear. A null location
   * becomes (0, 0, 0) in the first world, so the report's teleport link for these entries points
   * there.
   */
  private void scanNBTItemsCompound(ReadWriteNBTCompoundList list, String player, String type, 
                                    List<NetheriteItem> items, Location location) {
    for (int i = 0; i < list.size(); i++) {
      try {
        ReadWriteNBT compound = list.get(i);
        
        ItemStack item = NBT.itemStackFromNBT(compound);
        
        if (item != null && isNetheriteGear(item.getType())) {
          items.add(new NetheriteItem(
            player,
            type,
            item.getType(),
            location != null ? location : new Location(Bukkit.getWorlds().get(0), 0, 0, 0),
            item.getAmount()
          ));
        }
      } catch (Exception e) {
        // entries that cannot be turned into an item are skipped
      }
    }
  }
  
  /**
   * Looks at every container block entity in an already loaded chunk. Each netherite gear stack
   * lying directly in a container becomes an entry tagged "block", with its block type and a
   * last-used time. Shulker box contents count only toward the stash warning; they are never added
   * as entries.
   */
  private void scanChunk(Chunk chunk, List<NetheriteItem> items) {
    DateTimeFormatter formatter = 
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                         .withZone(ZoneId.systemDefault());

    for (BlockState blockState : chunk.getTileEntities(false)) {
      if (!(blockState instanceof Container container)) continue;
      Location loc = blockState.getLocation();
      String blockType = blockState.getType().name().toLowerCase();

      long lastInteraction = 0L;
      try {
          // The time is read from the first metadata value set under "lastInteraction". It stays
          // 0, and prints as Unknown, when the key is absent or reading it fails.
          if (blockState.hasMetadata("lastInteraction")) {
              lastInteraction = blockState.getMetadata("lastInteraction").get(0).asLong();
          }
      } catch (Exception ignored) {}

      String lastUsedStr = (lastInteraction > 0) 
          ? formatter.format(Instant.ofEpochMilli(lastInteraction)) 
          : "Unknown";

      int totalNetherite = 0;
      
      for (ItemStack item : container.getInventory().getContents()) {
          // Called for every slot, so gear inside shulker boxes is added to the total even though
          // only top-level gear is listed.
          totalNetherite += countNetherite(item);

          if (item != null && isNetheriteGear(item.getType())) {
              items.add(new NetheriteItem("block", blockType, item.getType(), loc, item.getAmount(), lastUsedStr));
          }
      }

      // Fires when the combined gear count, including nested shulker contents, goes above 32.
      // Example: 30 pairs of boots plus 3 helmets gives 33, which logs the warning.
      if (totalNetherite > 32) {
          plugin.getLogger().warning("[SCAN] Suspicious Netherite stash (" + totalNetherite + " ingots) found at: " + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
      }
    }
  }
  
  /**
   * Returns the number of gear items in a stack plus, for any shulker box, the gear found by
   * recursing into its stored items. A shulker inside a shulker is therefore counted too. Null or
   * air gives 0.
   */
  private int countNetherite(ItemStack item) {
    if (item == null || item.getType() == Material.AIR) return 0;
    
    int count = 0;
    Material type = item.getType();
    
    if (isNetheriteGear(type)) count += item.getAmount();

    // Shulker boxes keep their contents in the "minecraft:container" component
    if (type.name().contains("SHULKER_BOX")) {
        try {
            NBTItem nbti = new NBTItem(item);
            ReadWriteNBT components = nbti.getCompound("components");
            if (components != null) {
                ReadWriteNBT container = components.getCompound("minecraft:container");
                if (container != null && container.hasTag("items")) {
                    ReadWriteNBTCompoundList items = container.getCompoundList("items");
                    for (int i = 0; i < items.size(); i++) {
                        ReadWriteNBT itemData = items.get(i).getCompound("item");
                        if (itemData != null) {
                            ItemStack nested = NBT.itemStackFromNBT(itemData);
                            count += countNetherite(nested);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A box whose data cannot be read is logged, and only what was counted before the
            // failure is kept.
            plugin.getLogger().warning("[SCAN] Failed to read shulker box contents: " + e.getMessage());
        }
    }
    
    return count;
  }
  
  /**
   * Matches tools and armour only. NETHERITE_INGOT, NETHERITE_SCRAP and NETHERITE_BLOCK fail every
   * suffix test, while NETHERITE_PICKAXE and NETHERITE_BOOTS pass.
   */
  private boolean isNetheriteGear(Material material) {
    String name = material.name();
    return name.startsWith("NETHERITE_") && (
      name.endsWith("SWORD") ||
      name.endsWith("PICKAXE") ||
      name.endsWith("AXE") ||
      name.endsWith("SHOVEL") ||
      name.endsWith("HOE") ||
      name.contains("HELMET") ||
      name.contains("CHESTPLATE") ||
      name.contains("LEGGINGS") ||
      name.contains("BOOTS")
    );
  }
  
  /**
   * Prints a header, then one line per entry with a clickable block position that runs /tp to the
   * exact coordinates, and the last-used text. An empty list gets a single success line instead.
   */
  private void reportFindings(Player requester, List<NetheriteItem> items) {
    String prefix = ((SMPNetheriteLimiter) plugin).getPrefix();
    if (items.isEmpty()) {
      requester.sendMessage(miniMessage.deserialize(prefix + "<green>✓ Scan complete - No netherite gear found!"));
      return;
    }
    
    requester.sendMessage(miniMessage.deserialize(prefix + "<yellow>=== NETHERITE GEAR SCAN ==="));
    requester.sendMessage(miniMessage.deserialize(prefix + "<yellow>Found " + items.size() + " netherite items:"));
    requester.sendMessage(Component.text(""));
    
    for (NetheriteItem item : items) {
      String itemName = item.material.name().replace("_", " ").toLowerCase();
      String location = String.format("%d, %d, %d", 
        item.location.getBlockX(), 
        item.location.getBlockY(), 
        item.location.getBlockZ()
      );
      
      Component message = Component.text()
        .append(miniMessage.deserialize(prefix))
        .append(Component.text(item.type, NamedTextColor.GRAY))
        .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
        .append(Component.text(item.player, NamedTextColor.WHITE))
        .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
        .append(Component.text(itemName + " x" + item.quantity, NamedTextColor.YELLOW))
        .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
        .append(Component.text("[" + location + "]", NamedTextColor.AQUA)
          .clickEvent(ClickEvent.runCommand("/tp " + item.location.getBlockX() + " " + item.location.getBlockY() + " " + item.location.getBlockZ()))
          .hoverEvent(HoverEvent.showText(Component.text("Click to teleport to this location", NamedTextColor.YELLOW))))
        .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
        .append(Component.text(item.lastUsed, NamedTextColor.GRAY))
        .build();
      
      requester.sendMessage(message);
    }
    
    requester.sendMessage(Component.text(""));
    requester.sendMessage(miniMessage.deserialize(prefix + "<gray>Click coordinates to teleport"));
  }
  
  /**
   * One find. player holds a player name, or "block" for container finds. type holds "inventory",
   * "enderchest" or the lowercased block type name. quantity is the stack size.
   */
  public static class NetheriteItem {
    public String player;
    public String type;
    public Material material;
    public Location location;
    public int quantity;
    public String lastUsed;
    
    /**
     * Player-held items have no interaction time, so lastUsed defaults to Unknown.
     */
    public NetheriteItem(String player, String type, Material material, Location location, int quantity) {
      this(player, type, material, location, quantity, "Unknown");
    }
    
    public NetheriteItem(String player, String type, Material material, Location location, int quantity, String lastUsed) {
      this.player = player;
      this.type = type;
      this.material = material;
      this.location = location;
      this.quantity = quantity;
      this.lastUsed = lastUsed;
    }
  }
}
