/*
 * Plugin entry point that loads config.yml into a static Configuration and exposes it, with the
 * plugin instance, through static getters used by the command and the join listener. onEnable sets
 * the instance, builds the YAML provider and loads the file before it registers the listener and
 * the command, because both of them read the configuration.
 */
package me.solvovo.autogroupremove;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class AutoGroupRemove extends Plugin {

    private static Configuration configuration;
    private static ConfigurationProvider configp;
    private static AutoGroupRemove plugin;

    static Configuration getConfiguration () {
        return configuration;
    }

    @Override
    public void onEnable() {
        plugin = this;

        // The provider must exist before reloadConfig runs, because the load goes through it.
        configp = ConfigurationProvider.getProvider(YamlConfiguration.class);
        reloadConfig();

        getProxy().getPluginManager().registerListener(plugin, new PlayerListener(plugin));
        getProxy().getPluginManager().registerCommand(plugin, new AGRCommand());
    }

    /**
     * Copies the bundled config.yml only when no file exists, so edits on disk are kept; a failed
     * copy is only printed, and the load that follows may then fail.
     */
    private void reloadConfig () {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }

        File file = new File(getDataFolder(), "config.yml");

        if (!file.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // If the file can't be read, the plug-in is not enabled, as when it is malformed.
            configuration = configp.load(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * Overwrites config.yml with the whole in-memory configuration. It is also called from async
     * callbacks, so one save runs at a time.
     */
    synchronized void saveConfig () {
        try {
            configp.save(configuration, new File(getDataFolder(), "config.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static AutoGroupRemove getPlugin () {
        return plugin;
    }
}
