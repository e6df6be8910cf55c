/*
 * Serves stubs/update-feed/updates.xml from a JDK HttpServer on a loopback port and points the
 * updater URL preference at it, then checks which updates UpdateFeed.refresh makes available. One
 * test fetches the real path. The other asks for a path with no context, which the server answers
 * with 404.
 */
package bratenia.ccma.application.updater;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.preferences.Preferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

/** Fetches the stub feed (stubs/update-feed/updates.xml) from a loopback server, as the stand-in does. */
class UpdateFeedTest {
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void start() throws IOException {
        System.setProperty("platform.profile.location", Files.createTempDirectory("feed-test").toString());
        assertTrue(ProfilePaths.initProfile());
        Preferences.initialize();
        // The updater is checked with no AppContext left over from earlier test classes.
        AppContext.dispose();
        byte[] feed = Files.readAllBytes(Paths.get("stubs/update-feed/updates.xml"));
        // Port 0 lets the system pick a free port, read back below; backlog 0 selects the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/updates.xml", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            // The length is known from the byte array, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, feed.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) { out.write(feed); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() { server.stop(0); }

    @Test
    void theFeedsMinorUpdateIsOfferedAndNoMajorOne() {
        Preferences.setString("platform.updater.server.url", base + "/updates.xml");
        // refresh(true) returns true for both a successful fetch and a 404, as the next test
        // shows, so the offered updates are what tell them apart.
        assertTrue(UpdateFeed.refresh(true));
        UpdateInfo minor = UpdateFeed.getNewestMinorUpdate();
        assertNotNull(minor);
        // 8501 is the newest build listed in the stub feed.
        assertEquals(8501L, minor.getBuilds().last());
        assertNull(UpdateFeed.getNewestMajorUpdate());
    }

    @Test
    void anUnreachableFeedLeavesNoUpdates() {
        Preferences.setString("platform.updater.server.url", base + "/missing.xml");
        // A missing feed still gives true, but leaves no minor and no major update.
        assertTrue(UpdateFeed.refresh(true));
        assertNull(UpdateFeed.getNewestMinorUpdate());
        assertNull(UpdateFeed.getNewestMajorUpdate());
    }
}
