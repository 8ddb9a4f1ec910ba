/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

/** An online player; what reaches them is printed by the server, naming them. Ops hold every permission. */
public class Player extends OfflinePlayer implements CommandSender {

    private final Inventory inventory;
    private final Inventory enderChest;
    private Location location;
    private boolean op;

    public Player(UUID uniqueId, String name, Location location, Inventory inventory, Inventory enderChest) {
        super(uniqueId, name);
        this.location = location;
        this.inventory = inventory;
        this.enderChest = enderChest;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        this.location = location;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only ops hold permissions here; Bukkit also grants non-ops permissions that default to
        // true.
        return op;
    }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().print(getName(), message);
    }

    public void sendActionBar(Component message) {
        Bukkit.getServer().print(getName() + " action bar", message);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Volume, pitch and location go unused in this stub, unlike Bukkit.
        Bukkit.getServer().print(getName() + " sound", Component.text(sound.name()));
    }
}
