// Stand-in for the Bukkit API (none can be had here).
package org.bukkit.event;

public interface Listener {
}
