/*
 * Tests the licence tool two ways: through its command line, run in a child JVM exactly as a user
 * would start it, and through its private methods, called by reflection on a fresh instance. A
 * small jar built in the temporary folder puts the licence entry between two ordinary entries.
 * Removing the licence must rebuild that jar without the entry while keeping the other entries'
 * order and bytes. Adding a licence must then stop and leave the jar byte for byte as it was. A
 * licence manager must refuse both to load and to create a licence when none is present.
 */
package com.dorrotor.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JintegraLicenseToolTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards, so the check that only
     * product.jar remains sees nothing from other tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The licence entry's name in a jar is one of the tool's hidden names, so it reads blank. */
    private static final String LICENCE_ENTRY = "";

    /** Runs the tool as a user does, in its own JVM; answers its exit code and standard error. */
    private static Object[] runTool(String... args) throws Exception {
        // Uses the same java binary and class path as the test JVM, so the child sees the tool
        // exactly as it was compiled here.
        List<String> command = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            JintegraLicenseTool.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard output is discarded, so the child can only block on standard error, and that is
        // read to its end before waitFor.
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String err = new String(process.getErrorStream().readAllBytes());
        // Answers the exit code, boxed as an Integer, at index 0 and the standard-error text at
        // index 1.
        return new Object[] {process.waitFor(), err};
    }

    private static Object invoke(String method, String arg) throws Exception {
        Method m = JintegraLicenseTool.class.getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        try {
            return m.invoke(new JintegraLicenseTool(), arg);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so that callers see the tool method's own exception.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void commandLine() throws Exception {
        Object[] usage = runTool();
        assertEquals(0, usage[0]);
        // With no arguments the tool exits 0, and a single line separator is all it writes to
        // standard error.
        assertEquals(System.lineSeparator(), usage[1]);

        // the list command's name is blank: it prints the version, then, with no
        // product jar to be found, the lines it prints for none
        Object[] list = runTool("");
        assertEquals(0, list[0]);
        // A limit of -1 keeps trailing empty pieces, so an empty piece after the last separator
        // counts towards the expected 5.
        String[] lines = ((String) list[1]).split(System.lineSeparator(), -1);
        assertEquals(com.lantelio.jintegra.Version.getVersion(), lines[0]);
        assertEquals(5, lines.length);

        // An unknown command still exits 0, and its name must appear on standard error.
        Object[] unknown = runTool("frobnicate");
        assertEquals(0, unknown[0]);
        assertTrue((String) unknown[1], ((String) unknown[1]).contains("frobnicate"));
    }

    private File jarWithLicence() throws Exception {
        File jar = folder.newFile("product.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("a.txt"));
            out.write("first".getBytes());
            out.putNextEntry(new JarEntry(LICENCE_ENTRY));
            out.write("licence".getBytes());
            out.putNextEntry(new JarEntry("lib/b.bin"));
            // An entry of 5000 identical bytes after the licence entry checks that a larger body
            // is copied intact, not only short ones.
            byte[] big = new byte[5000];
            Arrays.fill(big, (byte) 7);
            out.write(big);
        }
        return jar;
    }

    @Test
    public void removeRebuildsTheJarWithoutTheLicenceEntry() throws Exception {
        File jar = jarWithLicence();
        // Confirms the entry is there first, so the FALSE after the rebuild shows a removal rather
        // than an entry that never existed.
        assertEquals(Boolean.TRUE, invoke("hasJarEntry", jar.getPath()));

        invoke("rebuildJar", jar.getPath());

        assertEquals(Boolean.FALSE, invoke("hasJarEntry", jar.getPath()));
        try (JarFile rebuilt = new JarFile(jar)) {
            List<String> names = new ArrayList<>();
            for (JarEntry e : Collections.list(rebuilt.entries())) {
                names.add(e.getName());
            }
            assertEquals(Arrays.asList("a.txt", "lib/b.bin"), names);
            assertEquals("first", new String(read(rebuilt, "a.txt")));
            byte[] big = new byte[5000];
            Arrays.fill(big, (byte) 7);
            assertArrayEquals(big, read(rebuilt, "lib/b.bin"));
        }
        // Only product.jar remains in the folder, so whatever working file the rebuild used has
        // been deleted or renamed over the original.
        assertEquals(1, jar.getParentFile().list().length);
    }

    @Test
    public void addStopsWhereTheHiddenLicenceFileNameCannotBeFound() throws Exception {
        File jar = jarWithLicence();
        // Strips the licence first, so the add runs against a jar that lacks the entry.
        invoke("rebuildJar", jar.getPath());
        byte[] before = Files.readAllBytes(jar.toPath());

        // the add command's own method, in its own JVM because its error path exits
        List<String> command = Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), AddCommand.class.getName(), jar.getPath());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        // An exit code of 0 with no "added" line means the method ended the JVM itself; if it had
        // thrown, main would have exited with 1.
        assertEquals(out, 0, process.waitFor());
        assertFalse(out, out.contains("added"));
        // The jar is unchanged byte for byte, so nothing was written before the stop.
        assertArrayEquals(before, Files.readAllBytes(jar.toPath()));
    }

    /** Calls the add command's method, as processArgs does. */
    public static class AddCommand {
        public static void main(String[] args) throws Exception {
            // The line below runs only if this call returns normally.
            invoke("verifyAndPatchJar", args[0]);
            System.out.println("added");
        }
    }

    private static byte[] read(JarFile jar, String name) throws Exception {
        try (InputStream in = jar.getInputStream(jar.getJarEntry(name))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void checkRefusesWithoutALicence() {
        // Each fail sits inside the try but raises AssertionError, which the catch does not take,
        // so a call that returns normally fails the test.
        LicenseManager manager = LicenseManagerFactory.getLicenseManager("");
        try {
            manager.loadLicense();
            fail("a licence was loaded");
        } catch (LicenseException expected) {
        }
        try {
            manager.createLicense();
            fail("a licence was created");
        } catch (LicenseException expected) {
        }
    }
}
