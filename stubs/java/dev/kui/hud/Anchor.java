// Stand-in for KUI's Anchor (the library is not available here): the corners a HUD element can sit in.
package dev.kui.hud;

public enum Anchor {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
