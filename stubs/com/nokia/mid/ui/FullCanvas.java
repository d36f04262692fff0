// Stand-in for the Nokia UI API on MicroEmulator, which does not serve it: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that takes the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
