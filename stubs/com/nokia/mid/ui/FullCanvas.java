/*
 * Stand-in for Nokia's phone UI API, which no registry serves: a Canvas that fills the screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
