package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API, which no registry serves: a Canvas that its constructor puts in
 * full-screen mode, nothing more.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
	setFullScreenMode(true);
    }
}
