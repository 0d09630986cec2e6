/*
 * Handles the agr command on the proxy: it checks the argument shape, then asks LuckPermsApiHook
 * to add or remove a temporary group and, on success, mirrors the change into the players section
 * of the shared configuration. Online players are keyed by their loaded uuid at once. Offline
 * players are keyed only after an asynchronous uuid lookup, so the config write can land after the
 * reply has been sent.
 */
package me.solvovo.autogroupremove;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class AGRCommand extends Command {
    AGRCommand () {

        // Registers the command name agr with the permission agr.edit and the alias
        // autogroupremove.
        super("agr", "agr.edit", "autogroupremove");

    }

    @Override
    public void execute(final CommandSender commandSender, final String[] args) {
        // /agr user <name> parent addtemp <group> <time>
        // /agr user <name> parent removetemp <group>
        if (args.length <= 4 || !args[0].equalsIgnoreCase("user") || !args[2].equalsIgnoreCase("parent")){
            commandSender.sendMessage(new ComponentBuilder("[AutoGroupRemove] Syntax:").color(ChatColor.GREEN).create());
            commandSender.sendMessage(new ComponentBuilder("/<agr|autogroupremove> user <name> parent <addtemp|removetemp> <group> <duration>").color(ChatColor.GREEN).create());

            return;
        }

        // addtemp needs exactly six arguments; with five or seven it fails the removetemp test as
        // well and ends in the syntax reply at the end.
        if (args.length == 6 && args[3].equalsIgnoreCase("addtemp")) {
            //remove group first if it already exists, once the duration is known to be readable
            try {
                // If the duration fails to parse, the exception skips the removal, so the player
                // keeps the group they already had.
                DateUtil.parseDateDiff(args[5], true);
                LuckPermsApiHook.removeTempGroup(args[1], args[4]);
            } catch (DateUtil.IllegalDateException e) {
                //addTempGroup refuses it below
            }

            //add group
            if (LuckPermsApiHook.addTempGroup(args[1], args[4], args[5]))
            {
                //successfully added: add to config
                handleAddConfig(args);
                commandSender.sendMessage(new ComponentBuilder("[AutoGroupRemove] AutoTempGroup successfully added!").color(ChatColor.GREEN).create());

            }
            else
            {
                //group not added
                commandSender.sendMessage(new ComponentBuilder("[AutoGroupRemove] AutoTempGroup can't be added!").color(ChatColor.GREEN).create());
            }

            return;
        }

        // removetemp accepts five or more arguments and ignores any that come after the group.
        if (args[3].equalsIgnoreCase("removetemp")) {
            //remove player from group
            if (LuckPermsApiHook.removeTempGroup(args[1], args[4]))
            {
                //remove from config
                handleRmConfig(args[1]);
                commandSender.sendMessage(new ComponentBuilder("[AutoGroupRemove] AutoTempGroup successfully removed!").color(ChatColor.GREEN).create());
            }
            else
            {
                commandSender.sendMessage(new ComponentBuilder("[AutoGroupRemove] AutoTempGroup can't be removed!").color(ChatColor.GREEN).create());
            }

            return;
        }

        commandSender.sendMessage(new ComponentBuilder("[AutoGroupRemove] Syntax:").color(ChatColor.GREEN).create());
        commandSender.sendMessage(new ComponentBuilder("/<agr|autogroupremove> user <name> parent <addtemp|removetemp> <group> <duration>").color(ChatColor.GREEN).create());
    }

    /**
     * Deletes the player's whole players entry, whatever group it holds, since each player has at
     * most one entry keyed by uuid.
     */
    private void handleRmConfig (final String pName) {
        ProxiedPlayer p = ProxyServer.getInstance().getPlayer(pName);

        if (p != null && p.isConnected()) {
            //online player
            AutoGroupRemove.getConfiguration().set("players." + LuckPermsApiHook.getOnlineUUID(pName), null);
            AutoGroupRemove.getPlugin().saveConfig();

            return;
        }

        // For an offline player the entry is cleared in the lookup callback, off the command
        // thread, which is why saveConfig is synchronized.
        LuckPermsApiHook.getUUID(pName).thenAcceptAsync(uuid -> {
            AutoGroupRemove.getConfiguration().set("players." + uuid, null);
            AutoGroupRemove.getPlugin().saveConfig();

        });
    }

    /**
     * Stores the name, the group and the raw duration text under players.<uuid>, so a new addtemp
     * for the same player overwrites the earlier group and time; the join listener reads group and
     * time back to re-apply the group.
     */
    private void handleAddConfig (final String[] args) {
        ProxiedPlayer p = ProxyServer.getInstance().getPlayer(args[1]);

        if (p != null && p.isConnected()) {
            AutoGroupRemove.getConfiguration().set("players." + LuckPermsApiHook.getOnlineUUID(args[1]) + ".name", args[1]);
            AutoGroupRemove.getConfiguration().set("players." + LuckPermsApiHook.getOnlineUUID(args[1]) + ".group", args[4]);
            AutoGroupRemove.getConfiguration().set("players." + LuckPermsApiHook.getOnlineUUID(args[1]) + ".time", args[5]);
            AutoGroupRemove.getPlugin().saveConfig();

            return;
        }

        LuckPermsApiHook.getUUID(args[1]).thenAcceptAsync(uuid -> {
            AutoGroupRemove.getConfiguration().set("players." + uuid + ".name", args[1]);
            AutoGroupRemove.getConfiguration().set("players." + uuid + ".group", args[4]);
            AutoGroupRemove.getConfiguration().set("players." + uuid + ".time", args[5]);
            AutoGroupRemove.getPlugin().saveConfig();

        });
    }

}
