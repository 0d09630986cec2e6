/*
 * Starts one proxy on a temporary server folder holding the built plug-in jar, drives it with
 * console lines and checks what they print, the per-player records in config.yml and group
 * expiries read from LuckPerms save lines. All tests share the static buffer, proxy and config
 * file, so each test uses its own player names. Results that arrive later are polled with await
 * rather than read from run's reply.
 */
package me.solvovo.autogroupremove;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.*;

import bungee.ProxyStandIn;
import net.md_5.bungee.config.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job as console lines through the BungeeCord stand-in, which loads the plug-in from its jar.
 */
public class AutoGroupRemoveTest {
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static ProxyStandIn proxy;
    private static File config;

    @BeforeClass
    public static void start () throws Exception {
        File plugins = new File(Files.createTempDirectory("server").toFile(), "plugins");
        plugins.mkdirs();
        // The jar must already be built under target; copying it into plugins lets the proxy
        // detect it at start.
        Files.copy(Paths.get("target/AutoGroupRemove-1.0.jar"), new File(plugins, "AutoGroupRemove.jar").toPath());
        config = new File(plugins, "AutoGroupRemove/config.yml");
        // Redirected before the proxy starts, so every reply and LuckPerms save line lands in out,
        // where run and expiry read it.
        System.setOut(new PrintStream(out, true));
        proxy = ProxyStandIn.start(plugins.getParentFile());
    }

    //what the line printed, results of asynchronous work aside
    private static String run (String line) {
        // The buffer's size before the line marks where this line's output begins.
        int from = out.size();
        proxy.handle(line);
        return out.toString().substring(from);
    }

    private static Configuration record (String name) throws Exception {
        // Derived as ProxyStandIn does at login, so it is the key the player's record sits under.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Reloaded on every call, so polling sees the plug-in's later writes.
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(config).getSection("players." + uuid);
    }

    //the group's expiry in the player's last LuckPerms save, in unix seconds
    private static long expiry (String name, String group) {
        // (?s) lets the greedy .* cross line ends, so group 1 is the text after the last save line
        // for this name.
        Matcher last = Pattern.compile("(?s).*\\[LuckPerms\\] " + name + ": ([^\n]*)").matcher(out.toString());
        Matcher until = Pattern.compile(group + " until (\\S+Z)").matcher(last.lookingAt() ? last.group(1) : "");
        // 0 when there is no such line or it lacks the group with an expiry, e.g. a save showing
        // no groups.
        return until.find() ? Instant.parse(until.group(1)).getEpochSecond() : 0;
    }

    private static void await (Callable<Boolean> done) throws Exception {
        // Polls up to 50 times at 100 ms, about five seconds, then asserts once more.
        for (int i = 0; i < 50 && !done.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    private static void reply (String line, String text) {
        assertTrue(line, run(line).contains(text));
    }

    @Test
    public void startMakesTheConfigAndRegistersTheCommand () throws Exception {
        assertTrue(config.isFile());
        reply("agr", "[AutoGroupRemove] Syntax:");
        reply("autogroupremove", "[AutoGroupRemove] Syntax:");
    }

    @Test
    public void addtempOnlineReplacesTheTemporaryGroupAndRecordsIt () throws Exception {
        run("login Ann");
        run("agr user Ann parent addtemp vip 1d");
        // 1w2d is 7 plus 2 days, so replacing the 1d group should give nine days from now, within
        // 5 seconds.
        long nine = ZonedDateTime.now().plusDays(9).toEpochSecond();
        reply("agr user Ann parent addtemp vip 1w2d", "[CONSOLE] [AutoGroupRemove] AutoTempGroup successfully added!");
        assertEquals(nine, expiry("Ann", "vip"), 5);
        assertTrue(proxy.getPlayer("Ann").hasPermission("group.vip"));
        Configuration record = record("Ann");
        assertEquals("Ann vip 1w2d", record.getString("name") + " " + record.getString("group") + " " + record.getString("time"));
    }

    @Test
    public void addtempOfflineIsRecordedUnderTheUuidAndRenewedAtLogin () throws Exception {
        run("login Bob");
        run("logout Bob");
        // Bob is offline, so the record and save line are awaited rather than read at once.
        reply("agr user Bob parent addtemp vip 1d", "successfully added!");
        await(() -> "vip".equals(record("Bob").getString("group")) && expiry("Bob", "vip") > 0);
        run("agr user Bob parent addtemp vip 2d");
        await(() -> "2d".equals(record("Bob").getString("time")) && expiry("Bob", "vip") > ZonedDateTime.now().plusDays(1).toEpochSecond());
        run("login Bob");
        assertTrue(proxy.getPlayer("Bob").hasPermission("group.vip"));
        assertEquals("2d", record("Bob").getString("time"));
    }

    @Test
    public void removetempUnsetsTheGroupOnlineAndOfflineButNotOneThePlayerLacks () throws Exception {
        run("login Cid");
        run("agr user Cid parent addtemp vip 1d");
        // admin was never added, so removal fails and the vip record stays.
        reply("agr user Cid parent removetemp admin", "AutoTempGroup can't be removed!");
        assertEquals("vip", record("Cid").getString("group"));
        reply("agr user Cid parent removetemp vip and more", "AutoTempGroup successfully removed!");
        assertFalse(proxy.getPlayer("Cid").hasPermission("group.vip"));
        assertTrue(record("Cid").getKeys().isEmpty());

        run("login Dan");
        run("agr user Dan parent addtemp vip 1d");
        run("logout Dan");
        reply("agr user Dan parent removetemp vip", "successfully removed!");
        await(() -> record("Dan").getKeys().isEmpty() && expiry("Dan", "vip") == 0);
    }

    @Test
    public void wrongUseStoresNothing () throws Exception {
        run("login Eve");
        // Too few words, a wrong second or third word, a missing or extra duration and an unknown
        // action each get the syntax reply.
        for (String line : new String[] {"agr user Eve parent addtemp", "agr player Eve parent addtemp vip 1d", "agr user Eve group addtemp vip 1d",
                "agr user Eve parent addtemp vip", "agr user Eve parent addtemp vip 1d 2d", "agr user Eve parent settemp vip 1d"}) {
            reply(line, "[AutoGroupRemove] Syntax:");
        }
        // Sent as Eve's own command; lacking the permission she gets ProxyStandIn's fixed message.
        reply("chat Eve /agr user Eve parent addtemp vip 1d", "[Eve] You do not have permission");
        assertFalse(proxy.getPlayer("Eve").hasPermission("group.vip"));
        assertTrue(record("Eve").getKeys().isEmpty());
    }

    @Test
    public void durationsAddCalendarFieldsAndAnythingElseIsRefused () throws Exception {
        run("login Fay");
        ZonedDateTime now = ZonedDateTime.now();
        // Upper-case units are accepted and 1m means minutes, not months; expected times add
        // calendar fields to now.
        Object[][] durations = {{"1y6mo", now.plusYears(1).plusMonths(6)}, {"3W", now.plusWeeks(3)}, {"1m", now.plusMinutes(1)},
                {"2h30M10S", now.plusHours(2).plusMinutes(30).plusSeconds(10)}};
        for (Object[] duration : durations) {
            run("agr user Fay parent addtemp vip " + duration[0]);
            assertEquals((String) duration[0], ((ZonedDateTime) duration[1]).toEpochSecond(), expiry("Fay", "vip"), 5);
        }
        // Empty, number only, unit only, unknown unit, a separator and leading text are each
        // refused, and the vip group and record stay.
        for (String duration : new String[] {"", "5", "d", "2x", "1d-2h", "x1d"}) {
            reply("agr user Fay parent addtemp vip " + duration, "AutoTempGroup can't be added!");
            assertTrue(proxy.getPlayer("Fay").hasPermission("group.vip"));
            assertEquals("vip", record("Fay").getString("group"));
        }
    }

    @Test
    public void loginRenewsAHeldGroupDropsAGoneOneAndLeavesOthersAlone () throws Exception {
        for (String line : new String[] {"login Gus", "agr user Gus parent addtemp vip 1d", "logout Gus", "login Hal", "agr user Hal parent addtemp vip 1s", "logout Hal"}) {
            run(line);
        }
        // Lets Hal's 1s group pass its expiry before he logs in again.
        Thread.sleep(2000);
        long day = ZonedDateTime.now().plusDays(1).toEpochSecond();
        reply("login Gus", "[LuckPerms] Gus: vip until");
        assertEquals(day, expiry("Gus", "vip"), 5);
        // Hal's group has expired, so login prints nothing and his record is cleared.
        assertEquals("", run("login Hal"));
        assertTrue(record("Hal").getKeys().isEmpty());
        assertEquals("", run("login Ivy"));
        assertTrue(record("Ivy").getKeys().isEmpty());
    }
}
