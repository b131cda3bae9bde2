/*
 * Builds, under a given directory, everything the generator tests read: the two demo sources,
 * their compiled classes and a listing jar. The constructor does all of it, so each instance costs
 * one compiler run and each test gets its own copy.
 */
package com.lantelio.java2com;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

/**
 * Compiles a small interface with overloads and a field, and a class with a field that
 * implements it, and lists them in a jar. The jar's entries carry the class
 * file suffix, a hidden string that reads blank: so they are the class names.
 */
class Java2ComFixture {

    /**
     * Two area overloads, a constant and a three-parameter method give the dispatch-id and wrapper
     * tests distinct signatures to tell apart.
     */
    static final String SHAPE = "package demo;\n"
        + "public interface Shape {\n"
        + "    double UNIT = 1.0;\n"
        + "    double area(double w, double h);\n"
        + "    double area(double r);\n"
        + "    String name(String prefix, int n, boolean upper);\n"
        + "}\n";
    /**
     * The public instance field count is what the type-library tests look for on the implementing
     * class.
     */
    static final String SHAPES = "package demo;\n"
        + "public class Shapes implements Shape {\n"
        + "    public int count;\n"
        + "    public double area(double w, double h) { return w * h; }\n"
        + "    public double area(double r) { return r * r; }\n"
        + "    public String name(String prefix, int n, boolean upper) { return prefix + n; }\n"
        + "}\n";

    /**
     * Directory of the compiled class files; tests pass it as the class path.
     */
    final File classes;
    final File listJar;

    Java2ComFixture(File dir) throws Exception {
        File src = new File(dir, "src/demo");
        src.mkdirs();
        Files.write(new File(src, "Shape.java").toPath(), SHAPE.getBytes());
        Files.write(new File(src, "Shapes.java").toPath(), SHAPES.getBytes());
        classes = new File(dir, "classes");
        // With null streams the compiler uses the standard ones; a nonzero result throws, so no
        // test runs against classes that failed to compile.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
            new File(src, "Shape.java").getPath(), new File(src, "Shapes.java").getPath());
        if (rc != 0) {
            throw new IllegalStateException("javac " + rc);
        }
        listJar = new File(dir, "list.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(listJar))) {
            // The entries have no bodies, because only their names are read.
            out.putNextEntry(new ZipEntry("demo/Shape"));
            out.putNextEntry(new ZipEntry("demo/Shapes"));
        }
    }
}
