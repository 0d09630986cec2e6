/*
 * Plays a BungeeCord proxy inside one process: players exist only through login lines, and a
 * message sent to any sender is printed to standard output after its name instead of reaching a
 * connection.
 */
package bungee;

import java.io.*;
import java.lang.reflect.*;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Logger;

import luckperms.LuckPermsStandIn;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy, which no registry serves: it loads the jars in plugins/ with
 * bungeecord-api's PluginManager, and plays the console and the players from text lines.
 */
public class ProxyStandIn extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final File plugins;
    //online players by lower-case name
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", null, permission -> true);

    private ProxyStandIn (File folder) {
        plugins = new File(folder, "plugins");
    }

    public static void main (String[] args) throws IOException {
        ProxyStandIn proxy = start(new File(args.length > 0 ? args[0] : "server"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;

        while ((line = in.readLine()) != null && proxy.handle(line)) {
        }
    }

    //starts on a server folder: LuckPerms first, then the plug-ins, as the proxy loads them
    public static ProxyStandIn start (File folder) {
        ProxyStandIn proxy = new ProxyStandIn(folder);
        ProxyServer.setInstance(proxy);
        LuckPermsStandIn.start();

        proxy.plugins.mkdirs();
        proxy.pluginManager.detectPlugins(proxy.plugins);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        return proxy;
    }

    //runs one console line; false once the line is end
    public boolean handle (String line) {
        String[] words = line.split(" ", 2);

        switch (words[0]) {
            case "end":
                return false;
            case "login":
                String name = words[1];
                UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                LuckPermsStandIn.login(uuid, name);
                ProxiedPlayer player = sender(ProxiedPlayer.class, name, uuid, permission -> LuckPermsStandIn.hasPermission(uuid, permission));
                players.put(name.toLowerCase(Locale.ROOT), player);
                pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
                break;
            case "logout":
                // Only drops the player from the map; unlike BungeeCord, no disconnect event is
                // called.
                players.remove(words[1].toLowerCase(Locale.ROOT));
                break;
            case "chat":
                String[] chat = words[1].split(" /", 2);
                pluginManager.dispatchCommand(getPlayer(chat[0]), chat[1]);
                break;
            default:
                if (!pluginManager.dispatchCommand(console, line)) {
                    System.out.println("Command not found");
                }
        }

        return true;
    }

    //an instance of an interface that answers what its handler knows
    public static <T> T implement (Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    //the console or a player: what is sent to it is printed as plain text
    private <T extends CommandSender> T sender (Class<T> type, String name, UUID uuid, Predicate<String> permission) {
        return implement(type, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "hasPermission":
                    return permission.test((String) args[0]);
                case "isConnected":
                    return players.containsValue(self);
                case "sendMessage":
                    Object text = args[0] instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) args[0]) : args[0];
                    System.out.println("[" + name + "] " + ChatColor.stripColor(String.valueOf(text)));
                    return null;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    // Any other sender method throws, unlike a BungeeCord player or console.
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    @Override public Logger getLogger () { return logger; }
    @Override public PluginManager getPluginManager () { return pluginManager; }
    @Override public File getPluginsFolder () { return plugins; }
    @Override public CommandSender getConsole () { return console; }
    @Override public ProxiedPlayer getPlayer (String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    /**
     * The same permission message for every key and argument, unlike BungeeCord, which looks the
     * key up in its translations.
     */
    @Override public String getTranslation (String name, Object... args) { return "You do not have permission to run this command."; }
    @Override public Collection<String> getDisabledCommands () { return Collections.emptyList(); }

    @Override
    public ProxyConfig getConfig () {
        // Only isLogCommands answers, always false; BungeeCord reads these settings from its
        // config.
        return implement(ProxyConfig.class, (self, method, args) -> {
            if (method.getName().equals("isLogCommands")) {
                return false;
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    //what neither the plug-in nor the PluginManager calls
    private static UnsupportedOperationException unused () {
        return new UnsupportedOperationException();
    }

    /**
     * Each of these throws where BungeeCord answers, e.g. getScheduler and getPlayers, so a
     * plug-in calling them fails.
     */
    @Override public void stop () { throw unused(); }
    @Override public Collection<ProxiedPlayer> getPlayers () { throw unused(); }
    @Override public String getName () { throw unused(); }
    @Override public String getVersion () { throw unused(); }
    @Override public ProxiedPlayer getPlayer (UUID uuid) { throw unused(); }
    @Override public Map<String, ServerInfo> getServers () { throw unused(); }
    @Override public ServerInfo getServerInfo (String name) { throw unused(); }
    @Override public ConfigurationAdapter getConfigurationAdapter () { throw unused(); }
    @Override public void setConfigurationAdapter (ConfigurationAdapter adapter) { throw unused(); }
    @Override public ReconnectHandler getReconnectHandler () { throw unused(); }
    @Override public void setReconnectHandler (ReconnectHandler handler) { throw unused(); }
    @Override public void stop (String reason) { throw unused(); }
    @Override public void registerChannel (String channel) { throw unused(); }
    @Override public void unregisterChannel (String channel) { throw unused(); }
    @Override public Collection<String> getChannels () { throw unused(); }
    @Override public String getGameVersion () { throw unused(); }
    @Override public int getProtocolVersion () { throw unused(); }
    @Override public ServerInfo constructServerInfo (String name, InetSocketAddress address, String motd, boolean restricted) { throw unused(); }
    @Override public ServerInfo constructServerInfo (String name, SocketAddress address, String motd, boolean restricted) { throw unused(); }
    @Override public TaskScheduler getScheduler () { throw unused(); }
    @Override public int getOnlineCount () { throw unused(); }
    @Override public void broadcast (String message) { throw unused(); }
    @Override public void broadcast (BaseComponent... message) { throw unused(); }
    @Override public void broadcast (BaseComponent message) { throw unused(); }
    @Override public Collection<ProxiedPlayer> matchPlayer (String match) { throw unused(); }
    @Override public Title createTitle () { throw unused(); }
    @Override public Unsafe unsafe () { throw unused(); }
}
