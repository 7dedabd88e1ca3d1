// Stand-in for the Paper server API: the members of the server that the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getMinecraftVersion();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The online player with this UUID, or null. */
    Player getPlayer(UUID uuid);

    Collection<? extends Player> getOnlinePlayers();

    /** Never null: a player the server has not seen has a null name. */
    OfflinePlayer getOfflinePlayer(UUID uuid);
}
