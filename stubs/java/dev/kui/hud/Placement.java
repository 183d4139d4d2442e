// Stand-in for KUI's Placement (the library is not available here): only what the mod calls.
package dev.kui.hud;

/** Where a HUD element sits and at what size (100 = natural size). */
public record Placement(Anchor anchor, int scalePercent) {
}
