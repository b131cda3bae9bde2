/*
 * Runs one license verification pass on an argument. verify serializes the argument and passes the
 * transformed bytes to the helpers' pending loader. It then verifies this handler and looks up a
 * key; if that key is non-empty, a check task runs on a daemon thread. Any Exception is logged,
 * not rethrown.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

public class LicenseVerifier
    implements LicenseHandler{
  protected LicenseVerifier() {}

  protected void verify(Object arg) {
    try{
      ByteArrayOutputStream dos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(dos);
      // arg must be serializable; if it is not, writeObject throws and the pass stops at the catch
      // below.
      oos.writeObject(arg);
      byte[] bytes = dos.toByteArray();
      JintegraHelpers.loadPending(
          com.dorrotor.license.Acme.Crypto.a.c(bytes));
      bytes = null;

      LicenseEntry entry = (LicenseEntry) Container.getValue(decrypt(""));
      JintegraHelpers.verifyLicenseObject(this);
      String check = JintegraHelpers.lookupValue(decrypt(""));
      if (check != null && !check.equals("")) {
        JintegraLastCheck$IntChk lc = new JintegraLastCheck$IntChk(this);
        lc.licenseKey = check;
        // Run the check in the background; fall back to running it inline if no thread can be started
        try {
          Thread t = new Thread(lc);
          // As a daemon thread, the check does not keep the JVM running at exit.
          t.setDaemon(true);
          t.start();
        }
        catch (Throwable ex) {
          lc.run();
        }
      }
    }catch(Exception e){
      JintegraHelpers.logThrowable(e);
    }
  }
  // XOR-decodes an obfuscated string with a five-byte repeating key
  private static String decrypt(String i) { char[] s = i.toCharArray(); int k = s.length; for (int j=0; j<k; j++) { switch (j % 5) { case 0: s[j] ^= 0x69; break; case 1: s[j] ^= 0x45; break; case 2: s[j] ^= 0x78; break; case 3: s[j] ^= 0x5a; break; default: s[j] ^= 0x25; } } return new String(s); }

}
