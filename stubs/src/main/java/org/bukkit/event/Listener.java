// Stand-in for the Bukkit API's listener mark (server stand-in, see README.md).
package org.bukkit.event;

public interface Listener {
}
