/*
 * Tests how the loaded config answers MpaySdkManager queries and how the speed test of
 * ResponseConfigHolder chooses and caches a host. pick runs pickBestHost directly on the test
 * thread with a 60-second cache under key "k" and returns SdkConstants.bestHost, and cached reads
 * the network cache entry left behind. host starts a local HTTP server that answers after a chosen
 * delay.
 */
package com.netease.mpay.oversea;

import static com.netease.mpay.oversea.login.LoginType.*;
import static org.junit.Assert.*;

import android.graphics.Color;

import com.netease.mpay.oversea.common.SdkConstants;
import com.netease.mpay.oversea.data.LocalCache;
import com.netease.mpay.oversea.login.CacheEntry;
import com.netease.mpay.oversea.task.modules.response.SdkResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

import standin.server.SdkServer;

public class ResponseConfigHolderTest extends SdkTestCase {

    @Test
    public void queriesReadTheLoadedConfig() throws Exception {
        MpaySdkManager m = MpaySdkManager.getInstance();
        // Nothing is enabled before a config is loaded.
        assertFalse(m.isChannelEnabled(GUEST));
        server.setChannel(SdkServer.STEAM, "Steam", false, "");
        server.setChannel(SdkServer.GOOGLE, "Google", true, "play");
        server.setFlag("mode", 2);
        MpaySdkManagerTest.load(this);
        assertTrue(m.isChannelEnabled(GUEST));
        assertFalse(m.isChannelEnabled(STEAM));
        // A disabled channel keeps its label, INHERIT keeps the label the server sends by default,
        // and PSN has none.
        assertEquals("Steam", m.getSteamLabel());
        assertEquals("Inherit code", m.getInheritLabel());
        assertNull(m.getPsnLabel());
        assertEquals("DMM", m.getChannelUrl(DMM));
        assertEquals("Amazon", m.getChannelColorName(AMAZON));
        // The expected color is the low 24 bits of the name's hash as #rrggbb: "DMM".hashCode() is
        // 67812, 0x108e4, giving #0108e4.
        assertEquals(Color.parseColor(String.format("#%06x", "DMM".hashCode() & 0xffffff)), (int) m.getChannelColor(DMM));
        // GOOGLE's "play" leaves the games channel off; after reloading with "games" it is on.
        assertFalse(m.isGamesChannelEnabled());
        assertTrue(m.isModeTwo());
        assertEquals(server.url(), SdkConstants.baseUrl);
        server.setChannel(SdkServer.GOOGLE, "Google", true, "games");
        m.clearCaches();
        MpaySdkManagerTest.load(this);
        assertTrue(m.isGamesChannelEnabled());
    }

    private String pick(String... hosts) {
        SdkResponse.HostTestConfig config = new SdkResponse.HostTestConfig();
        config.key = "k";
        config.cacheSeconds = 60;
        config.hosts.addAll(Arrays.asList(hosts));
        new ResponseConfigHolder.SpeedTestThread(activity, GAME, config).pickBestHost();
        return SdkConstants.bestHost;
    }

    private CacheEntry cached() {
        return new LocalCache(activity, GAME).getNetworkCache().read();
    }

    /**
     * Port 0 lets the system pick a free port; each request sleeps delay ms, then gets a 200 with
     * no body.
     */
    private static HttpServer host(long delay) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", e -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
            }
            e.sendResponseHeaders(200, -1);
            e.close();
        });
        s.start();
        return s;
    }

    @Test
    public void speedTestPicksTheFastestHost() throws Exception {
        String fast = server.url(), def = "http://default.invalid";
        SdkConstants.defaultHost = def;
        // A single candidate is taken without any echo request, yet the result is still cached
        // under the config key.
        assertEquals(fast, pick(fast));
        assertEquals(0, server.hits("/test/echo/"));
        assertEquals("k", cached().key);
        // An unreachable candidate or an empty list falls back to defaultHost, which is then
        // cached.
        assertEquals(def, pick("127.0.0.1:1"));
        assertEquals(def, pick());
        assertEquals(def, cached().host);
        // dead is stopped right after its port is read, so its URL refuses connections; slow
        // answers 60 ms late.
        HttpServer slow = host(60), dead = host(0);
        String slowUrl = "http://127.0.0.1:" + slow.getAddress().getPort();
        String deadUrl = "http://127.0.0.1:" + dead.getAddress().getPort();
        dead.stop(0);
        long now = System.currentTimeMillis();
        // The fast host wins in either order, and the cache keeps it until about now plus 60 s (60
        // cacheSeconds times 1000), within 5 s.
        assertEquals(fast, pick(slowUrl, fast));
        assertEquals(fast, pick(fast, slowUrl));
        slow.stop(0);
        assertEquals(6, server.hits("/test/echo/" + GAME + "/speed"));
        assertEquals(fast, cached().host);
        assertTrue(Math.abs(cached().expireAt - now - 60000) < 5000);
        // With only unreachable hosts the default is cached; one working host among them still
        // wins.
        assertEquals(def, pick(deadUrl, deadUrl));
        assertEquals(def, cached().host);
        assertEquals(fast, pick("127.0.0.1:1", fast));
        // When neither candidate is usable, the cache ends up empty instead of holding the
        // default.
        assertEquals(def, pick("127.0.0.1:1", "ftp.example"));
        assertNull(cached());
    }
}
