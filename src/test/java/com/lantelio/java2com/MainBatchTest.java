/*
 * Runs the java2com generator in batch mode: once as a child JVM that reads a settings file, and
 * once in process through writeTypeLibrary and the generated wrapper. Both runs stop at a helper
 * file that cannot be opened, which happens after the type library is written. The in-process test
 * takes each member's dispatch id from the type-library text, as the 8 hex digits just before the
 * member's declaration. It then checks that the wrapper source carries the same id after the
 * member's name and a line separator. The last test checks that two arguments print only the
 * usage.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainBatchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void settingsFileRunWritesTheTypeLibrary() throws Exception {
        File dir = folder.getRoot();
        Java2ComFixture fixture = new Java2ComFixture(dir);
        File settings = new File(dir, "settings.xml");
        // Element names as they stand: version carries the listing jar and optional carries the
        // compiled-class directory; the remaining elements are empty.
        Files.write(settings.toPath(), ("<settings>\n<version>list.jar</version>\n<source/>\n<target/>\n"
            + "<classes/>\n<members/>\n<optional>classes</optional>\n</settings>\n").getBytes());
        // the output directory and the library name are read under hidden attribute names: both read "null"
        new File(dir, "null").mkdir();

        // The child runs in dir, so the relative settings.xml and the null directory resolve
        // there.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), Main.class.getName(), "settings.xml")
            .directory(dir).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        // Exit code 1 is the run reporting its failure after the type library has already been
        // written.
        assertEquals(out, 1, process.waitFor());

        // The library lands at null/null: the directory made above, with a file of the same name
        // inside it.
        String idl = new String(Files.readAllBytes(new File(dir, "null/null").toPath()));
        assertTrue(idl, idl.contains("demo.Shape"));
        assertTrue(idl, idl.contains("public abstract java.lang.String demo.Shape.name(java.lang.String,int,boolean)"));
        assertTrue(idl, idl.contains("public int demo.Shapes.count"));
        // the helper file's whole name is hidden: the run stops there, before the wrappers, and says it failed
        assertTrue(out, out.contains(FileNotFoundException.class.getName()));
        // The output directory holds only the library, so no wrapper file was written.
        assertEquals(Arrays.asList("null"), Arrays.asList(new File(dir, "null").list()));
    }

    @Test
    public void typeLibraryAndWrappersCarryEachMethod() throws Exception {
        File dir = folder.getRoot();
        Java2ComFixture fixture = new Java2ComFixture(dir);
        // Loads the compiled demo classes, so that both writeTypeLibrary and getClassForName can
        // resolve demo.Shape.
        GenNetClassLoader.createClassLoader(new String[] {fixture.classes.getPath()});
        File out = folder.newFolder("out");
        try {
            Main.writeTypeLibrary(out.getPath(), fixture.listJar.getPath(), "ShapesLib", null, new Hashtable());
            fail("the helper file has a hidden name");
        } catch (FileNotFoundException expected) {
        }
        // The library is read after the exception, which proves it was written before the helper
        // file failed.
        String idl = new String(Files.readAllBytes(new File(out, "ShapesLib").toPath()));
        Class shape = GenNetClassLoader.getClassForName("demo.Shape");
        // Overloads are picked by exact parameter types; Method.toString gives strings such as
        // "public abstract double demo.Shape.area(double)", which are searched for verbatim.
        Method[] methods = {
            shape.getMethod("name", String.class, int.class, boolean.class),
            shape.getMethod("area", double.class),
            shape.getMethod("area", double.class, double.class)};
        String[] dispIds = new String[methods.length];
        for (int i = 0; i < methods.length; i++) {
            // the dispatch id stands right before the method's declaration
            Matcher m = Pattern.compile("([0-9a-f]{8})" + Pattern.quote(methods[i].toString())).matcher(idl);
            assertTrue(idl, m.find());
            dispIds[i] = m.group(1);
        }
        // Three methods, two of them named area, must still yield three distinct ids.
        assertEquals("the overloads have dispatch ids of their own", 3, Arrays.stream(dispIds).distinct().count());
        assertTrue(idl, idl.contains("public int demo.Shapes.count"));

        // classesAnalyzed is filled by the writeTypeLibrary call above, mapping each Class to its
        // ComWrapperGenerator, so this lookup must come after it.
        Hashtable analyzed = Main.classesAnalyzed;
        ComWrapperGenerator wrapper = (ComWrapperGenerator) analyzed.get(shape);
        wrapper.generate(null, out.getPath());
        String source = new String(Files.readAllBytes(
            new File(out, ComWrapperGenerator.formatUuid(wrapper.getIid())).toPath()));
        // The expected text has each parameter type followed directly by its position, for example
        // String0 int1 boolean2.
        assertTrue(source, source.contains("java.lang.String namejava.lang.String0int1boolean2)"));
        assertTrue(source, source.contains("double areadouble0double1)"));
        for (int i = 0; i < methods.length; i++) {
            // Each method's name must be followed by a line separator and the same id the type
            // library gave it.
            assertTrue(source, source.contains(methods[i].getName() + System.lineSeparator() + dispIds[i]));
        }
        // the field too has the dispatch id that the type library gives it
        Matcher unit = Pattern.compile("([0-9a-f]{8})" + Pattern.quote(shape.getField("UNIT").toString())).matcher(idl);
        assertTrue(idl, unit.find());
        assertTrue(source, source.contains("UNIT" + System.lineSeparator() + unit.group(1)));
    }

    @Test
    public void twoArgumentsPrintTheUsage() throws Exception {
        // System.out is restored in finally, so an exception from main cannot leave later tests
        // printing into this buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[] {"a", "b"});
        } finally {
            System.setOut(old);
        }
        // the usage text is a hidden string: one blank line
        assertEquals(System.lineSeparator(), out.toString());
    }
}
