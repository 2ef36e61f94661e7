/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. It holds only the
 * member that GameScreen calls. This stand-in has no Nokia drawing extensions, so the plain
 * Graphics that it is given is handed back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static Graphics getDirectGraphics(Graphics g) {
        return g;
    }
}
