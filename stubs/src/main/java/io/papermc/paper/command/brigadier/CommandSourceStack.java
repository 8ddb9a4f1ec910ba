/* Stand-in for the Paper server API, written for SMPNetheriteLimiter: not Paper itself. */
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {

    CommandSender getSender();
}
