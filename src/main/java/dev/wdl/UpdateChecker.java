package dev.wdl;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/**
 * Asks the release API once, in the background, for the newest published version. A newer one is announced
 * in chat with a download link on the next tick in a world, and the HUD notice shows for a few seconds.
 */
public final class UpdateChecker {
    private static final String VERSIONS_URL = "https://api.modrinth.com/v2/project/wdl/version";
    private static final String DOWNLOAD_PAGE = "https://modrinth.com/mod/wdl";
    private static final long POPUP_MS = 10_000L;

    private volatile String latest;
    // Set by the check thread when the answer is newer; cleared by the tick that announces it.
    private volatile boolean announce;
    private volatile long popupUntil;

    public void start() {
        // With checking off no listener is registered and no thread starts.
        if (!WdlConfig.get().checkForUpdates) return;
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        Thread thread = new Thread(this::check, "WDL-UpdateCheck");
        // Daemon, so a hanging request never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private void check() {
        try {
            // The wdl.updateUrl system property overrides the endpoint.
            String url = System.getProperty("wdl.updateUrl", VERSIONS_URL);
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // Thrown into the catch below so a bad status is logged like any failure and latest
            // stays unset.
            if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
            // Versions come newest first.
            JsonArray versions = JsonParser.parseString(response.body()).getAsJsonArray();
            // An empty list announces nothing and logs nothing.
            if (versions.isEmpty()) return;
            String newest = versions.get(0).getAsJsonObject().get("version_number").getAsString();
            latest = newest;
            // latest is written before announce; both are volatile, so a tick that sees announce
            // also sees latest.
            if (isNewer(newest, currentVersion())) announce = true;
        } catch (Exception e) {
            WorldDownloaderClient.LOGGER.warn("[WDL] Update check failed", e);
        }
    }

    private void tick(Minecraft client) {
        if (!announce || client.player == null || client.level == null) return;
        // Cleared before the message so each answer is announced once.
        announce = false;
        popupUntil = System.currentTimeMillis() + POPUP_MS;
        client.player.displayClientMessage(Component.literal("[WDL] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Update " + latest + " is available (you have " + currentVersion() + "). ")
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("Download").withStyle(style -> style
                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(DOWNLOAD_PAGE))).withUnderlined(true))), false);
    }

    /** True for a few seconds after a newer version was announced. */
    public boolean popupActive() {
        // popupUntil starts at 0, so this is false until an announcement.
        return System.currentTimeMillis() < popupUntil;
    }

    /** The newest published version, or null before an answer or after a failure. */
    public String latestVersion() {
        return latest;
    }

    public String currentVersion() {
        // "0" when the mod container is absent, so any published version with a nonzero number
        // counts as newer.
        return FabricLoader.getInstance().getModContainer(WorldDownloaderClient.MOD_ID)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("0");
    }

    /** Compares the dotted numbers one by one; a missing number counts as 0. */
    static boolean isNewer(String candidate, String current) {
        // Splits on runs of non-digits, so "v1.2" gives "", "1", "2" and the empty part counts as
        // 0. "1.10" beats "1.9"; "1.2.0" equals "1.2".
        String[] a = candidate.split("[^0-9]+", -1), b = current.split("[^0-9]+", -1);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = number(a, i), y = number(b, i);
            if (x != y) return x > y;
        }
        return false;
    }

    private static long number(String[] parts, int i) {
        // A digit run beyond long range throws NumberFormatException, which check catches and
        // logs.
        return i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i]) : 0L;
    }
}
