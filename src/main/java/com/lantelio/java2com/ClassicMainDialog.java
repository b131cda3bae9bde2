/*
 * The plain-AWT twin of MainDialog: it has the same fields, buttons and status line, and its
 * actions go through MainDialog's static helpers, so both windows behave the same way. The
 * mappings table is the state shared across actions. Loading settings merges names into it, the
 * AWT names editor gets it, and generation reads it. Editing names and generating both install the
 * class path first, before any class is loaded.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The tool's main window in plain AWT, with the names editor of AWT.
 */
class ClassicMainDialog extends Frame implements ActionListener {

    final TextField classesField = new TextField(40);
    final TextField outputField = new TextField(40);
    final TextField libNameField = new TextField(40);
    /**
     * Optional; its entries are split on the platform path separator, and an empty field leaves
     * the current class loader in place.
     */
    final TextField classPathField = new TextField(40);
    /**
     * Every action reports its result, or the exception that stopped it, on this single line
     * instead of in a dialog.
     */
    final TextField status = new TextField();

    final Button generateButton = new Button(Messages.GENERATE);
    final Button namesButton = new Button(Messages.NAMES);
    final Button loadButton = new Button(Messages.LOAD_SETTINGS);
    final Button saveButton = new Button(Messages.SAVE_SETTINGS);
    final Button licenseButton = new Button(Messages.LICENSE_INFORMATION);

    /** Java names to COM names, as the names editor leaves them. */
    final Hashtable mappings = new Hashtable();
    /**
     * This one instance stamps each generated type library and shows the licence when asked.
     */
    final LicenseDialog license = new LicenseDialog();

    ClassicMainDialog() {
        super(Messages.MAIN_DIALOG_TITLE);
        Panel fields = new Panel(new GridLayout(0, 2));
        fields.add(new Label(Messages.JAVA_CLASSES_AND_INTERFACES));
        fields.add(classesField);
        fields.add(new Label(Messages.OUTPUT_DIRECTORY));
        fields.add(outputField);
        fields.add(new Label(Messages.NAME_OF_GENERATED_IDL_FILE));
        fields.add(libNameField);
        // The blank label leaves the class path field without a caption but keeps the two-column
        // grid aligned.
        fields.add(new Label(""));
        fields.add(classPathField);

        Panel buttons = new Panel();
        Button[] all = {generateButton, namesButton, loadButton, saveButton, licenseButton};
        for (int i = 0; i < all.length; i++) {
            buttons.add(all[i]);
            // All five buttons share one listener, and actionPerformed tells them apart by the
            // event source.
            all[i].addActionListener(this);
        }

        add(fields, BorderLayout.NORTH);
        add(buttons, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        // An AWT Frame ignores its close box by default, so this listener disposes the window.
        addWindowListener(new WindowCloseListener(this));
        pack();
    }

    public static void main(String[] args) {
        // Builds and shows the window on the calling thread, whereas MainDialog.main hands that
        // work to the Swing event thread.
        new ClassicMainDialog().setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        // Any exception from an action, checked or not, is caught here and shown translated in the
        // status line, so a failed action leaves the window usable.
        try {
            if (e.getSource() == generateButton) {
                MainDialog.generate(classesField.getText(), outputField.getText(), libNameField.getText(),
                    classPathField.getText(), status, mappings, license);
            } else if (e.getSource() == namesButton) {
                editNames();
            } else if (e.getSource() == loadButton) {
                // chooseFile returns null when the user cancels, which skips the load.
                File file = MainDialog.chooseFile(this, Messages.LOAD_SETTINGS_DIALOG_TITLE, FileDialog.LOAD);
                if (file != null) {
                    loadSettings(file);
                }
            } else if (e.getSource() == saveButton) {
                File file = MainDialog.chooseFile(this, Messages.SAVE_SETTINGS_DIALOG_TITLE, FileDialog.SAVE);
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


    /** Analyses the classes and opens the names editor on them. */
    void editNames() throws ClassNotFoundException, IOException {
        // The class path is installed before analysis so that the named classes can be found on
        // it.
        MainDialog.useClassPath(classPathField.getText());
        Hashtable classes = Main.analyzeClasses(classesField.getText(), status, libNameField.getText(), mappings);
        // The same mappings table goes to both the analysis and the AWT names editor.
        new NameMappingDialog(this, classes, mappings).setVisible(true);
    }

    void loadSettings(File file) throws IOException {
        // The file's names are merged into mappings, and its ids are handed to the generator's
        // cache.
        NameMappingLoader settings = MainDialog.loadSettings(file, mappings, status);
        classesField.setText(settings.classesElement.text);
        // A file with no class path element clears the field rather than leaving the previous
        // text.
        classPathField.setText(settings.classPathElement == null ? "" : settings.classPathElement.text);
    }

    void saveSettings(File file) throws IOException {
        // Only the class list and class path are passed on; the mappings table is not given to the
        // save.
        MainDialog.saveSettings(file, classesField.getText(), classPathField.getText(), status);
    }
}
