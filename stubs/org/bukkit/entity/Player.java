// Stand-in for the Bukkit API (none can be had here).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
	UUID getUniqueId();

	String getName();
}
