// Stand-in for the Paper server API: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** The player's name, or null when the server has never seen it. */
    String getName();
}
