package com.lantelio.ocxhost;

/*
 * Stand-in for the Windows program that hosts ActiveX controls for Container. It keeps what a
 * Container asks of it on its own state: the controls it created, whether it is visible, where
 * it is, and the containers it made. It shows nothing: the real host creates and shows the
 * controls on Windows. StandInActivator hands it out.
 */
public class StandInHost implements IContainer {

    public boolean visible = true;
    public int left;
    public int top;
    public int width;
    public int height;
    /** How many controls and nested containers it made. */
    public int controls;
    public int containers;

    /** A control that the host created. */
    public static class Control {
        public final String progID;

        Control(String progID) {
            this.progID = progID;
        }
    }

    public Object create(String progID) {
        controls++;
        return new Control(progID);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void move(int left, int top, int cx, int cy) {
        this.left = left;
        this.top = top;
        this.width = cx;
        this.height = cy;
    }

    public IContainer newContainer() {
        containers++;
        return new StandInHost();
    }
}
