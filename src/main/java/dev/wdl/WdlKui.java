/*
 * Registers the mod with Kui under id "wdl" with an accent colour, a settings screen factory and
 * two HUD elements, one of which uses the given update checker.
 */
package dev.wdl;

import dev.kui.api.KuiMod;
import dev.wdl.hud.DownloadStatusElement;
import dev.wdl.hud.UpdatePopupElement;

final class WdlKui {
    private WdlKui() {
    }

    static void register(UpdateChecker updateChecker) {
        KuiMod.of("wdl", "World Viewer")
                .accent(0xFF9B3D)
                .settings(WdlSettingsScreen::new)
                .element(new DownloadStatusElement())
                .element(new UpdatePopupElement(updateChecker))
                .register();
    }
}
