/*
 * Drives the Swing MainDialog and the AWT ClassicMainDialog on the event thread: it fills their
 * fields with the fixture's paths, presses Generate and reads the written type library. The Swing
 * test renames the Shape interface and one area overload through the names dialog, regenerates,
 * and finds the new names. It also opens the licence dialog with a wrong code and saves, then
 * reloads, the settings in a new window. The classic test maps Shape to a new COM name through the
 * AWT names dialog. Modal dialogs are opened with invokeLater and found by polling, because
 * invokeAndWait would not return until they closed.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.List;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives both main windows as a user does; needs a display (CI runs Xvfb). */
public class WindowsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt before every test by compileClasses, together with a fresh out folder.
     */
    private Java2ComFixture fixture;
    private File out;

    @Before
    public void compileClasses() throws Exception {
        fixture = new Java2ComFixture(folder.getRoot());
        out = folder.newFolder("out");
    }

    /**
     * Runs the task on the event thread and waits; an Exception is carried back and rethrown here,
     * while an Error reaches invokeAndWait and comes back wrapped in InvocationTargetException.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Waits for a modal dialog that an action opened. */
    private static <W extends Window> W await(Class<W> type) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about 10 seconds, before failing.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                // isShowing skips windows that exist but are not, or are no longer, on screen.
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * out/ShapesLib, because ShapesLib is the library name typed into each window.
     */
    private String typeLibrary() throws Exception {
        return new String(Files.readAllBytes(new File(out, "ShapesLib").toPath()));
    }

    @Test
    public void swingWindowGeneratesRenamesAndKeepsSettings() throws Exception {
        MainDialog window = onEdt(() -> {
            MainDialog w = new MainDialog();
            w.setVisible(true);
            w.classesField.setText(fixture.listJar.getPath());
            w.outputField.setText(out.getPath());
            w.libNameField.setText("ShapesLib");
            w.classPathField.setText(fixture.classes.getPath());
            // The assertion right after relies on generation finishing inside this click.
            w.generateButton.doClick();
            return w;
        });
        assertTrue(typeLibrary(), typeLibrary().contains("demo.Shape.area(double)"));

        // invokeLater, because the click opens a modal dialog, and waiting on the event thread
        // would block until the dialog closed.
        SwingUtilities.invokeLater(() -> window.namesButton.doClick());
        ClassNameDialog names = await(ClassNameDialog.class);
        onEdt(() -> {
            ClassPropertyPanel panel = names.classPanel;
            ClassNode shape = null;
            // Searches the root's direct children for Shape by its full name, which has the form
            // Class.toString gives.
            for (int i = 0; i < panel.tree.getModel().getChildCount(panel.tree.getModel().getRoot()); i++) {
                ClassNode node = (ClassNode) panel.tree.getModel().getChild(panel.tree.getModel().getRoot(), i);
                if ("interface demo.Shape".equals(node.getFullClassname())) {
                    shape = node;
                }
            }
            // The node must be selected before the edits below, which act on the mapping panel.
            panel.tree.setSelectionPath(new TreePath(shape.getPath()));
            MappingPanel mapping = panel.mappingPanel;
            mapping.nameField.setText("Figure");
            // postActionEvent fires the field's action listeners as if Enter had been pressed;
            // setText alone fires none, so the new name would not be committed.
            mapping.nameField.postActionEvent();
            for (int row = 0; row < shape.getFieldCount(); row++) {
                // Matching on the signature's end picks only the one-argument area overload, since
                // the other ends in area(double,double).
                if (shape.getFieldSignature(row).endsWith("area(double)")) {
                    mapping.tableModel.setValueAt("circleArea", row, MappingTableModel.columnComName);
                }
            }
            // Calls the dialog's handler with okButton as the source; the assertion below checks
            // that this stores the mapping back into window.mappings.
            names.actionPerformed(new ActionEvent(field(names, "okButton"), ActionEvent.ACTION_PERFORMED, ""));
            return null;
        });
        assertEquals("Figure", window.mappings.get("interface demo.Shape"));

        onEdt(() -> {
            window.generateButton.doClick();
            return null;
        });
        String idl = typeLibrary();
        assertTrue(idl, idl.contains("Figure"));
        assertTrue(idl, idl.contains("circleArea"));

        // the licence dialog opens from the window, and a code that is not the company's digest is refused
        boolean[] shownAndAccepted = onEdt(() -> {
            window.licenseButton.doClick();
            window.license.companyField.setText("Example Ltd");
            window.license.emailField.setText("someone@example.com");
            window.license.codeField.setText("00000000000000000000000000000000");
            return new boolean[] {window.license.frame.isShowing(), window.license.isValid()};
        });
        assertTrue(shownAndAccepted[0]);
        assertEquals(false, shownAndAccepted[1]);
        onEdt(() -> {
            window.license.frame.dispose();
            return null;
        });

        File settings = new File(folder.getRoot(), "saved.xml");
        MainDialog reloaded = onEdt(() -> {
            // The old window is disposed before a new one loads the file, so the reloaded values
            // can only come from saved.xml.
            window.saveSettings(settings);
            window.dispose();
            MainDialog w = new MainDialog();
            w.loadSettings(settings);
            return w;
        });
        assertEquals(fixture.listJar.getPath(), reloaded.classesField.getText());
        assertEquals(fixture.classes.getPath(), reloaded.classPathField.getText());
        onEdt(() -> {
            reloaded.dispose();
            return null;
        });
    }

    /**
     * getDeclaredField finds fields on the owner's own class only, not on its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void classicWindowGeneratesAndEditsNames() throws Exception {
        ClassicMainDialog window = onEdt(() -> {
            ClassicMainDialog w = new ClassicMainDialog();
            w.setVisible(true);
            w.classesField.setText(fixture.listJar.getPath());
            w.outputField.setText(out.getPath());
            w.libNameField.setText("ShapesLib");
            w.classPathField.setText(fixture.classes.getPath());
            // The AWT window has no doClick, so its actionPerformed is called with generateButton
            // as the source.
            w.actionPerformed(new ActionEvent(w.generateButton, ActionEvent.ACTION_PERFORMED, ""));
            return w;
        });
        assertTrue(typeLibrary(), typeLibrary().contains("demo.Shape.area(double)"));

        SwingUtilities.invokeLater(() ->
            window.actionPerformed(new ActionEvent(window.namesButton, ActionEvent.ACTION_PERFORMED, "")));
        NameMappingDialog names = await(NameMappingDialog.class);
        String[] items = onEdt(() -> {
            // The dialog's controls are private, so they are read by reflection through field.
            Choice classes = (Choice) field(names, "classChoice");
            classes.select("demo.Shape");
            // Choice.select fires no item event, so the handler is called directly to fill the
            // member choice.
            names.itemStateChanged(new ItemEvent(classes, ItemEvent.ITEM_STATE_CHANGED, "demo.Shape", ItemEvent.SELECTED));
            Choice members = (Choice) field(names, "memberChoice");
            // Four members: the constant UNIT, the two area overloads and name.
            assertEquals(4, members.getItemCount());
            ((TextField) field(names, "comNameField")).setText("Figure");
            names.actionPerformed(new ActionEvent(field(names, "addClassButton"), ActionEvent.ACTION_PERFORMED, ""));
            String[] listed = ((List) field(names, "mappingList")).getItems();
            // The items are read before closeButton closes the dialog.
            names.actionPerformed(new ActionEvent(field(names, "closeButton"), ActionEvent.ACTION_PERFORMED, ""));
            return listed;
        });
        assertEquals(1, items.length);
        assertTrue(items[0], items[0].startsWith("interface demo.Shape") && items[0].contains("Figure"));
        // the list's separators are hidden strings, so the one mapping it leaves has a blank key
        assertEquals(1, window.mappings.size());
        onEdt(() -> {
            window.dispose();
            return null;
        });
    }
}
