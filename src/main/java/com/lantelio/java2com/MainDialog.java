/*
 * Swing main window of the Java-to-COM tool, and the home of static helpers that ClassicMainDialog
 * uses as well: file choosing, settings load and save, class path set-up and generation. A button
 * press flows through actionPerformed into one of these helpers, which reports to the shared
 * status line. State that lives beyond one action sits in the mappings table, in
 * GenNetClassLoader's static loader and in the generator's id cache. As a result, loading settings
 * or setting a class path affects every later action. Generation needs a non-blank library name
 * without whitespace, then writes the library and appends the licence to it.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The tool's main window: the classes to process, the output directory, the
 * type library's name and an optional class path, with the actions on them.
 */
class MainDialog extends JFrame implements ActionListener {

    final JTextField classesField = new JTextField(40);
    final JTextField outputField = new JTextField(40);
    final JTextField libNameField = new JTextField(40);
    final JTextField classPathField = new JTextField(40);
    /**
     * It is an AWT TextField even in this Swing frame because the static helpers take a TextField,
     * and ClassicMainDialog uses them too.
     */
    final TextField status = new TextField();

    final JButton generateButton = new JButton(Messages.GENERATE);
    final JButton namesButton = new JButton(Messages.NAMES);
    final JButton loadButton = new JButton(Messages.LOAD_SETTINGS);
    final JButton saveButton = new JButton(Messages.SAVE_SETTINGS);
    final JButton licenseButton = new JButton(Messages.LICENSE_INFORMATION);

    /** Java names to COM names, as the names editor leaves them. */
    final Hashtable mappings = new Hashtable();
    /**
     * Passed to generate, which appends this licence to each type library it writes.
     */
    final LicenseDialog license = new LicenseDialog();

    MainDialog() {
        super(Messages.MAIN_DIALOG_TITLE);
        JPanel fields = new JPanel(new GridLayout(0, 2));
        fields.add(new JLabel(Messages.JAVA_CLASSES_AND_INTERFACES));
        fields.add(classesField);
        fields.add(new JLabel(Messages.OUTPUT_DIRECTORY));
        fields.add(outputField);
        fields.add(new JLabel(Messages.NAME_OF_GENERATED_IDL_FILE));
        fields.add(libNameField);
        // The blank label keeps the class path field in the second column without a caption.
        fields.add(new JLabel(""));
        fields.add(classPathField);

        JPanel buttons = new JPanel();
        JButton[] all = {generateButton, namesButton, loadButton, saveButton, licenseButton};
        for (int i = 0; i < all.length; i++) {
            buttons.add(all[i]);
            // All five buttons share this listener, and actionPerformed dispatches on the event
            // source.
            all[i].addActionListener(this);
        }

        getContentPane().add(fields, BorderLayout.NORTH);
        getContentPane().add(buttons, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        // Closing the window disposes the frame rather than only hiding it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pack();
    }

    public static void main(String[] args) {
        // The frame is built and shown on the Swing event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new MainDialog().setVisible(true);
            }
        });
    }

    public void actionPerformed(ActionEvent e) {
        // Every exception from an action is caught and shown translated in the status line, so one
        // failure does not stop later actions.
        try {
            if (e.getSource() == generateButton) {
                generate(classesField.getText(), outputField.getText(), libNameField.getText(),
                    classPathField.getText(), status, mappings, license);
            } else if (e.getSource() == namesButton) {
                editNames();
            } else if (e.getSource() == loadButton) {
                File file = chooseFile(this, Messages.LOAD_SETTINGS_DIALOG_TITLE, FileDialog.LOAD);
                if (file != null) {
                    loadSettings(file);
                }
            } else if (e.getSource() == saveButton) {
                File file = chooseFile(this, Messages.SAVE_SETTINGS_DIALOG_TITLE, FileDialog.SAVE);
                if (file != null) {
                    saveSettings(file);
                }
            } else if (e.getSource() == licenseButton) {
                license.showDialog();
            }
        } catch (Exception ex) {
            status.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
        }
    }

    /**
     * Shows an AWT FileDialog, which blocks until the user picks a file or cancels; a cancel gives
     * a null file name, so the result is null. It takes a Frame so that both main windows can call
     * it.
     */
    static File chooseFile(Frame owner, String title, int mode) {
        FileDialog dialog = new FileDialog(owner, title, mode);
        dialog.setVisible(true);
        return dialog.getFile() == null ? null : new File(dialog.getDirectory(), dialog.getFile());
    }

    /** Analyses the classes and opens the names editor on them. */
    void editNames() throws ClassNotFoundException, IOException {
        useClassPath(classPathField.getText());
        Hashtable classes = Main.analyzeClasses(classesField.getText(), status, libNameField.getText(), mappings);
        // The Swing names editor opens on the analysed classes and the shared mappings table.
        new ClassNameDialog(this, classes, mappings).setVisible(true);
    }

    void loadSettings(File file) throws IOException {
        NameMappingLoader settings = loadSettings(file, mappings, status);
        classesField.setText(settings.classesElement.text);
        // A file with no class path element empties the field.
        classPathField.setText(settings.classPathElement == null ? "" : settings.classPathElement.text);
    }

    /** Reads a settings file: its names join the mappings, its ids the generator's cache. */
    static NameMappingLoader loadSettings(File file, Hashtable mappings, TextField status) throws IOException {
        NameMappingLoader settings = NameMappingLoader.load(file);
        // Names from the file replace any entries with the same key; other keys already in the
        // table are kept.
        mappings.putAll(settings.classNameMap);
        // The file's ids are handed to the generator so later generation can use them.
        ComWrapperGenerator.setGuidCache(settings.uuidsByClass);
        status.setText(Messages.translate(Messages.SETTINGS_LOADED_FROM, file));
        return settings;
    }

    void saveSettings(File file) throws IOException {
        saveSettings(file, classesField.getText(), classPathField.getText(), status);
    }

    static void saveSettings(File file, String classes, String classPath, TextField status) throws IOException {
        NameMappingLoader.save(file, classes, classPath);
        status.setText(Messages.translate(Messages.SETTINGS_SAVED_TO, file));
    }

    static void useClassPath(String classPath) throws IOException {
        // Splits on the platform path separator and drops empty tokens; for example, "a;;b" on
        // Windows gives the two entries a and b.
        StringTokenizer entries = new StringTokenizer(classPath, File.pathSeparator);
        String[] paths = new String[entries.countTokens()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = entries.nextToken();
        }
        // With no entries the previous loader stays in place, so a blank field keeps any class
        // path set earlier.
        if (paths.length > 0) {
            GenNetClassLoader.createClassLoader(paths);
        }
    }

    /**
     * Writes the type library and the wrappers, as the settings file does in
     * batch mode, and stamps the type library with the licence.
     */
    static void generate(String classes, String outputDir, String libName, String classPath,
                         TextField status, Hashtable mappings, LicenseDialog license)
        throws ClassNotFoundException, IOException {
        // Trimming first means a name made only of spaces counts as missing.
        libName = libName.trim();
        if (libName.length() == 0) {
            status.setText(Messages.TYPE_LIBRARY_NAME_NOT_SPECIFIED);
            return;
        }
        // More than one token means whitespace inside the name, so "My Lib" gives 2 tokens and is
        // refused before anything is written.
        if (new StringTokenizer(libName).countTokens() > 1) {
            status.setText(Messages.TYPE_LIBRARY_NAME_NO_WHITESPACE);
            return;
        }
        // The class path must be in place before writeTypeLibrary loads the classes.
        useClassPath(classPath);
        // The licence goes into the file at outputDir/libName, the trimmed name exactly as typed.
        File typeLibrary = new File(outputDir, libName);
        try {
            Main.writeTypeLibrary(outputDir, classes, libName, status, mappings);
        } finally {
            if (typeLibrary.isFile()) {
                // The stream is opened in append mode, so the licence text follows whatever the
                // file already holds; it is given this JVM's os.arch.
                PrintStream out = new PrintStream(new FileOutputStream(typeLibrary, true));
                license.writeLicense(out, System.getProperty("os.arch"));
                // Closing flushes the appended licence to the file.
                out.close();
            }
        }
    }
}
