/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is only a
 * Canvas that switches itself to full-screen mode; the game keeps its own command list.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
