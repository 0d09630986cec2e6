package me.solvovo.autogroupremove;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.lucko.luckperms.LuckPerms;
import me.lucko.luckperms.api.DataMutateResult;
import me.lucko.luckperms.api.LuckPermsApi;
import me.lucko.luckperms.api.Node;
import me.lucko.luckperms.api.User;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * The API is fetched once, when the class loads, so LuckPerms must already be loaded by first use.
 */
class LuckPermsApiHook {
    private static LuckPermsApi api = LuckPerms.getApi();
    //offline changes run one after another, so a remove can't undo the add that follows it
    private static CompletableFuture<Void> offline = CompletableFuture.completedFuture(null);

    /**
     * LuckPerms exposes a parent group as the permission group.<name>.
     */
    static boolean isPlayerInGroup(ProxiedPlayer player, String group) {
        return player.hasPermission("group." + group);
    }

    /**
     * Returns false for an unparseable duration. Online, it returns true only if the node was set.
     * Offline, it always returns true, and failures in the async load are not reported.
     */
    static synchronized boolean addTempGroup (final String userName, final String group, final String expiry) {
        try {
            Node node = api.getNodeFactory().makeGroupNode(group).setExpiry(DateUtil.parseDateDiff(expiry, true)).build();

            //if player is online use the loaded user, but if player is offline, load user
            ProxiedPlayer p = ProxyServer.getInstance().getPlayer(userName);
            if (p != null && p.isConnected()) {
                //player is online
                User user = getOnlineUser(userName);
                DataMutateResult result = user.setPermission(node);

                if (result == DataMutateResult.SUCCESS) {
                    //save user data to LP
                    api.getUserManager().saveUser(user).thenComposeAsync(v -> api.runUpdateTask());

                    return true;
                }

                //error while adding group to player
                return false;
            }

            //player is offline, look up uuid by name and load user
            offline = offline.exceptionally(e -> null).thenCompose(v -> api.getUserManager().lookupUuid(userName)).thenComposeAsync(uuid -> api.getUserManager().loadUser(uuid, userName).thenComposeAsync(user -> {
                user.setPermission(node);
                return api.getUserManager().saveUser(user).thenComposeAsync(v -> api.runUpdateTask());
            }));

            return true;
        } catch (DateUtil.IllegalDateException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Online players get the real unset result. Offline players always get true, because the
     * change happens asynchronously.
     */
    static synchronized boolean removeTempGroup (final String userName, final String group) {
        ProxiedPlayer p = ProxyServer.getInstance().getPlayer(userName);
        Node node = api.getNodeFactory().makeGroupNode(group).setExpiry(10L).build();

        if (p != null && p.isConnected())
        {
            User user = getOnlineUser(userName);
            DataMutateResult result = user.unsetPermission(node);

            if (result == DataMutateResult.SUCCESS)
            {
                api.getUserManager().saveUser(user).thenComposeAsync(v -> api.runUpdateTask());
                return true;
            }

            return false;
        }

        //player is offline, look up uuid by name and load user
        offline = offline.exceptionally(e -> null).thenCompose(v -> api.getUserManager().lookupUuid(userName)).thenComposeAsync(uuid -> api.getUserManager().loadUser(uuid).thenComposeAsync(user -> {
            user.unsetPermission(node);
            return api.getUserManager().saveUser(user).thenComposeAsync(v -> api.runUpdateTask());
        }));

        return true;
    }

    //look up the uuid of a player name through LP
   static CompletableFuture<UUID> getUUID (final String pName) {
        return api.getUserManager().lookupUuid(pName);
   }

   /**
    * Callers only use this after checking that the player is connected.
    */
   static User getOnlineUser (final String pName) {
        return api.getUser(pName);
   }

    /**
     * Returns the online user's uuid. Callers use its text as the config key, as the offline paths do.
     */
    static UUID getOnlineUUID (final String pName) {
        return api.getUser(pName).getUuid();
    }
}
