/*
 * Turns a set of Java classes into a type library text file, a helper source file and per-class
 * wrapper sources, driven either by a dialog or by an XML settings file named on the command line.
 * `main` parses the settings, installs a class loader, a GUID cache and name overrides, then calls
 * `writeTypeLibrary`. That method first runs `analyzeClasses`, which seeds the static
 * `classesToAnalyze` queue from a directory, a jar or a name list and drains it into
 * `classesAnalyzed`. It then sorts the generators by class name and writes every output from that
 * sorted list. `structClasses`, filled from a system property at class load, decides which classes
 * get interface source instead of a one-line helper entry.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Main {

    private static final String helpMessage = Messages.translate(Messages.MAIN_HELP_MESSAGE, Version.getVersion());
    private static final String emptyString = "";

    /**
     * Work queue for `analyzeClasses`; it is replaced with a new `Vector` on every call, so
     * entries from an earlier run never carry over.
     */
    public static Vector classesToAnalyze;
    /**
     * Maps each analyzed `Class` to its `ComWrapperGenerator`; `Hashtable` iteration order is
     * unspecified, which is why `writeTypeLibrary` sorts before writing.
     */
    public static Hashtable classesAnalyzed;

    /**
     * Starts as a fresh random UUID string; `main` replaces it with the value from the settings
     * output element before any file is written.
     */
    public static String typelibUuid = new Uuid()+emptyString;
    /**
     * Classes listed here get interface source in the helper file, and are left out of its
     * per-class name and IID lines.
     */
    public static Vector structClasses = new Vector();

    /**
     * True only when the decoded property name is non-empty and that system property is set; when
     * true, `writeTypeLibrary` saves name mappings for every analyzed class.
     */
    public static boolean mapAll = decodeString("").length() != 0 && System.getProperty(decodeString("")) != null;

    static{
        // Parses the property as a semicolon-separated list of class names, e.g. "a.B;c.D": the
        // loop loads a.B and leaves "c.D", which has no semicolon, so the statement after the loop
        // loads it. A name that fails to load is skipped; any other exception stops parsing and
        // keeps whatever was already added.
        try {
        String sInternal = System.getProperty(decodeString(""));
        if(sInternal != null) {
            try {
                // semicolon separated list of struct class names
                int semicolon = sInternal.indexOf(';');
                while(semicolon != -1) {
                    String name = sInternal.substring(0, semicolon);
                    try {
                    structClasses.addElement(GenNetClassLoader.getClassForName(name));
                    } catch(ClassNotFoundException e) {}
                    sInternal = sInternal.substring(semicolon+1);
                    semicolon = sInternal.indexOf(';');
                }
                try {
                structClasses.addElement(GenNetClassLoader.getClassForName(sInternal));
                } catch(ClassNotFoundException e) {}
            } catch(Exception e) {}
        }  }
        catch(Exception e) {}
    }

    /**
     * With no arguments, opens the dialog; with more than one, prints help. A single argument
     * equal to the decoded keyword opens the classic dialog; any other single argument is read as
     * a settings file path.
     */
    public static void main(String[] args) throws ClassNotFoundException, IOException {
        if(args.length == 0) {
            MainDialog.main(args);
            return;
        }
        if(args.length != 1) {
            System.out.println(helpMessage);
            return;
        }
        if(args[0].equals(decodeString(""))) {
            com.lantelio.java2com.ClassicMainDialog.main(args);
            return;
        }

         try {
            File f = new File(args[0]);
            // A missing settings file ends the process with status 1.
            if(f.exists() == false) {
                 System.err.println(Messages.SETTINGS_FILE_NOT_EXIST);
                 System.exit(1);
            }
            String filename = f.getPath();
            FileInputStream settings = new FileInputStream(f);

            // A file without the expected suffix makes `main` return without writing anything and
            // without calling `System.exit`.
            if(filename.toLowerCase().endsWith(decodeString(""))==false)
                return;

            // A pushback size of 2 lets the XML parser unread up to two characters.
            PushbackReader r = new PushbackReader(new InputStreamReader(settings), 2);
            XmlElement root = new XmlElement(r);
            r.close();
            NameMappingLoader settingsLoader = new NameMappingLoader(root);
            // Empty class-list text is reported as a missing or corrupted settings file, with exit
            // status 1.
            if(settingsLoader.classesElement.text.length() == 0) {
                System.err.println(Messages.SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED);
                System.exit(1);
            }

            typelibUuid = settingsLoader.outputElement.attributes.get(decodeString(""))+emptyString;

            // Collects every classpath token, then, once the tokenizer is exhausted, calls
            // `createClassLoader` exactly once with all of them. For tokens a and b, `v` becomes
            // [a, b] before the call. With no tokens, the loader is created from an empty array.
            if(settingsLoader.classPathElement != null) {
                Vector v = new Vector();
                StringTokenizer st = new StringTokenizer(settingsLoader.classPathElement.text, emptyString);
                boolean moreTokens = true;
                while(moreTokens) {
                    if(st.hasMoreTokens()==false) {
                        GenNetClassLoader.createClassLoader((String[])v.toArray(new String[0]));
                        moreTokens = false;
                        continue;
                    }
                    v.add(st.nextToken());
                    moreTokens = true;
                    continue;
                }
            }
            // The stored UUIDs are installed before `writeTypeLibrary` builds any generator.
            ComWrapperGenerator.setGuidCache(settingsLoader.uuidsByClass);
            // Uses one output attribute as the destination directory and another as the library
            // name. The null text field sends all progress to standard output.
            writeTypeLibrary(settingsLoader.outputElement.attributes.get(decodeString("")) +emptyString,
                    settingsLoader.classesElement.text,
                    settingsLoader.outputElement.attributes.get(decodeString(""))+emptyString,
                    null,
                    settingsLoader.classNameMap);
        } catch(Exception ex) {
             // Any failure during settings processing or generation is printed with its stack
             // trace and ends the process with status 1.
             System.out.println(ex);
             ex.printStackTrace();
             System.exit(1);
        }
        System.exit(0);
    }

     /*package*/ static Hashtable analyzeClasses(String classesFile, TextField _tf, String libName, Hashtable classNameMap) throws ClassNotFoundException, IOException {
        // Name overrides are installed and the queue and result map are reset before any class is
        // added. The class source is then chosen from `classesFile`: a blank value lists a
        // directory, a value with the archive suffix is read as a zip, and anything else is split
        // into class names.
        ComWrapperGenerator.setNameOverrides(classNameMap);
        classesToAnalyze = new Vector();
        classesAnalyzed = new Hashtable();
        if(classesFile.trim().equals(emptyString)) {
            String[] filenames = new File(emptyString).list();
            if(filenames != null) {
                for(int i=0; i<filenames.length; ++i) {
                    if(filenames[i].endsWith(decodeString(""))) {
                        // Strips the suffix to form the class name, e.g. a 9-character file name
                        // with a 6-character suffix keeps its first 3 characters.
                        Class c = GenNetClassLoader.getClassForName(filenames[i].substring(0, filenames[i].length()-decodeString("").length()));
                        ComWrapperGenerator.addTypeToAnalyze(c);
                    }
                }
            }
        } else if(classesFile.trim().endsWith(decodeString(""))) {
            ZipFile jarFile = new ZipFile(classesFile);
            Enumeration entries = jarFile.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                // Directory entries and entries without the class suffix are skipped. Slashes
                // become dots, so a path a/b/C plus the suffix becomes the name a.b.C.
                if(entry.isDirectory())
                    continue;
                String typeName = entry.getName().replace('/', '.');
                if(typeName.endsWith(decodeString("")) == false)
                    continue;
                typeName = typeName.substring(0, typeName.length()-decodeString("").length());
                Class c = GenNetClassLoader.getClassForName(typeName);
                ComWrapperGenerator.addTypeToAnalyze(c);
            }
            jarFile.close();
        } else {
            StringTokenizer tokenizer = new StringTokenizer(classesFile, decodeString(""));
            while(tokenizer.hasMoreTokens()) {
                Class typeToAnalyze = GenNetClassLoader.getClassForName(tokenizer.nextToken());
                ComWrapperGenerator.addTypeToAnalyze(typeToAnalyze);
            }
        }

        Class currentClass;
        // FIFO drain: the size is checked again on every pass, so entries appended while a
        // generator is being built are analyzed in the same run.
        while(classesToAnalyze.size() != 0) {
            currentClass = (Class)classesToAnalyze.firstElement();
            classesToAnalyze.removeElementAt(0);
            if(_tf!=null) {
                 _tf.setText(Messages.translate(Messages.ANALYZING_CLASS, currentClass));
            } else {
                 System.out.println(Messages.translate(Messages.ANALYZING_CLASS, currentClass));
            }
            try {
                classesAnalyzed.put(currentClass, new ComWrapperGenerator(currentClass, libName));
            } catch(ExceptionInInitializerError e) {
                if(_tf!=null) {
                    _tf.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
                } else {
                    System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
                }
                throw e;
            }
        }
        return classesAnalyzed;
    }

    /**
     * Analyzes the classes, sorts them, writes the type library and helper files, and then
     * generates each wrapper. Output only reaches `destDir`, so that directory must already exist
     * for the file streams to open.
     */
    static void writeTypeLibrary(String destDir, String classesFile, String libName, TextField _tf, Hashtable classNameMap) throws ClassNotFoundException, IOException {

        // Reset so that the warning appended at the end reflects only this run.
        ComWrapperGenerator.wrappersWontCompile = false;

        classesAnalyzed = analyzeClasses(classesFile, _tf, libName, classNameMap);


        Vector classesAnalyzedSorted = new Vector();
        Enumeration enumerator = classesAnalyzed.elements();
        ComWrapperGenerator newClass;

        // Insertion sort by class name: each generator goes before the first entry whose name
        // compares greater, or at the end. Inserting "b.X" into [a.Y, c.Z] places it at index 1.
        // This gives every later pass the same deterministic order.
        while(enumerator.hasMoreElements()) {
            newClass = (ComWrapperGenerator)enumerator.nextElement();
            String newClassName = newClass.wrappedClass.getName();
            // sort
            int size = classesAnalyzedSorted.size();
            boolean inserted = false;
            for(int i=0; i<size; ++i) {
                if(newClassName.compareTo(((ComWrapperGenerator)classesAnalyzedSorted.elementAt(i)).wrappedClass.getName()) < 0) {
                    classesAnalyzedSorted.insertElementAt(newClass, i);
                    inserted = true;
                    break;
                }
            }
            if(!inserted)
                classesAnalyzedSorted.addElement(newClass);
        }

        // Save name mappings when mapping all classes

        if(mapAll) {
            enumerator = classesAnalyzedSorted.elements();
            while(enumerator.hasMoreElements()) {
                ((ComWrapperGenerator)enumerator.nextElement()).saveNameMappings();
            }
        }

        // Write Type Library file

        if(_tf!=null) {
             _tf.setText(Messages.translate(Messages.CREATING_TYPE_LIB, libName));
        } else {
            System.out.println(Messages.translate(Messages.CREATING_TYPE_LIB, libName));
        }

        // The file suffix is appended only when the library name lacks it.
        String libFileName = libName;
        if(libName.endsWith(decodeString("")) == false)
            libFileName += decodeString("");

        File typeLibFile = new File(destDir, libFileName);
        PrintStream typeLibStr = new PrintStream(new FileOutputStream(typeLibFile));

        typeLibStr.println(emptyString);
        typeLibStr.println(decodeString("")+typelibUuid+decodeString(""));
        typeLibStr.println(decodeString(""));
        String helpstring = libName+decodeString("")+classesFile+decodeString("");
        final int maxHelpStringLen = 255;
        // Caps the help string: at 255 or more characters, `howMuchToCut` = length - 240
        // characters are dropped from the end of `classesFile` and a marker is appended. For a
        // length of 300 that means 60 characters. If `classesFile` has 60 or fewer characters, the
        // help string is left unchanged.
        if(helpstring.length()>=maxHelpStringLen) {
            int howMuchToCut = helpstring.length()-240;
            String shortenedClassesFile = classesFile.substring(0, Math.max(0, classesFile.length()-howMuchToCut))+decodeString("");
            if(classesFile.length()-howMuchToCut > 0)
                helpstring = libName+decodeString("")+shortenedClassesFile+decodeString("");
        }
        typeLibStr.println(decodeString("")+helpstring+decodeString(""));
        typeLibStr.println(emptyString);
        typeLibStr.println(decodeString("")+libName+decodeString(""));
        typeLibStr.println(decodeString(""));
        typeLibStr.println(emptyString);
        typeLibStr.println(decodeString(""));

        // Three separate passes, all in sorted order, write every interface header, then every
        // constant block, then every class body, so each section stays grouped in the library.
        Enumeration _enum = classesAnalyzedSorted.elements();
        while(_enum.hasMoreElements()) {
            newClass = (ComWrapperGenerator)_enum.nextElement();
            newClass.writeInterfaceHeader(typeLibStr);
        }
        typeLibStr.println(emptyString);

        _enum = classesAnalyzedSorted.elements();
        while(_enum.hasMoreElements()) {
            newClass = (ComWrapperGenerator)_enum.nextElement();
            newClass.writeConstants(typeLibStr);
        }

        _enum = classesAnalyzedSorted.elements();
        while(_enum.hasMoreElements()) {
            newClass = (ComWrapperGenerator)_enum.nextElement();
            newClass.writeClassSource(typeLibStr);
        }

        File helperFile = new File(destDir, decodeString(""));
        PrintStream helperStr = new PrintStream(new FileOutputStream(helperFile));
        if(ComWrapperGenerator.sourceHeader != "") {
            helperStr.println(decodeString("")+ComWrapperGenerator.sourceHeader+emptyString);
        }
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(emptyString);
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));

        ComWrapperGenerator classComWrapperGenerator;

        // Each non-struct class gets one helper line holding its name and formatted IID.
        _enum = classesAnalyzedSorted.elements();
        while(_enum.hasMoreElements()) {
            classComWrapperGenerator = (ComWrapperGenerator)_enum.nextElement();
            if(structClasses.contains(classComWrapperGenerator.wrappedClass))
                continue;
            helperStr.println(decodeString("")+classComWrapperGenerator.wrappedClass.getName()
                        +decodeString("")+ComWrapperGenerator.formatUuid(classComWrapperGenerator.getIid())
                        +decodeString(""));
        }

        // Struct classes write to both streams here, so this has to run before either stream is
        // closed below.
        if(structClasses.size() > 0) {
            _enum = classesAnalyzedSorted.elements();
            while(_enum.hasMoreElements()) {
                classComWrapperGenerator = (ComWrapperGenerator)_enum.nextElement();
                if(structClasses.contains(classComWrapperGenerator.wrappedClass))
                    classComWrapperGenerator.writeInterfaceSource(helperStr, typeLibStr, typelibUuid);
            }
        }

        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(emptyString);
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(emptyString);
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(emptyString);
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(decodeString(""));
        helperStr.println(emptyString);
        typeLibStr.println(emptyString);
        // Both files are closed before any per-class wrapper generation starts.
        helperStr.close();
        typeLibStr.close();

        _enum = classesAnalyzedSorted.elements();
        while(_enum.hasMoreElements()) {
            ((ComWrapperGenerator)_enum.nextElement()).generate(_tf, destDir);
        }

                // The warning text is added only if some generator set `wrappersWontCompile`
                // during this run.
                String message = libName + decodeString("");
                if(ComWrapperGenerator.wrappersWontCompile) message += decodeString("")+Messages.THERE_WERE_WARNINGS;
                if(_tf!=null) {
                     _tf.setText(message);
                } else {
                     System.out.println(message);
                }

    }


    /**
     * XORs each character with one of five keys, picked by its index mod 5; index 7, for example,
     * uses the key for case 2. XOR undoes itself, so applying the same routine twice returns the
     * input.
     */
    private static String decodeString(String secret) {
        char[] chars = secret.toCharArray();
        for(int i = 0; i < chars.length; ++i) {
            int key = 0;
            switch(i%5) {
                case 0:
                    key = 0x3c;
                    break;
                case 1:
                    key = 0x15;
                    break;
                case 2:
                    key = 0x21;
                    break;
                case 3:
                    key = 0x5e;
                    break;
                default:
                    key = 0x31;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }

}
