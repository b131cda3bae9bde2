package com.lantelio.java2com;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closes a window when its close box is pressed.
 */
class WindowCloseListener extends WindowAdapter {

    private final Window window;

    WindowCloseListener(Window window) {
        this.window = window;
    }

    public void windowClosing(WindowEvent e) {
        window.dispose();
    }
}
