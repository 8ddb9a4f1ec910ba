/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;

public interface BasicCommand {

    void execute(CommandSourceStack stack, String[] args);

    default Collection<String> suggest(CommandSourceStack stack, String[] args) {
        return List.of();
    }

    default boolean canUse(CommandSender sender) {
        return permission() == null || sender.hasPermission(permission());
    }

    default String permission() {
        return null;
    }
}
