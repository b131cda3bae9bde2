/*
 * Collects a company name, contact email and 32-character hex license code in an AWT window,
 * checks the code against a digest of the company and email, and writes license lines derived from
 * it. showDialog and isValid both go through buildDialog, which creates the widgets only once.
 * isValid stores the trimmed values and the digest in the instance when it reaches its final step.
 * Save and Load serialize the three non-transient strings to a file the user picks. writeLicense
 * re-validates and then prints a second digest that chains in the stored signature. Several
 * branches also depend on the static GenNetClassLoader.mode.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;

/**
 * Only company, email and licenseCode survive serialization; the widgets, the chosen file location
 * and the signature are transient and are rebuilt or recomputed after loading.
 */
class LicenseDialog implements Serializable, ActionListener, TextListener {
  String company = "";

  String email = "";

  String licenseCode = "";

  transient String directory;

  transient String fileName;

  transient Button loadButton, saveButton, closeButton;

  transient Frame frame;

  transient TextField emailField, companyField, codeField;

  /**
   * Digest of the accepted company and email, set only when isValid reaches its final step;
   * writeLicense reads its first 16 bytes.
   */
  transient byte[] signature;

  public void textValueChanged(TextEvent evt) {
    // Revalidates on every edit of any of the three fields, so Save is enabled only while the
    // entered values pass the check.
    saveButton.setEnabled(isValid());
  }

  boolean isValid() {
    int mode = GenNetClassLoader.mode;
    // Creates the widgets if needed, so the check can run from writeLicense before the window was
    // ever shown.
    buildDialog();
    String company = companyField.getText().trim();
    String email = emailField.getText().trim();
    String licenseCode = codeField.getText().trim();
    // 32 hex characters give the 16 byte pairs compared below; any other length fails before
    // hashing.
    if (company.length() == 0 || email.length() == 0 || licenseCode.length() != 32)
      return false;
    byte buf[] = (decode("") + company + decode("")
      + email + decode("")).getBytes();
    // The last five bytes of the assembled text are replaced by fixed characters, so the digest
    // input always ends in those five bytes.
    buf[buf.length - 5] = 'x';
    buf[buf.length - 4] = 'e';
    buf[buf.length - 3] = 'n';
    buf[buf.length - 2] = 'u';
    buf[buf.length - 1] = '!';
    Digest digest = new Digest();
    digest.init();
    digest.update(buf, buf.length);
    byte[] digestBuf = digest.finish();
    // Compares each digest byte with the matching hex pair of the license code;
    // the flow depends on the loader's mode value.
    int n = 0;
    boolean atEndCheck = mode == 0;
    while (true) {
      byte expectByte;
      if (atEndCheck) {
        if (n < 16) {
          atEndCheck = false;
          continue;
        }
        // Reached once n hits 16; with mode 0 that means all 16 pairs matched, and only then are
        // the trimmed entries and the digest copied into the instance.
        this.company = company;
        this.email = email;
        this.licenseCode = licenseCode;
        this.signature = digestBuf;
        expectByte = 1;
        if (mode == 0)
          return true;
      } else {
        try {
          // Pair n covers characters 2n and 2n+1, so n=3 reads characters 6 and 7; the value is
          // narrowed to a signed byte, e.g. "ff" gives 255 then -1, matching digest bytes, and a
          // pair such as "zz" fails the check.
          expectByte = Integer.valueOf(licenseCode.substring(n * 2, n * 2 + 2), 16).byteValue();
        } catch (NumberFormatException e) {
          return false;
        }
      }
      if (digestBuf[n] != expectByte)
        return false;
      n++;
      atEndCheck = true;
    }
  }

  public void actionPerformed(ActionEvent evt) {
    int mode = GenNetClassLoader.mode;
    if (evt.getSource() == closeButton) {
      frame.setVisible(false);
      // With mode 0, Close only hides the window; the frame and fields are kept for the next
      // showDialog.
      if (mode == 0)
        return;
    }
    if (evt.getSource() == saveButton) {
      FileDialog dialog = new FileDialog(frame, Messages.SAVE_LICENSE_DIALOG_TITLE, FileDialog.SAVE);
      dialog.setDirectory(directory);
      dialog.setFile(fileName);
      // show blocks until the user picks a file or cancels; a null file name means cancel.
      dialog.show();
      if (dialog.getFile() == null)
        return;
      // The chosen location is remembered so the next Save or Load dialog opens there.
      directory = dialog.getDirectory();
      fileName = dialog.getFile();
      try {
        File file = new File(dialog.getDirectory(), dialog.getFile());
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        // Default serialization writes only the three non-transient strings.
        out.writeObject(this);
        out.close();
      } catch (IOException e) {
      }
    }
    if (evt.getSource() == loadButton) {
      FileDialog dialog = new FileDialog(frame, Messages.LOAD_LICENSE_DIALOG_TITLE, FileDialog.LOAD);
      dialog.setDirectory(directory);
      dialog.setFile(fileName);
      dialog.show();
      if (dialog.getFile() == null)
        return;
      directory = dialog.getDirectory();
      fileName = dialog.getFile();
      try {
        FileInputStream fileIn = new FileInputStream(new File(directory, fileName));
        ObjectInputStream in = new ObjectInputStream(fileIn) {
          protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Rejects any class descriptor in the stream other than LicenseDialog, so reading
            // cannot instantiate other serializable types.
            if (!LicenseDialog.class.getName().equals(desc.getName()))
              throw new InvalidClassException(desc.getName());
            return super.resolveClass(desc);
          }
        };
        LicenseDialog licenser = (LicenseDialog) in.readObject();
        in.close();
        // Only the strings are copied from the loaded copy; signature is not, so it is set again
        // only by a later successful isValid.
        company = licenser.company;
        email = licenser.email;
        licenseCode = licenser.licenseCode;
        companyField.setText(company);
        emailField.setText(licenser.email);
        codeField.setText(licenser.licenseCode);
      } catch (Exception e) {
      }
    }
  }

  void writeLicense(PrintStream out, String processorArchitecture) throws IOException {
    int mode = GenNetClassLoader.mode;
    try {
      // isValid also refreshes company and signature, which the lines below read.
      if (!isValid()) {
        out.println(decode(""));
        out.println(decode(""));
        out.println(decode(""));
        // With mode 0 an invalid license ends output after the three fixed lines.
        if (mode == 0)
          return;
      }
      out.println(decode("") + company
        + decode(""));
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte buffer[] = (decode("") + company
        + decode("") + processorArchitecture
        + decode("")).getBytes();
      // The first byte of the assembled text is overwritten with 0x7 before hashing.
      buffer[0] = 0x7;
      Digest digest = new Digest();
      digest.init();
      digest.update(buffer, buffer.length);
      // Chains in the first 16 bytes of the license digest, tying this output to the accepted
      // company and email.
      digest.update(signature, 16);
      byte digestBuf[] = digest.finish();
      out.print(decode(""));
      int n = 0;
      boolean atEndCheck = mode == 0;
      while (true) {
        if (atEndCheck) {
          if (n < digestBuf.length) {
            atEndCheck = false;
            continue;
          }
          out.println(decode(""));
          out.print(decode(""));
          if (mode == 0) {
            // With mode 0, after the digest line, every signature byte is printed the same way and
            // the method finishes.
            for (int i = 0; i < signature.length; i++) {
              out.print(signature[i] + decode(""));
            }
            out.println(decode(""));
            return;
          }
        } else {
          // Each byte prints as a signed decimal, e.g. 0xF0 as -16, followed by a separator.
          out.print(digestBuf[n] + decode(""));
        }
        n++;
        atEndCheck = true;
      }
    }
    catch (Exception e) {
      // Any exception in the block is printed as a stack trace and not passed on to the caller.
      e.printStackTrace();
    }
  }

  void buildDialog() {
    // A non-null loadButton marks the widgets as built, making repeat calls no-ops.
    if (loadButton != null)
      return;
    loadButton = new Button(Messages.LOAD);
    saveButton = new Button(Messages.SAVE);
    closeButton = new Button(Messages.CLOSE);
    frame = new Frame(Messages.LICENSE_INFORMATION);
    // Fields start with the stored values, so a deserialized instance opens prefilled.
    emailField = new TextField(email, 40);
    companyField = new TextField(company, 40);
    codeField = new TextField(licenseCode, 40);
    GridBagLayout bagLayout = new GridBagLayout();
    GridBagConstraints bagConstraints = new GridBagConstraints();
    bagConstraints.fill = GridBagConstraints.BOTH;
    // REMAINDER ends the row at each component it is set on, so each label shares a row with its
    // field and the button panel gets its own row.
    bagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    bagConstraints.weightx = 1.0D;
    frame.setLayout(bagLayout);
    frame.add(new Label(Messages.COMPANY));
    frame.add(companyField);
    bagLayout.setConstraints(companyField, bagConstraints);
    frame.add(new Label(Messages.CONTACT_EMAIL));
    frame.add(emailField);
    bagLayout.setConstraints(emailField, bagConstraints);
    frame.add(new Label(Messages.LICENSE_CODE));
    frame.add(codeField);
    bagLayout.setConstraints(codeField, bagConstraints);
    Panel buttonPanel = new Panel();
    buttonPanel.add(loadButton, decode(""));
    buttonPanel.add(saveButton, decode(""));
    buttonPanel.add(closeButton, decode(""));
    frame.add(buttonPanel);
    bagLayout.setConstraints(buttonPanel, bagConstraints);
    frame.pack();
    // Listeners are attached only after layout; the fields were seeded in their constructors, so
    // no text event reaches this object for the initial values.
    loadButton.addActionListener(this);
    saveButton.addActionListener(this);
    closeButton.addActionListener(this);
    emailField.addTextListener(this);
    companyField.addTextListener(this);
    codeField.addTextListener(this);
  }

  void showDialog() {
    buildDialog();
    // Sets the Save state up front, since no text event has fired for the initial values.
    saveButton.setEnabled(isValid());
    frame.setVisible(true);
  }

  // Decodes a string hidden with a repeating five-value XOR key.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 102;
          break;
        case 1:
          key = 50;
          break;
        case 2:
          key = 75;
          break;
        case 3:
          key = 40;
          break;
        default:
          key = 27;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
