package me.solvovo.autogroupremove;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * On every login, reapplies the temp group stored for the player, or drops the record if the group
 * is gone.
 */
public class PlayerListener implements Listener {

    private AutoGroupRemove plugin;

    public PlayerListener(AutoGroupRemove plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PostLoginEvent event) {
        ProxiedPlayer p = event.getPlayer();
        String pName = p.getName();
        // Must be built the same way as the key in AGRCommand's online path, or stored entries are
        // never found.
        String uuid = LuckPermsApiHook.getOnlineUUID(pName).toString();

        //check if the 'players' section has an entry for this uuid
        if (!AutoGroupRemove.getConfiguration().getSection("players").contains(uuid)) {
            return;
        }

        String groupName = AutoGroupRemove.getConfiguration().getString("players." + uuid + ".group");
        String expiry = AutoGroupRemove.getConfiguration().getString("players." + uuid + ".time");

        //check if player still in group
        if (LuckPermsApiHook.isPlayerInGroup(p, groupName)) {
            //yes -> erase, add
            LuckPermsApiHook.removeTempGroup(pName, groupName);
            // The node is rebuilt from the stored duration text, so the expiry is recalculated at
            // this login.
            LuckPermsApiHook.addTempGroup(pName, groupName, expiry);
        } else {
            //player removed in another way -> erase from config
            AutoGroupRemove.getConfiguration().set("players." + uuid, null);
            AutoGroupRemove.getPlugin().saveConfig();
        }
    }
}
