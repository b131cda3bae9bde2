/*
 * Declares the calls a Java program makes on a host's container: creating a control by program id,
 * showing it, moving it and nesting containers. Each call can fail with IOException or
 * AutomationException.
 */
package com.lantelio.ocxhost;

import com.lantelio.jintegra.AutomationException;

import java.io.IOException;

/**
 * A container of ActiveX controls in the Windows host program.
 */
public interface IContainer {

    /** Creates a control of the program id in the container. */
    Object create(String progID) throws IOException, AutomationException;

    void setVisible(boolean visible) throws IOException, AutomationException;

    void move(int left, int top, int cx, int cy) throws IOException, AutomationException;

    /** A container nested in this one. */
    IContainer newContainer() throws IOException, AutomationException;
}
