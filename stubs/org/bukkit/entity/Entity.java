// Stand-in for the Bukkit API (none can be had here): whatever can die.
package org.bukkit.entity;

public interface Entity {
}
