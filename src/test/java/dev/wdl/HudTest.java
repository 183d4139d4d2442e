/*
 * Checks how the mod starts with and without KUI present and what its two HUD elements show. It
 * also checks the release check against a local HTTP server. Each test restarts the shared game
 * through Main.start, whose flag decides whether a KuiMod gets registered. The update test points
 * the checker at the server through the wdl.updateUrl system property and flips WdlConfig's
 * checkForUpdates before each restart. The finally blocks put both back and restart with KUI,
 * because every later test runs in the same game.
 */
package dev.wdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.kui.api.KuiMod;
import dev.kui.hud.HudElement;
import dev.wdl.hud.DownloadStatusElement;
import dev.wdl.hud.UpdatePopupElement;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** Start-up with and without KUI, the HUD elements it shows, and the update check against a local server. */
class HudTest extends PlayTest {

    @Test
    void withKuiTheModRegistersItsSettingsAndBothHudElements() throws Exception {
        KuiMod wdl = KuiMod.registered().get(0);
        assertEquals(1, KuiMod.registered().size());
        assertEquals("wdl", wdl.id());
        // The settings screen is built with a null parent here, so the factory must accept null.
        assertInstanceOf(WdlSettingsScreen.class, wdl.settingsScreen(null));
        List<HudElement> elements = wdl.elements();
        DownloadStatusElement status = assertInstanceOf(DownloadStatusElement.class, elements.get(0));
        assertInstanceOf(UpdatePopupElement.class, elements.get(1));
        assertTrue(status.hasContent());
        // text() is private, so it is read by reflection and made accessible first.
        Method text = DownloadStatusElement.class.getDeclaredMethod("text");
        text.setAccessible(true);
        // The 25 is the chunk count captured on joining, and it stays the same after auto-download
        // is paused.
        assertEquals("World Viewer  ·  25 chunks", text.invoke(status));
        // The pill is drawn in the top-right corner.
        assertNotEquals(0, screenshot().getRGB(630, 10) >>> 24);
        play("/wdl auto off");
        assertEquals("Download paused  ·  25 chunks", text.invoke(status));
        // The popup is empty because PlayTest writes checkForUpdates false into the config before
        // the game starts.
        assertFalse(elements.get(1).hasContent());
    }

    @Test
    void withoutKuiTheStartShowsOneNoticeAndRegistersNothing() {
        try {
            // Starting with false leaves the registry empty, and the finally block restarts with
            // KUI for the tests that follow.
            Main.start(GAME, false);
            assertTrue(KuiMod.registered().isEmpty());
            play("tick", "tick");
            // chat() counts only lines added since this test joined, so exactly one notice must
            // have appeared across the restart and two ticks.
            assertEquals(List.of("[Level Viewer] KUI is not installed: HUD elements disabled."), chat());
        } finally {
            Main.start(GAME, true);
        }
    }

    @Test
    void aNewerReleaseIsAnnouncedWithALinkAndTheHudNotice() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The answer sits in a one-element array so the handler lambda reads whatever the test
        // last put in it.
        String[] answer = {"9.10.0"};
        // Port 0 lets the system pick a free loopback port, and the real port is read back into
        // the property.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/versions", exchange -> {
            asked.incrementAndGet();
            // The reply lists the current answer first and an older "0.1" second.
            byte[] body = ("[{\"version_number\":\"" + answer[0] + "\"},{\"version_number\":\"0.1\"}]")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        // This must be set before any restart, since the checker reads the URL when the game
        // starts.
        System.setProperty("wdl.updateUrl", "http://127.0.0.1:" + api.getAddress().getPort() + "/versions");
        try {
            WdlConfig.get().checkForUpdates = true;
            UpdatePopupElement popup = startAndWaitForAnswer(asked, 1);
            play("tick");
            // The last raw Component is read, not chat(), so its siblings and click style can be
            // inspected.
            Component link = mc().gui.getChat().messages().get(mc().gui.getChat().messages().size() - 1);
            assertTrue(link.getString().contains("Update 9.10.0 is available (you have 1.0.0)"), link.getString());
            assertTrue(link.getSiblings().stream().anyMatch(c -> c.getStyle().getClickEvent() instanceof ClickEvent.OpenUrl));
            assertTrue(popup.hasContent());

            // The same version as the one running: no message, no notice.
            answer[0] = "1.0.0";
            int shown = chat().size();
            // Waiting for request 2 ensures the new start has asked again and received "1.0.0"
            // before checking that nothing was shown.
            popup = startAndWaitForAnswer(asked, 2);
            play("tick", "tick");
            assertEquals(shown, chat().size());
            assertFalse(popup.hasContent());

            // With the setting off, nothing is asked.
            WdlConfig.get().checkForUpdates = false;
            Main.start(GAME, true);
            // With no request to wait for, a fixed 300 ms pause gives a wrongly started check the
            // time to show up in the count.
            Thread.sleep(300);
            assertEquals(2, asked.get());
        } finally {
            System.clearProperty("wdl.updateUrl");
            api.stop(0);
            WdlConfig.get().checkForUpdates = false;
            Main.start(GAME, true);
        }
    }

    /** Starts the game afresh and waits until its update check has had the server's answer. */
    private static UpdatePopupElement startAndWaitForAnswer(AtomicInteger asked, int requests) throws Exception {
        // A fresh start builds new HUD elements, so the popup is fetched again from the registry,
        // at index 1.
        Main.start(GAME, true);
        UpdatePopupElement popup = (UpdatePopupElement) KuiMod.registered().get(0).elements().get(1);
        UpdateChecker checker = (UpdateChecker) field(popup, "checker");
        long until = System.currentTimeMillis() + 10_000;
        // Polls every 20 ms until the server has seen the given number of requests and the checker
        // holds a version. It gives up after 10 s without failing, and the caller's asserts catch
        // that case.
        while ((asked.get() < requests || checker.latestVersion() == null) && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        // A short extra pause lets the answer reach the chat and popup after latestVersion is set.
        Thread.sleep(50);
        return popup;
    }
}
