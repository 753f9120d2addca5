// Stand-in for the Bukkit API (none can be had here): the command handed to onCommand.
package org.bukkit.command;

public class Command {
}
