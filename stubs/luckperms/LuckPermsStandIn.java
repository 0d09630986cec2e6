package luckperms;

import static bungee.ProxyStandIn.implement;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import me.lucko.luckperms.LuckPerms;
import me.lucko.luckperms.api.*;
import net.md_5.bungee.api.ProxyServer;

/**
 * Stand-in for the LuckPerms 4 plug-in, which no registry serves: its uuid cache and each user's group
 * nodes with their expiry, in memory, answered through the LuckPerms API.
 */
public class LuckPermsStandIn {
    //lower-case name to uuid, learnt at login, and back
    private static final Map<String, UUID> uuids = new ConcurrentHashMap<>();
    private static final Map<UUID, String> names = new ConcurrentHashMap<>();
    //each user's nodes: [group, temporary] to the expiry in unix seconds, 0 when permanent
    private static final Map<UUID, Map<List<Object>, Long>> nodes = new ConcurrentHashMap<>();

    //registers the API provider, so that LuckPerms.getApi() answers
    public static void start () {
        try {
            Method register = LuckPerms.class.getDeclaredMethod("registerProvider", LuckPermsApi.class);
            register.setAccessible(true);
            register.invoke(null, implement(LuckPermsApi.class, LuckPermsStandIn::api));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    //a player connects: the user is loaded and the name's uuid cached
    public static void login (UUID uuid, String name) {
        uuids.put(name.toLowerCase(Locale.ROOT), uuid);
        names.put(uuid, name);
    }

    //the answer to the proxy's permission checks: a parent group, while its node lasts
    public static boolean hasPermission (UUID uuid, String permission) {
        return held(uuid).keySet().stream().anyMatch(node -> permission.equals("group." + node.get(0)));
    }

    //the user's nodes, less those past their expiry, as the expiry task removes them
    private static Map<List<Object>, Long> held (UUID uuid) {
        Map<List<Object>, Long> held = nodes.computeIfAbsent(uuid, key -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis() / 1000;
        held.values().removeIf(expiry -> expiry != 0 && expiry <= now);

        return held;
    }

    //LuckPermsApi, UserManager and NodeFactory
    private static Object api (Object self, Method member, Object[] args) {
        switch (member.getName()) {
            case "getUser":
                return ProxyServer.getInstance().getPlayer((String) args[0]) == null ? null : user(uuids.get(((String) args[0]).toLowerCase(Locale.ROOT)));
            case "getUserManager":
            case "getNodeFactory":
                return implement(member.getReturnType(), LuckPermsStandIn::api);
            case "runUpdateTask":
                return CompletableFuture.completedFuture(null);
            case "lookupUuid":
                return CompletableFuture.completedFuture(uuids.get(((String) args[0]).toLowerCase(Locale.ROOT)));
            case "loadUser":
                return CompletableFuture.completedFuture(user((UUID) args[0]));
            case "saveUser":
                UUID uuid = ((User) args[0]).getUuid();
                String groups = held(uuid).entrySet().stream()
                        .map(node -> node.getKey().get(0) + (node.getValue() == 0 ? "" : " until " + Instant.ofEpochSecond(node.getValue())))
                        .collect(Collectors.joining(", "));
                System.out.println("[LuckPerms] " + names.get(uuid) + ": " + (groups.isEmpty() ? "no groups" : groups));
                return CompletableFuture.completedFuture(null);
            case "makeGroupNode":
                long[] expiry = {0};
                return implement(Node.Builder.class, (builder, method, a) -> {
                    switch (method.getName()) {
                        case "setExpiry":
                            expiry[0] = (Long) a[0];
                            return builder;
                        case "build":
                            return node((String) args[0], expiry[0]);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
            default:
                throw new UnsupportedOperationException(member.getName());
        }
    }

    private static Node node (String group, long expiry) {
        return implement(Node.class, (self, method, args) -> {
            switch (method.getName()) {
                case "getGroupName":
                    return group;
                case "isTemporary":
                    return expiry != 0;
                case "getExpiryUnixTime":
                    return expiry;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    //a node matches one held for the same group with the same temporariness, whatever its expiry
    private static User user (UUID uuid) {
        return implement(User.class, (self, method, args) -> {
            switch (method.getName()) {
                case "getUuid":
                    return uuid;
                case "setPermission":
                    Node node = (Node) args[0];
                    Long before = held(uuid).putIfAbsent(Arrays.asList(node.getGroupName(), node.isTemporary()), node.isTemporary() ? node.getExpiryUnixTime() : 0L);
                    return before == null ? DataMutateResult.SUCCESS : DataMutateResult.ALREADY_HAS;
                case "unsetPermission":
                    Node unset = (Node) args[0];
                    return held(uuid).remove(Arrays.asList(unset.getGroupName(), unset.isTemporary())) != null ? DataMutateResult.SUCCESS : DataMutateResult.LACKS;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
