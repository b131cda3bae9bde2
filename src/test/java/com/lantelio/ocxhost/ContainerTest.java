/*
 * Starts a host JVM whose main unlocks the runtime and runs StandInActivator. This JVM reads the
 * binding string that the host prints as its first line, then drives the host through Container
 * and Dispatch. One test creates controls and a nested container and reads the state back through
 * properties. Another checks that getActiveObject and bindUsingMoniker both fail with a fixed
 * code. The last runs the README example against the same host, which is destroyed after all
 * tests.
 */
package com.lantelio.ocxhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lantelio.jintegra.AuthInfo;
import com.lantelio.jintegra.AutomationException;
import com.lantelio.jintegra.DcomTcpTest;
import com.lantelio.jintegra.Dispatch;
import com.lantelio.jintegra.MarshalledCallTest;
import com.lantelio.jintegra.StandInActivator;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A Container drives the stand-in host in another JVM, activated through the stand-in activator. */
public class ContainerTest {

    /** The stand-in host and its activator, started behind the licence gate through the runtime's own unlock. */
    public static class Host {
        public static void main(String[] args) throws Exception {
            MarshalledCallTest.unlockAndDescribe();
            StandInActivator.main(args);
        }
    }

    private static Process host;
    private static String binding;

    @BeforeClass
    public static void start() throws Exception {
        host = DcomTcpTest.jvm(Host.class, "0").start();
        // Blocks until the host prints its first line. If the host exits first, binding is null
        // and every test fails.
        binding = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
    }

    @AfterClass
    public static void stop() {
        host.destroy();
    }

    @Test
    public void aContainerActivatedOnTheHostKeepsWhatItIsAsked() throws Exception {
        Container container = new Container(binding);
        // Two controls are created on the outer container, so controls reports 2. The one created
        // on nested counts only there.
        Dispatch calendar = (Dispatch) container.create("Cal.Calendar");
        container.create("Shell.Explorer");
        container.move(10, 20, 300, 200);
        container.setVisible(false);
        IContainer nested = container.newContainer();
        nested.create("Cal.Calendar");

        assertEquals("Cal.Calendar", calendar.getPropertyByName("progID"));
        assertEquals(new Integer(2), container.getPropertyByName("controls"));
        assertEquals("10 20 300 200", container.getPropertyByName("left") + " " + container.getPropertyByName("top") + " "
            + container.getPropertyByName("width") + " " + container.getPropertyByName("height"));
        assertEquals(Boolean.FALSE, container.getPropertyByName("visible"));
        assertEquals(new Integer(1), container.getPropertyByName("containers"));
        assertEquals(new Integer(1), ((Dispatch) nested).getPropertyByName("controls"));
        try {
            // An unknown property name throws NoSuchFieldException whose message is the name.
            container.getPropertyByName("colour");
            fail("no such property");
        } catch (NoSuchFieldException e) {
            assertEquals("colour", e.getMessage());
        }
        container.release();
    }

    @Test
    public void theRunningObjectTableIsWindowsOwn() throws Exception {
        try {
            Container.getActiveObject();
            fail("found");
        } catch (AutomationException e) {
            // Both lookups fail with the same code, compared as a long.
            assertEquals(0x800401e3L, e.getCode());
        }
        try {
            Container.bindUsingMoniker("clock:now");
            fail("bound");
        } catch (AutomationException e) {
            assertEquals(0x800401e3L, e.getCode());
        }
    }

    /** The README's example, as written there. */
    @Test
    public void theReadmeExampleRuns() throws Exception {
        String[] args = {binding};

        AuthInfo auth = new AuthInfo("DOMAIN", "user", "password");
        Dispatch object = new Dispatch("6b1d2e70-0c4f-4a8e-9d3b-5f7a2c1e8b90", args[0], auth);
        // The created control comes back as a Dispatch and is still read after object is released.
        Object control = object.invokeMethodByName("create", new Object[] {"Cal.Calendar"});
        object.release();

        assertEquals("Cal.Calendar", ((Dispatch) control).getPropertyByName("progID"));
    }
}
