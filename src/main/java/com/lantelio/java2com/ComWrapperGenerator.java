/*
 * Builds, by reflection, the COM-facing description of one Java class and writes it out as
 * declaration text and generated Java source. The constructor fixes the UUIDs (reusing guidCache
 * entries), decides whether the class can be instantiated, computes its names, filters public
 * methods and fields, and queues every referenced type in Main.classesToAnalyze. saveNameMappings
 * then gives overloaded methods numbered names in nameOverrides. The writer methods and generate
 * emit declarations and files that look up other analyzed generators through Main.classesAnalyzed.
 * Dispatch ids come from static counters that each pass resets, so the same method order yields
 * the same ids in every output; setNameOverrides must run before any generator is built.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stores information used to create an interface.
 */
class ComWrapperGenerator {
	/**
	 * Dispatch ids are one of these bases plus a counter: getDispId gives class methods
	 * METHOD_DISPID_BASE + n (first 0x60030001) and interface methods INTERFACE_DISPID_BASE + n,
	 * and fields get FIELD_DISPID_BASE + their 1-based position in fields (first field
	 * 0x40030001).
	 */
	static final int METHOD_DISPID_BASE = 0x60030000;
	static final int INTERFACE_DISPID_BASE = 0x50030000;
	static final int FIELD_DISPID_BASE = 0x40030000;
	/**
	 * When set, the constructor and analyzers print each wrapped class, method, field and queued
	 * type to standard output.
	 */
	static boolean debug = false;
	/**
	 * Chooses which of the two layouts generate writes: when true, methods go through
	 * writeMethodWrapper and field accessors appear only in the dispatch-table section; when
	 * false, each method and field accessor gets an inline body.
	 */
	static boolean generateEvents = true;
	/**
	 * Set by the constructor when an interface has a method that analyzeMethod rejected and whose
	 * name is not in safeMethodNames; being static, it stays set for the rest of the run once any
	 * class triggers it.
	 */
	static boolean wrappersWontCompile = false;
	/**
	 * Fresh UUIDs per instance; the constructor replaces the library, interface and event ids with
	 * cached strings when guidCache already knows the class, while coclassUuid is not part of the
	 * cached triple.
	 */
	private Uuid libraryUuid = new Uuid();
	private Uuid iid = new Uuid();
	private Uuid eventIid = new Uuid();
	private Uuid coclassUuid = new Uuid();
	private String simpleName; // wrapped class name with the dots removed and
								// each part capitalized
	private String qualifiedName;
	private boolean cannotInstantiate; // true if you cannot create an instance
										// of the wrapped class, that is, true if
										// the wrapped class is an interface or
										// is abstract or has no public
										// zero-parameter constructor
	private Hashtable usedFieldNames = new Hashtable(); // lower-cased names of
														// all fields used in
														// this interface
	private Hashtable methodNameCounts = new Hashtable(); // key = simple method
															// name (before
															// overload
															// resolution), value
															// = number of how
															// many times key was
															// used
	private Vector methods = new Vector(); // list of Method objects
	/**
	 * Public fields accepted by analyzeField; String constants are added here as well as to
	 * stringConstants, while integer constants that fit in an int go only to intConstants.
	 */
	private Vector fields = new Vector(); // list of Field objects
	/**
	 * final static fields whose Integer, Long, Short or Byte value lies within the int range.
	 */
	private Vector intConstants = new Vector(); // list of Field objects
	private Vector stringConstants = new Vector(); // list of Field objects
	/**
	 * Stays null when the class cannot be instantiated; getWrapperName then falls back to
	 * idlInterfaceName.
	 */
	private String idlClassName;
	private String idlInterfaceName;
	/**
	 * True only for interfaces assignable to comBaseClass; computeNames clears it for every
	 * instantiable class.
	 */
	private boolean hasEvents;
	/**
	 * Stored by the constructor; generate writes to the directory passed as its own argument
	 * instead.
	 */
	private String outputDirectory;

	/**
	 * Keys are a member's full toString description, a bare member name with '$' turned into '.',
	 * or a class's toString; an empty value excludes the member or type, and any other value
	 * renames it.
	 */
	private static Hashtable nameOverrides; // maps java names to idl names

	/**
	 * Values are String[3] holding library, interface and event UUIDs, keyed by the class name
	 * with '$' replaced by '.'.
	 */
	private static Hashtable guidCache = new Hashtable(); // maps java class
															// names to
															// String[] of uuids

	static String sourceHeader;

	boolean processed;

	/**
	 * Parameter types of single-argument class methods that match the event prefix and suffix in
	 * analyzeMethod, newest first; writeClassSource looks each one up in Main.classesAnalyzed.
	 */
	private Vector eventInterfaces = new Vector();

	private static Vector ignoredMethodNames;

	/**
	 * Types that map directly to built-in names, so addTypeToAnalyze never queues them.
	 */
	private static Vector builtinTypes; // list of Class objects

	private static Hashtable idlTypeNames;

	/**
	 * Besides supplying type codes to getTypeDeclaration and the events class, this table decides
	 * in writeInterfaceSource which field types get property declarations at all.
	 */
	private static Hashtable variantTypes;

	/**
	 * Decides hasEvents: only interfaces assignable to this class get an events interface.
	 */
	private static final Class comBaseClass;

	private static Hashtable returnTypeCodes;

	private static Hashtable parameterTypeNames;

	private static Hashtable parameterTypeRefs;

	private static Hashtable primitiveTypeNames;

	/**
	 * Interface method names that analyzeMethod may reject without triggering the will-not-compile
	 * warning in the constructor.
	 */
	private static Vector safeMethodNames;

	/**
	 * The class being wrapped; all reflection in this generator reads from it.
	 */
	Class wrappedClass;

	// id number for next dispid of a class method
	static int nextMethodId;

	// id number for next dispid of an interface method
	static int nextInterfaceId;

	// dispids already given to methods, keyed by the topmost overridden method
	static Hashtable methodIds;

	static {
		// Keeps its default unless the system property is set; any failure during the lookup, such
		// as a SecurityException, is swallowed and the default remains.
		sourceHeader = "";
		try {
			String tmp = System.getProperty(decrypt(""));
			if (tmp != null) {
				sourceHeader = tmp;
			}
		} catch (Exception ignore) {
		}
		// Every table below is keyed by Class objects; primitives are keyed by the TYPE constants,
		// which are the same objects as int.class and the like, so lookups with either form match.
		ignoredMethodNames = new Vector();
		builtinTypes = new Vector();
		idlTypeNames = new Hashtable();
		variantTypes = new Hashtable();
		// comBaseClass is final, so it must be assigned exactly once, here in the static
		// initializer.
		comBaseClass = loadComBaseClass();
		returnTypeCodes = new Hashtable();
		parameterTypeNames = new Hashtable();
		parameterTypeRefs = new Hashtable();
		primitiveTypeNames = new Hashtable();
		safeMethodNames = new Vector();
		safeMethodNames.addElement(decrypt(""));
		safeMethodNames.addElement(decrypt(""));
		safeMethodNames.addElement(decrypt(""));
		safeMethodNames.addElement(decrypt(""));
		safeMethodNames.addElement(decrypt(""));
		safeMethodNames.addElement(decrypt(""));
		safeMethodNames.addElement(decrypt(""));

		// Exactly four reference types are treated as built in; any other class reached through a
		// signature must be analyzed to get its own generator.
		builtinTypes.addElement(Object.class);
		builtinTypes.addElement(String.class);
		builtinTypes.addElement(com.lantelio.jintegra.Variant.class);
		builtinTypes.addElement(java.util.Date.class);

		// Covers the eight primitives and the four built-in classes; any other type goes through
		// getWrapperName's array or analyzed-wrapper branches.
		idlTypeNames.put(Boolean.TYPE, decrypt(""));
		idlTypeNames.put(Byte.TYPE, decrypt(""));
		idlTypeNames.put(Short.TYPE, decrypt(""));
		idlTypeNames.put(Character.TYPE, decrypt(""));
		idlTypeNames.put(Integer.TYPE, decrypt(""));
		idlTypeNames.put(Long.TYPE, decrypt(""));
		idlTypeNames.put(Float.TYPE, decrypt(""));
		idlTypeNames.put(Double.TYPE, decrypt(""));
		idlTypeNames.put(Object.class, decrypt(""));
		idlTypeNames.put(com.lantelio.jintegra.Variant.class, decrypt(""));
		idlTypeNames.put(String.class, decrypt(""));
		idlTypeNames.put(java.util.Date.class, decrypt(""));

		// Read by the first branch of getParamDeclaration; types missing here fall through to the
		// array or wrapper branches.
		parameterTypeNames.put(Boolean.TYPE, decrypt(""));
		parameterTypeNames.put(Byte.TYPE, decrypt(""));
		parameterTypeNames.put(Short.TYPE, decrypt(""));
		parameterTypeNames.put(Character.TYPE, decrypt(""));
		parameterTypeNames.put(Integer.TYPE, decrypt(""));
		parameterTypeNames.put(Long.TYPE, decrypt(""));
		parameterTypeNames.put(Float.TYPE, decrypt(""));
		parameterTypeNames.put(Double.TYPE, decrypt(""));
		parameterTypeNames.put(Object.class,
				decrypt(""));
		parameterTypeNames.put(com.lantelio.jintegra.Variant.class,
				decrypt(""));
		parameterTypeNames.put(String.class,
				decrypt(""));
		parameterTypeNames.put(java.util.Date.class,
				decrypt(""));

		// Unlike idlTypeNames, this table also has an entry for Void.TYPE, so getTypeDeclaration
		// can describe a void return.
		variantTypes.put(Void.TYPE, decrypt(""));
		variantTypes.put(Boolean.TYPE, decrypt(""));
		variantTypes.put(Byte.TYPE, decrypt(""));
		variantTypes.put(Short.TYPE, "");
		variantTypes.put(Character.TYPE, "");
		variantTypes.put(Integer.TYPE, "");
		variantTypes.put(Long.TYPE, "");
		variantTypes.put(Float.TYPE, "");
		variantTypes.put(Double.TYPE, "");
		variantTypes.put(Object.class, "");
		variantTypes.put(com.lantelio.jintegra.Variant.class, decrypt(""));
		variantTypes.put(String.class, "");
		variantTypes.put(java.util.Date.class, decrypt(""));

		// Only primitives are listed; getArgTypeName and writeMethodWrapper consult it only after
		// checking isPrimitive.
		primitiveTypeNames.put(Boolean.TYPE, decrypt(""));
		primitiveTypeNames.put(Byte.TYPE, decrypt(""));
		primitiveTypeNames.put(Short.TYPE, decrypt(""));
		primitiveTypeNames.put(Character.TYPE, decrypt(""));
		primitiveTypeNames.put(Integer.TYPE, decrypt(""));
		primitiveTypeNames.put(Long.TYPE, decrypt(""));
		primitiveTypeNames.put(Float.TYPE, decrypt(""));
		primitiveTypeNames.put(Double.TYPE, decrypt(""));

		// Read by getPropertyDeclaration; unlisted types use its wrapper or array branches.
		parameterTypeRefs.put(Boolean.TYPE, decrypt(""));
		parameterTypeRefs.put(Byte.TYPE, decrypt(""));
		parameterTypeRefs.put(Short.TYPE, decrypt(""));
		parameterTypeRefs.put(Character.TYPE, decrypt(""));
		parameterTypeRefs.put(Integer.TYPE, decrypt(""));
		parameterTypeRefs.put(Long.TYPE, decrypt(""));
		parameterTypeRefs.put(Float.TYPE, decrypt(""));
		parameterTypeRefs.put(Double.TYPE, decrypt(""));
		parameterTypeRefs.put(Object.class,
				decrypt(""));
		parameterTypeRefs.put(com.lantelio.jintegra.Variant.class,
				decrypt(""));
		parameterTypeRefs.put(String.class,
				decrypt(""));
		parameterTypeRefs.put(java.util.Date.class,
				decrypt(""));

		// Primitives and void only; getReturnTypeCode supplies a default code for every reference
		// type.
		returnTypeCodes.put(Boolean.TYPE, decrypt(""));
		returnTypeCodes.put(Byte.TYPE, "");
		returnTypeCodes.put(Short.TYPE, "");
		returnTypeCodes.put(Character.TYPE, "");
		returnTypeCodes.put(Integer.TYPE, "");
		returnTypeCodes.put(Long.TYPE, "");
		returnTypeCodes.put(Float.TYPE, decrypt(""));
		returnTypeCodes.put(Double.TYPE, decrypt(""));
		returnTypeCodes.put(Void.TYPE, "");

		// Counters start at 1, so the first ids handed out are each base plus 1.
		nextMethodId = 1;
		nextInterfaceId = 1;
		methodIds = new Hashtable();
	}

	/**
	 * Stores the caller's table itself; saveNameMappings writes into it, so the caller sees the
	 * added overrides. This must run before any constructor, because computeNames and
	 * getMappedName read the table without a null check.
	 */
	static void setNameOverrides(Hashtable nameOverrides) {
		ComWrapperGenerator.nameOverrides = nameOverrides;
	}

	/**
	 * Replaces the shared cache; set it before creating generators so their constructors reuse the
	 * stored UUIDs.
	 */
	static void setGuidCache(Hashtable guidCache) {
		ComWrapperGenerator.guidCache = guidCache;
	}

	/**
	 * Returns the live table, including triples added by constructors, so the caller can persist
	 * it for the next run.
	 */
	static Hashtable getGuidCache() {
		return guidCache;
	}

	/**
	 * Also true for abstract classes and for classes with no public zero-argument constructor, not
	 * only for interfaces.
	 */
	public boolean isInterface() {
		return cannotInstantiate;
	}

	public Uuid getIid() {
		return iid;
	}

	public String getIdlClassName() {
		return idlClassName;
	}

	public String getIdlInterfaceName() {
		return idlInterfaceName;
	}

	/**
	 * Live vector: changes made through it affect every later write.
	 */
	public Vector getMethods() {
		return methods;
	}

	public Vector getFields() {
		return fields;
	}

	/**
	 * Numbers overloaded and colliding names and stores them in nameOverrides. With two methods
	 * mapped to "foo", the first records count 1 and keeps "foo"; the second tries "foo2", moves
	 * on to "foo3" if another method already maps to "foo2", then records an override. The next
	 * run finds these overrides and skips the detection.
	 */
	public void saveNameMappings() {

		// detect duplicate method names (due to case collisions and overloaded
		// methods) for all
		// methods of the class and add those duplicates to the name override
		// list, so we don't
		// have to redetect duplicates the next time around
		for (Enumeration e = methods.elements(); e.hasMoreElements();) {
			// Every method in this vector has a non-null mapped name because analyzeMethod rejects
			// the others, so the Hashtable lookups below never get a null key.
			Method method = (Method) e.nextElement();
			String mappedName = getMappedName(method);

			// see if this method is not already in the overridden names list
			if (nameOverrides.get(method.toString()) == null) {
				// check if there is any method with same name
				if (((Integer) methodNameCounts.get(mappedName)) == null) {
					methodNameCounts.put(mappedName, new Integer(1)); // just add
																		// the
																		// first
																		// occurence
																		// of
																		// this
																		// name
				} else { // there is one or more methods with same name
					Integer methodOccurrenceCount = (Integer) methodNameCounts
							.get(mappedName);
					Integer newMethodOccurrenceCount = new Integer(
							methodOccurrenceCount.intValue() + 1);
					// Starts from the stored count + 1 and keeps incrementing while any method of
					// this class already maps to name + count, so a numbered name never collides
					// with an existing one.
					boolean nameFound = true;
					do {
						if (nameFound) {
							String newMethodName = mappedName
									+ newMethodOccurrenceCount;
							// check whether another method of this class
							// already maps to the new name
							nameFound = false;
							// getMappedName reads nameOverrides, so this scan also sees names
							// assigned earlier in this same loop.
							for (Enumeration methodsEnum = methods.elements(); methodsEnum
									.hasMoreElements();) {
								Method methodInList = (Method) methodsEnum
										.nextElement();
								String methodInListMappedName = getMappedName(methodInList);
								if (methodInListMappedName
										.equals(newMethodName)) {
									nameFound = true;
									newMethodOccurrenceCount = new Integer(
											newMethodOccurrenceCount
													.intValue() + 1);
									break;
								}
							}
						}
					} while (nameFound);
					// and now override our guessed names with the new names
					methodNameCounts.remove(mappedName);
					methodNameCounts.put(mappedName, newMethodOccurrenceCount);
					mappedName = mappedName + newMethodOccurrenceCount;
				}

				// Keyed by the full description, so later getMappedName calls return the numbered
				// name for this exact overload only.
				nameOverrides.put(method.toString(), mappedName);
			} else {
				// The override already fixes this method's name, so only the count is reset, which
				// lets later duplicates be numbered from 2.
				methodNameCounts.put(mappedName, new Integer(1)); // just add
																	// the first
																	// occurence
			}
		}
	}

	/**
	 * @param out
	 *            Output stream.
	 */
	void writeInterfaceHeader(PrintStream out) {
		// Writes the interface name first, an event-interface line only when hasEvents is set, and
		// a class line only when the class can be instantiated (idlClassName is non-null).
		out.println(decrypt("") + idlInterfaceName + "");
		if (hasEvents) {
			out.println(decrypt("") + idlInterfaceName + "");
		}

		if (idlClassName != null) {
			out.println(decrypt("") + idlClassName + "");
		}
	}

	/**
	 * @return Mapped name of this member, or null if the override for it is
	 *         empty. nameOverrides can be used to prevent a member from being
	 *         mapped, or to have it mapped to a different name.
	 */
	static String getMappedName(Member member) {

		// check override for this member's full description
		String override = (String) nameOverrides.get(member + "");
		// A full-description override such as one keyed by "public int p.A.size()" wins over a
		// name-only one; an empty value returns null, which callers treat as "do not map this
		// member".
		if (override != null) {
			return (override.length() == 0) ? null : override.replace('$', '.');

		} else {
			// Now check if the override for only the member name is
			// specified.
			override = (String) nameOverrides.get(member.getName().replace('$', '.'));
			// A name-only override applies to every member with that name, for example all
			// overloads of size.
			if (override != null) {
				return (override.length() == 0) ? null : override.replace('$', '.');
			} else { // now there is no override for neither the long nor the
						// short name
				return member.getName().replace('$', '.'); // nested type names
															// use '.' instead
															// of '$'
			}
		}
	}

	/**
	 * Integer constants are always written before string constants.
	 */
	void writeConstants(PrintStream out) {
		writeIntConstants(out);
		writeStringConstants(out);
	}

	/**
	 * @param out
	 *            Output stream.
	 */
	void writeIntConstants(PrintStream out) {
		// With no constants, nothing is written, not even the enclosing lines.
		if (intConstants.size() == 0) {
			return;
		}

		out.println(decrypt("") + idlInterfaceName + decrypt(""));
		Vector generatedNames = new Vector();
		for (Enumeration e = intConstants.elements(); e.hasMoreElements();) {
			Field f = (Field) e.nextElement();
			try {
				String name = getMappedName(f);
				// Deduplicates on the exact mapped name, so the first field with a given name
				// wins; fields mapped to null are skipped.
				if ((name != null) && (generatedNames.indexOf(name) == -1)) {
					// Static fields are read with a null receiver; analyzeField only admits
					// integer values within the int range, so longValue prints them without loss.
					Number value = (Number) f.get(null);
					out.println(decrypt("") + idlInterfaceName + ""
							+ name + decrypt("") + value.longValue()
							+ "");
					generatedNames.addElement(name);
				}
			} catch (Exception e1) {
				// A failure on one field is reported and the loop continues; the closing lines are
				// still written.
				System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e1));
			}
		}
		out.println(decrypt("") + idlInterfaceName + decrypt(""));
		out.println("");
	}

	/**
	 * @param out
	 *            Output stream.
	 */
	void writeStringConstants(PrintStream out) {
		// With no string constants, nothing is written.
		if (stringConstants.size() == 0) {
			return;
		}

		out.println(decrypt("") + idlInterfaceName + decrypt(""));
		Vector generatedNames = new Vector();
		for (Enumeration e = stringConstants.elements(); e.hasMoreElements();) {
			Field f = (Field) e.nextElement();
			try {
				String name = getMappedName(f);
				if ((name != null) && (generatedNames.indexOf(name) == -1)) {
					// stringConstants holds only fields whose value was a non-null String when
					// analyzeField read it.
					String value = (String) f.get(null);
					String outValue = "";
					char[] chars = value.toCharArray();

					// Escapes character by character: tab, CR, LF, form feed and backslash are
					// replaced with fixed escape text, and a double quote becomes backslash-quote,
					// so He said "hi" is written as He said \"hi\"; every other character,
					// including non-ASCII ones, is copied as is.
					for (int i = 0; i < chars.length; i++) {
						switch (chars[i]) {
						case 0x09: // tab
							outValue += decrypt("");
							break;
						case 0x0d: // cr
							outValue += decrypt("");
							break;
						case 0x0a: // lf
							outValue += decrypt("");
							break;
						case 0x0c: // ff
							outValue += decrypt("");
							break;
						case 0x5c: // backslash
							outValue += decrypt("");
							break;
						case 0x22: // double quote
							outValue += "\\\"";
							break;
						default:
							outValue += chars[i];
						}
					}

					// String constants are qualified by simpleName, whereas integer constants use
					// idlInterfaceName.
					out.println(decrypt("") + simpleName
							+ "" + name + decrypt("") + outValue
							+ decrypt(""));
					generatedNames.addElement(name);
				}
			} catch (Exception e1) {
				System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e1));
			}
		}
		out.println(decrypt(""));
		out.println("");
	}

	/**
	 * Writes the interface source and the class source for the wrapped
	 * class' fields.
	 */
	void writeInterfaceSource(PrintStream interfaceOut, PrintStream classOut,
			String libraryInstallerClassName) {
		// The interface stream first gets the coclass UUID, the installer class name and the
		// wrapped class name; the class stream gets its header and then one property per eligible
		// field.
		interfaceOut
				.println(decrypt(""));
		interfaceOut
				.println(decrypt("") + coclassUuid + decrypt(""));
		interfaceOut.println(decrypt("") + libraryInstallerClassName
				+ decrypt(""));
		interfaceOut
				.println(decrypt(""));
		interfaceOut
				.println(decrypt(""));
		interfaceOut
				.println(decrypt("") + wrappedClass.getName().replace('$',
						'.') + decrypt(""));
		interfaceOut
				.println(decrypt(""));

		classOut.println(decrypt(""));
		classOut.println("");
		classOut.println(decrypt("") + coclassUuid + "");
		classOut.println("");
		classOut.println(decrypt(""));
		classOut.println("");

		// write property declarations for accessing any fields
		Hashtable usedNames = new Hashtable();
		// Skips arrays and any type that is absent from variantTypes (every wrapped class), as
		// well as one specific entry, so only primitive, Object, Variant, String and Date fields
		// get properties here.
		for (Enumeration e = fields.elements(); e.hasMoreElements();) {
			Field f = (Field) e.nextElement();

			String vbType = (String) variantTypes.get(f.getType());
			if (f.getType().isArray() || (vbType == null)
					|| vbType.equals(decrypt("")))
			{
				continue;
			}
			String mappedName = getMappedName(f);

			// The class stream declares the property under the mapped name and the getWrapperName
			// type, while the interface stream below uses the raw field name with '$' turned into
			// '.'.
			classOut
					.println(decrypt("")
							+ getWrapperName(f.getType()) + " " + mappedName
							+ "");

			if (vbType == null) {
				vbType = "";
			}
			interfaceOut.println(decrypt("")
					+ f.getName().replace('$', '.') + decrypt("") + vbType
					+ decrypt(""));
		}

		interfaceOut
				.println(decrypt(""));
		classOut
				.println(decrypt("") + idlClassName + decrypt(""));
	}

	/**
	 * Writes the coclass source, the events interface if there is one, and
	 * the class declaration.
	 * 
	 * @param coclassIn
	 *            Stream which receives coclass source.
	 */
	void writeClassSource(PrintStream coclassIn) {
		// Exposed class' IID
		coclassIn.println("");
		// The main interface section comes first, built from iid and qualifiedName, followed by
		// one declaration per method and one per field.
		coclassIn
				.println(decrypt(""));
		coclassIn.println(decrypt("") + iid + decrypt(""));
		coclassIn.println(decrypt("") + qualifiedName + decrypt(""));
		coclassIn
				.println(decrypt(""));
		coclassIn
				.println(decrypt(""));
		coclassIn.println("");
		coclassIn.println(decrypt("") + idlInterfaceName + decrypt(""));

		// Method declarations
		methodNameCounts.put(decrypt(""), new Integer(1));
		// Seeding two names with count 1 means that, unless Main.mapAll is set, a method mapped to
		// either name is written with suffix 2 from its first occurrence in writeMethodDecl.
		methodNameCounts.put(decrypt(""), new Integer(1));

		int declCount = 1;
		// Interface-declared methods draw ids from nextInterfaceId, so resetting it to 1 makes
		// them restart at INTERFACE_DISPID_BASE + 1; generate resets it the same way and walks the
		// same order, so the ids match.
		nextInterfaceId = 1;
		Hashtable usedNames = new Hashtable();

		for (Enumeration e = methods.elements(); e.hasMoreElements();) {
			Method m = (Method) e.nextElement();

			// Class methods get ids cached in methodIds, which stay stable across passes;
			// interface methods take the next nextInterfaceId.
			writeMethodDecl(coclassIn, m, getDispId(m));
		}
		// Resetting here makes writePropertyDecl's case-insensitive duplicate check apply only
		// within this call.
		usedFieldNames = new Hashtable();

		// declCount advances for every field, even when writePropertyDecl skips a duplicate, so
		// the n-th field always gets FIELD_DISPID_BASE + n, the same id generate's field loop
		// computes.
		for (Enumeration e = fields.elements(); e.hasMoreElements(); declCount++) {
			Field f = (Field) e.nextElement();

			writePropertyDecl(coclassIn, f, declCount);
		}

		coclassIn
				.println(decrypt(""));

		// The event interface repeats the declarations of the same methods vector under eventIid,
		// with its own numbering state.
		if (hasEvents) {
			coclassIn.println("");
			coclassIn.println(decrypt("") + eventIid + decrypt(""));
			coclassIn.println(decrypt("") + qualifiedName + decrypt(""));
			coclassIn
					.println("");
			coclassIn.println(decrypt("") + idlInterfaceName + decrypt(""));
			coclassIn
					.println(decrypt(""));
			coclassIn.println(decrypt(""));

			// A new table discards the counts from the main section and from saveNameMappings, so
			// overload numbering restarts; nextInterfaceId is reset for the same reason.
			methodNameCounts = new Hashtable();
			methodNameCounts.put(decrypt(""), new Integer(1));
			methodNameCounts.put(decrypt(""), new Integer(1));
			int eventDeclCount = 1;
			nextInterfaceId = 1;

			for (Enumeration e = methods.elements(); e.hasMoreElements();) {
				Method m = (Method) e.nextElement();

				writeMethodDecl(coclassIn, m, getDispId(m));
			}

			coclassIn
					.println(decrypt(""));
		}

		// Interfaces, abstract classes and classes without a public no-argument constructor stop
		// here and get no coclass section.
		if (cannotInstantiate) {
			coclassIn.println("");
			return;
		}

		coclassIn.println("");
		// The coclass section is identified by libraryUuid and lists the main interface, then
		// every recorded event interface.
		coclassIn.println(decrypt("") + libraryUuid + decrypt(""));
		coclassIn.println(decrypt("") + qualifiedName + decrypt(""));
		coclassIn.println("");
		coclassIn.println(decrypt("") + idlClassName + decrypt(""));
		coclassIn.println(decrypt("") + idlInterfaceName + "");
		// Each event interface must already have a generator in Main.classesAnalyzed; otherwise a
		// RuntimeException aborts the write, so every queued class has to be analyzed before any
		// output is written.
		for (Enumeration e = eventInterfaces.elements(); e
				.hasMoreElements();) {
			Class eiClass = (Class) e.nextElement();
			ComWrapperGenerator wrapper = (ComWrapperGenerator) Main.classesAnalyzed
					.get(eiClass);

			if (wrapper == null) {
				throw new RuntimeException(Messages.translate(
						Messages.CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE, eiClass));
			}
			coclassIn.println(decrypt("")
					+ wrapper.idlInterfaceName + "");
		}
		coclassIn
				.println(decrypt(""));
		coclassIn.println("");
	}

	/**
	 * @param out
	 *            Output stream.
	 * @param field
	 *            Field to generate property declaration for.
	 * @param dispId
	 *            Offset of the field's dispatch id.
	 */
	void writePropertyDecl(PrintStream out, Field field, int dispId) {
		// Long descriptions are cut to their first 200 characters plus a fixed suffix; a
		// 250-character field description keeps 200.
		String fieldString = field.toString();

		if (fieldString.length() > 200) {
			fieldString = fieldString.substring(0, 200) + decrypt("");
		}
		// The name is non-null because analyzeField drops fields whose mapped name is null; its
		// lower-case form is the key for duplicate detection.
		String name = getMappedName(field);

		String lowerName = name.toLowerCase();
		// The check ignores case: after "Count", a field mapped to "count" is skipped entirely and
		// its dispatch id goes unused.
		if ((Integer) usedFieldNames.get(lowerName) != null) {
			return;
		}
		usedFieldNames.put(lowerName, new Integer(1));

		// The getter is always written; dispId is a 1-based offset added to FIELD_DISPID_BASE and
		// printed in hex, so offset 3 gives 40030003.
		out.println(decrypt("")
				+ Integer.toHexString(FIELD_DISPID_BASE + dispId) + decrypt("")
				+ fieldString + decrypt(""));
		out.println(decrypt("") + name + decrypt("")
				+ getWrapperName(field.getType()) + decrypt(""));
		out.println("");
		// final fields stay read-only; other fields get a second declaration with the same id,
		// plus a third when isWrappableType accepts the field type.
		if (!Modifier.isFinal(field.getModifiers())) {
			out.println(decrypt("")
					+ Integer.toHexString(FIELD_DISPID_BASE + dispId)
					+ decrypt("") + fieldString + decrypt(""));
			out.println(decrypt("") + name + decrypt("")
					+ getWrapperName(field.getType()) + decrypt(""));
			out.println("");
			if (isWrappableType(field.getType())) {
				out.println(decrypt("")
						+ Integer.toHexString(FIELD_DISPID_BASE + dispId)
						+ decrypt("") + fieldString + decrypt(""));
				out.println(decrypt("") + name + decrypt("")
						+ getWrapperName(field.getType()) + decrypt(""));
				out.println("");
			}
		}
	}

	/**
	 * @param out
	 *            Output stream.
	 * @param method
	 *            Method to generate declaration for.
	 * @param dispId
	 *            Dispatch id (com naming) for method.
	 */
	void writeMethodDecl(PrintStream out, Method method, int dispId) {
		// Same 200-character truncation as writePropertyDecl.
		String methodString = method.toString();
		if (methodString.length() > 200) {
			methodString = methodString.substring(0, 200) + decrypt("");
		}
		// The dispatch id is printed in hex.
		out.println(decrypt("")
				+ Integer.toHexString(dispId) + decrypt("")
				+ methodString + decrypt(""));

		String name = getMappedName(method);

		// index overloaded method names if not mapAllMethods
		if (!Main.mapAll) {
			// Numbering for overloads: the first use of a name keeps it, and later ones become
			// name2, name3 and so on; the counts are shared with saveNameMappings and the
			// pre-seeded entries, so numbering continues from whatever count is already stored.
			Integer methodOccurrenceCount = (Integer) methodNameCounts
					.get(name);
			if (methodOccurrenceCount == null) {
				methodNameCounts.put(name, new Integer(1)); // just add the
															// first occurence
															// of this name
			} else { // there is one or more methods with same name
				methodOccurrenceCount = new Integer(
						methodOccurrenceCount.intValue() + 1);
				// remove it
				methodNameCounts.remove(name);
				// and add it again with the new occurrence count number
				methodNameCounts.put(name, methodOccurrenceCount);
				name = name + methodOccurrenceCount;
			}
		}
		String line = decrypt("") + name + "";
		out.print(line);

		// leave enough space after method name so argument types align
		String spaces = "";
		// One space per character of the printed prefix, so every later parameter line starts
		// under the first parameter; a 12-character prefix means 12 spaces.
		for (int l = 0; l < line.length(); l++) {
			spaces += " ";
		}

		Class[] parameterTypes = method.getParameterTypes();
		// Parameters are numbered from 1 in the declaration.
		for (int i = 0; i < parameterTypes.length; i++) {
			if (i != 0) {
				out.println("");
				out.print(spaces);
			}

			out.print(decrypt("") + getWrapperName(parameterTypes[i]) + decrypt("") + (i + 1));
		}

		Class returnType = method.getReturnType();
		// The return type comes last, on its own continuation line only when parameters were
		// printed before it.
		if (returnType != Void.TYPE) {
			if (parameterTypes.length != 0) {
				out.println("");
				out.print(spaces);
			}

			out.print(decrypt("") + getWrapperName(returnType) + decrypt(""));
		}
		out.println(decrypt(""));
		out.println("");
	}

	/**
	 * @return True if the class is neither primitive, an array nor one of
	 *         the built-in object, string and date classes.
	 */
	private boolean isWrappableType(Class clazz) {
		// Variant and boxed types such as Integer count as wrappable, because only Object, String
		// and Date are excluded among reference types.
		return !clazz.isPrimitive() && !clazz.isArray()
				&& clazz != Object.class
				&& clazz != String.class
				&& clazz != java.util.Date.class;
	}

	/**
	 * @return wrapper name for java class.
	 */
	private String getWrapperName(Class clazz) {
		// Primitives and the four built-in classes resolve from the table first; all arrays share
		// one fixed name, whatever their component type.
		String idlName = (String) idlTypeNames.get(clazz);
		if (idlName != null) {
			return idlName;
		}

		if (clazz.isArray()) {
			return decrypt("");
		}

		// Any other type must already have a generator in Main.classesAnalyzed, or a
		// RuntimeException is thrown; the name used is that generator's class name, or its
		// interface name when it cannot be instantiated.
		ComWrapperGenerator wrapper = (ComWrapperGenerator) Main.classesAnalyzed
				.get(clazz);
		if (wrapper == null) {
			throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR, clazz));
		}

		return ((wrapper.idlClassName != null) ? wrapper.idlClassName
				: wrapper.idlInterfaceName) + "";
	}

	/**
	 * @return Uuid as COM-style string.
	 */
	static String formatUuid(Uuid uuid) {
		// The offsets 11, 16, 21 and 26 are counted from the start of the prefixed string, so a
		// different prefix length shifts which characters become underscores; a string shorter
		// than 27 characters throws StringIndexOutOfBoundsException.
		StringBuffer buffer = new StringBuffer(decrypt("") + uuid);
		buffer.setCharAt(11, '_');
		buffer.setCharAt(16, '_');
		buffer.setCharAt(21, '_');
		buffer.setCharAt(26, '_');
		return buffer.toString();
	}

	/**
	 * Writes the parameter and return value declarations of a method.
	 * 
	 * @param dispId
	 *            Dispatch id.
	 * @param out
	 *            Output stream.
	 */
	void writeMethodSignature(Method method, int dispId, PrintStream out) {
		// Parameters are described with 0-based indices through getTypeDeclaration with isReturn
		// false; the return value then goes through isReturn true, which uses code 8 for void and
		// 20 otherwise.
		out.println(decrypt(""));

		Class[] parameterTypes = method.getParameterTypes();

		// generate ref versions
		for (int i = 0; i < parameterTypes.length; i++) {
			out.print(decrypt(""));
			out
					.print(getTypeDeclaration(parameterTypes[i], decrypt("")
							+ i, false));
			out.println(decrypt(""));
		}

		// generate return value version
		out.print(decrypt(""));
		out.print(getTypeDeclaration(method.getReturnType(), decrypt(""), true));
		out.println("");

		out.println(decrypt(""));
	}

	/**
	 * Writes out the body of the wrapper (everything from the method
	 * declaration to the method end).
	 */
	void writeMethodWrapper(Method method, int dispId, PrintStream out) {
		// A result variable, typed by getBaseTypeName and initialized through getReturnTypeCode,
		// is declared only for non-void methods.
		Class returnType = method.getReturnType();
		if (returnType != Void.TYPE) {
			out.println(decrypt("") + getBaseTypeName(returnType)
					+ decrypt("") + getReturnTypeCode(returnType)
					+ decrypt(""));
		} else {
			out.println(decrypt(""));
		}

		// generate in-line parameter declaration
		Class[] parameterTypes = method.getParameterTypes();
		out.print(decrypt(""));
		// Primitive parameters are declared with their primitive type names; all other parameters
		// get a generic declaration distinguished only by index.
		for (int i = 0; i < parameterTypes.length; i++) {
			Class parameterType = method.getParameterTypes()[i];
			if (parameterType.isPrimitive()) {
				out
						.print(decrypt("") + primitiveTypeNames.get(parameterTypes[i])
								+ decrypt("") + i
								+ decrypt(""));
			} else {
				out.print("" + i + decrypt(""));
			}
		}
		out.println(decrypt(""));
		out.println(decrypt(""));

		// Here the dispatch id is printed in decimal, unlike the hex used in the declaration
		// writers.
		out.println(decrypt("")
				+ method.getName().replace('$', '.') + decrypt("")
				+ (dispId) + decrypt(""));

		// The generated call is wrapped so that a failure reports
		// Messages.UNEXPECTED_EXCEPTION_TEXT.
		out.println(decrypt(""));
		out
				.println(decrypt("")
						+ Messages.UNEXPECTED_EXCEPTION_TEXT + decrypt(""));
		out.println(decrypt(""));

		if (returnType != Void.TYPE) {
			out.println(decrypt("") + getBaseTypeName(returnType)
					+ decrypt(""));
		}
	}

	/**
	 * @return True if the java type is a COM object.
	 */
	static boolean isComObject(Class clazz) {
		// These marker checks only print diagnostics and never change the result.
		if (clazz.toString().indexOf(decrypt("")) != -1) {
			System.out.println(Messages.translate(Messages.WAS_GENERATED_BY_COM2JAVA, clazz));
		}
		// An interface counts as a COM object only when it has a public field with a fixed name
		// whose type is exactly Object; when the field is missing, getField throws
		// NoSuchFieldException, which is caught, so the result is false.
		if (clazz.isInterface()) {
			try {
				if (clazz.toString().indexOf(decrypt("")) != -1) {
					System.out.println(""
							+ (clazz.getField(decrypt("")).getType()
							== Object.class));
				}
				return clazz.getField(decrypt("")).getType()
						== Object.class;
			} catch (Throwable ignore) {
				return false;
			}
		} else {
			// For classes, only the direct superclass is compared with EventObject, so a subclass
			// of a subclass does not match; any class assignable to Dispatch matches.
			if (clazz.getSuperclass() == java.util.EventObject.class) {
				return true;
			}

			if (com.lantelio.jintegra.Dispatch.class.isAssignableFrom(clazz)) {
				if (clazz.toString().indexOf(decrypt("")) != -1) {
					System.out.println(Messages.YES);
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Generates wrapper for the class.
	 * 
	 * @throws IOException
	 * @param status
	 *            Field that shows the progress, or null.
	 * @param outputDirectory
	 *            Directory the generated files are written to.
	 */
	void generate(TextField status, String outputDirectory)
			throws IOException {

		// COM object classes produce no files at all.
		if (isComObject(wrappedClass)) {
			return;
		}

		// Progress is shown in the status field when one is given, otherwise on standard output.
		if (status != null) {
			status.setText(Messages.translate(Messages.CREATING_WRAPPER_FOR, wrappedClass));
		} else {
			System.out.println(Messages.translate(Messages.CREATING_WRAPPER_FOR, wrappedClass));
		}

		boolean isInterface = wrappedClass.isInterface();

		// The file name comes from formatUuid(iid), so it stays the same across runs whenever
		// guidCache supplies the iid.
		String interfaceClassName = formatUuid(iid) + decrypt("");
		String interfaceFileName = interfaceClassName + decrypt("");

		File outputFile = new File(outputDirectory, interfaceFileName);
		PrintStream out = new PrintStream(new FileOutputStream(outputFile));

		if (sourceHeader != "") {
			out.println(decrypt("") + sourceHeader + "");
		}
		out.println(decrypt(""));
		out.print(decrypt("") + interfaceClassName + decrypt(""));
		// For interfaces, the generated class also names the wrapped interface in its declaration,
		// and the iid is written below.
		if (isInterface) {
			out.print(decrypt("") + wrappedClass.getName().replace('$', '.'));
		}
		out.println(decrypt(""));
		out.println(decrypt("") + (wrappedClass.getName().replace('$', '.'))
				+ decrypt(""));
		out.println("");
		out
				.println(decrypt("")
						+ Version.getVersion() + decrypt(""));
		out.println("");

		if (isInterface) {
			out.println(decrypt("") + interfaceClassName + decrypt(""));
			out.println(decrypt("") + iid + decrypt(""));
			out.println(decrypt(""));
			out.println("");
		}

		// write methods
		// some methods have same DispId, so we must exclude identical duplicate
		// method declarations
		Vector methodDeclList = new Vector();

		// methodId advances for every method, including duplicates skipped later, and generated
		// ids are methodId + 7, so the third method (methodId 2) gets 9.
		int methodId = 0;
		for (Enumeration e = methods.elements(); e.hasMoreElements(); methodId++) {
			Method method = (Method) e.nextElement();

			Class[] parameterTypes = method.getParameterTypes();
			Class returnType = method.getReturnType();

			// Without events, every method gets an inline wrapper here, for classes and interfaces
			// alike.
			if (!generateEvents) {
				out.print(decrypt("")
						+ (methodId + 7) + decrypt(""));
				out.println(decrypt("") + (wrappedClass.getName().replace('$', '.'))
						+ decrypt(""));
				// generate in-line parameter declaration
				for (int i = 0; i < parameterTypes.length; i++) {
					out
							.print(decrypt("")
									+ (getBaseTypeName(parameterTypes[i])) + decrypt("") + i
									+ decrypt(""));
					out.println(getParamDeclaration(parameterTypes[i], "" + i) + "");
				}
				out.println(decrypt(""));
				if (returnType != Void.TYPE) {
					out.println(decrypt("") + (getBaseTypeName(returnType))
							+ decrypt("") + getReturnTypeCode(returnType) + "");
				}
				out.println(decrypt(""));
				if (returnType != Void.TYPE) {
					out.print(decrypt(""));
				} else {
					out.print(decrypt(""));
				}
				out.print(decrypt("")
						+ method.getName().replace('$', '.') + "");

				for (int i = 0; i < parameterTypes.length; i++) {
					if (i != 0) {
						out.print(decrypt(""));
					}

					out.print("" + i);
				}

				out.println(decrypt(""));
				out.println(decrypt(""));
				if (returnType != Void.TYPE) {
					out
							.println(decrypt("")
									+ getPropertyDeclaration(returnType, decrypt("")) + "");
				}
				out.println(decrypt(""));
				out.println(decrypt(""));
			}

			// Only interfaces go on to get method implementations.
			if (!isInterface) {
				continue;
			}

			// keep only <method>(<parameter declarations>) of the method
			// string to detect duplicate declarations
			String methodString = method.toString();
			// Keeps the name and parameter list from the description: "public abstract int
			// p.Shape.area(int) throws java.io.IOException" gives "area(int)", and methodTail
			// below becomes ") throws java.io.IOException".
			String methodSignature = methodString.substring(methodString
					.indexOf(method.getName().replace('$', '.')));
			methodSignature = methodSignature.substring(0, methodSignature
					.indexOf(')') + 1);

			// Only the first method with a given name and parameter list is written; later
			// duplicates are skipped, but methodId has still advanced for them.
			if (methodDeclList.contains(methodSignature)) {
				continue;
			} else {
				methodDeclList.addElement(methodSignature);
			}

			// The tail from the first ')' carries any throws clause into the generated
			// declaration.
			String methodTail = methodString.substring(methodString.indexOf(')'));

			out.print(decrypt("") + getBaseTypeName(returnType) + " "
					+ method.getName().replace('$', '.') + "");

			for (int i = 0; i < parameterTypes.length; i++) {
				if (i != 0) {
					out.print(decrypt(""));
				}

				out.print(getBaseTypeName(parameterTypes[i]) + decrypt("") + i);
			}

			out.println(methodTail + decrypt(""));

			// With events, the body comes from writeMethodWrapper; otherwise an inline body is
			// written using the same id, methodId + 7.
			if (generateEvents) {
				writeMethodWrapper(method, methodId + 7, out);
			} else {
				out.println(decrypt(""));
				out.println(decrypt("")
						+ method.getName().replace('$', '.')
						+ decrypt(""));
				for (int i = 0; i < parameterTypes.length; i++) {
					out.println(decrypt("")
							+ getPropertyDeclaration(parameterTypes[i], "" + i)
							+ "");
				}

				out.println(decrypt("")
						+ method.getName().replace('$', '.')
						+ decrypt("") + (methodId + 7)
						+ decrypt(""));

				if (returnType != Void.TYPE) {
					out
							.print(decrypt("")
									+ getBaseTypeName(returnType) + decrypt(""));
					out.println(getParamDeclaration(returnType,
							decrypt("")) + "");
				}
				out.println(decrypt(""));
				if (returnType != Void.TYPE) {
					out
							.println(decrypt(""));
				}
				out.println(decrypt(""));
				out.println(decrypt(""));
				out.println(decrypt(""));
			}

			out.println(decrypt(""));
		}

		// write field accessors
		for (Enumeration e = fields.elements(); e.hasMoreElements();) {
			Field field = (Field) e.nextElement();

			if (generateEvents) {
				continue;
			}

			String fieldName = field.getName().replace('$', '.');

			out.print(decrypt("") + (methodId + 7) + decrypt(""));
			out.println(decrypt("") + wrappedClass.getName().replace('$', '.') + decrypt(""));
			out.println(decrypt("")
					+ getPropertyDeclaration(field.getType(), decrypt("") + fieldName) + "");
			out.println(decrypt(""));
			out.println(decrypt(""));
			methodId++;

			if (Modifier.isFinal(field.getModifiers())) {
				continue;
			}

			out.print(decrypt("") + (methodId + 7) + decrypt(""));
			out.println(decrypt("") + wrappedClass.getName().replace('$', '.') + decrypt(""));
			out.println(decrypt("") + fieldName + decrypt("")
					+ getParamDeclaration(field.getType(), fieldName) + "");
			out.println(decrypt(""));
			out.println(decrypt(""));
			methodId++;

			if (isWrappableType(field.getType())) {
				out.print(decrypt("") + (methodId + 7) + decrypt(""));
				out.println(decrypt("") + wrappedClass.getName().replace('$', '.') + decrypt(""));
				out.println(decrypt("") + fieldName + decrypt("")
						+ getParamDeclaration(field.getType(), fieldName) + "");
				out.println(decrypt(""));
				out.println(decrypt(""));
				methodId++;
			}
		}

		// With events, a dispatch table follows, listing each method's getDispId in hex; resetting
		// nextInterfaceId first makes interface ids repeat the values writeClassSource declared.
		if (generateEvents) {
			out.println(decrypt(""));
			String header = sourceHeader == "" ? "" : sourceHeader + "";
			out.println(decrypt("") + iid + decrypt("") + header + interfaceClassName + decrypt(""));

			int dispatchIndex = 0;
			nextInterfaceId = 1;

			for (Enumeration e = methods.elements(); e.hasMoreElements();) {
				Method method = (Method) e.nextElement();

				out.println(decrypt("") + method.getName().replace('$', '.') + decrypt(""));
				out.println(decrypt("") + Integer.toHexString(getDispId(method)) + "");
				out.print(decrypt(""));
				Class[] parameterTypes = method.getParameterTypes();
				for (int i = 0; i < parameterTypes.length; i++) {
					out.print(getArgTypeName(parameterTypes[i]) + decrypt(""));
				}
				out.println(decrypt(""));
				// The id passed here counts only the methods in this loop, starting at 7.
				writeMethodSignature(method, dispatchIndex + 7, out);
				dispatchIndex++;
			}

			// a field's accessors share the dispatch id that writeClassSource declares
			int declCount = 1;
			// declCount starts at 1 and advances once per field, matching writeClassSource, so the
			// field ids agree.
			for (Enumeration e = fields.elements(); e.hasMoreElements(); declCount++) {
				Field field = (Field) e.nextElement();
				String fieldName = field.getName().replace('$', '.');

				out.println(decrypt("") + fieldName + decrypt(""));
				out.println(decrypt("")
						+ Integer.toHexString(FIELD_DISPID_BASE + declCount) + "");
				out.println(decrypt(""));
				out.println(decrypt(""));
				out.print(decrypt(""));
				out.print(getTypeDeclaration(field.getType(), decrypt(""), true));
				out.println(decrypt(""));

				// Setter entries exist only for non-final fields, plus a third entry for wrappable
				// types, all sharing the field's id.
				if (!Modifier.isFinal(field.getModifiers())) {
					out.println(decrypt("") + fieldName + decrypt(""));
					out.println(decrypt("")
							+ Integer.toHexString(FIELD_DISPID_BASE + declCount) + "");
					out.println(decrypt("") + getArgTypeName(field.getType()) + decrypt(""));
					out.println(decrypt(""));
					out.print(decrypt(""));
					out.print(getTypeDeclaration(field.getType(), decrypt(""), false));
					out.println(decrypt(""));
					out.print(decrypt(""));
					out.print(getTypeDeclaration(Void.TYPE, decrypt(""), true));
					out.println(decrypt(""));

					if (isWrappableType(field.getType())) {
						out.println(decrypt("") + fieldName + decrypt(""));
						out.println(decrypt("")
								+ Integer.toHexString(FIELD_DISPID_BASE + declCount) + "");
						out.println(decrypt("") + getArgTypeName(field.getType()) + decrypt(""));
						out.println(decrypt(""));
						out.print(decrypt(""));
						out.print(getTypeDeclaration(field.getType(), decrypt(""), false));
						out.println(decrypt(""));
						out.println(decrypt(""));
						out.print(getTypeDeclaration(Void.TYPE, decrypt(""), true));
						out.println(decrypt(""));
					}
				}
			}

			out.println(decrypt(""));
			out.println(decrypt(""));
		}

		out.println("");
		out.close();

		// An events class is written only when hasEvents is set, that is, for interfaces extending
		// comBaseClass.
		if (hasEvents) {

			// write an events class
			String eventsClassName = formatUuid(eventIid) + decrypt("");
			String eventsFileName = eventsClassName + decrypt("");

			outputFile = new File(outputDirectory, eventsFileName);
			out = new PrintStream(new FileOutputStream(outputFile));

			if (sourceHeader != "") {
				out.println(decrypt("") + sourceHeader + "");
			}
			out.println(decrypt(""));
			out.println(decrypt("") + eventsClassName + decrypt("")
					+ wrappedClass.getName().replace('$', '.') + decrypt(""));
			out
					.println(decrypt("")
							+ (wrappedClass.getName().replace('$', '.')) + decrypt(""));
			out.println("");
			out.println("");
			out
					.println(decrypt("")
							+ Version.getVersion() + decrypt(""));
			out.println("");
			out.println(decrypt("") + eventsClassName + decrypt(""));
			out.println(decrypt("") + eventIid + decrypt(""));
			out.println(decrypt(""));

			out.println("");

			// This loop walks all public methods of the wrapped class, not the filtered methods
			// vector, so methods analyzeMethod rejected appear here too.
			Method[] wrappedClassMethods = wrappedClass.getMethods();
			// Reset so that getDispId below yields the same interface ids as the earlier passes.
			nextInterfaceId = 1;

			for (int l = 0; l < wrappedClassMethods.length; l++) {
				String methodName = wrappedClassMethods[l].getName().replace('$', '.');
				if (ignoredMethodNames.contains(methodName)) {
					continue;
				}

				String methodDeclAsSource = wrappedClassMethods[l].toString();

				// Keeps only the text from the first ')' onward, which includes any throws clause.
				methodDeclAsSource = methodDeclAsSource
						.substring(methodDeclAsSource.indexOf(')'));

				Class[] parameterTypes = wrappedClassMethods[l]
						.getParameterTypes();

				// A method that returns a value is not treated as an event: a warning goes to
				// standard error and only a stub carrying the not-conforming message is written.
				if (wrappedClassMethods[l].getReturnType() != Void.TYPE) {
					System.err.println(Messages.translate(
							Messages.METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD,
							wrappedClassMethods[l].toString()));
					PrintStream funcSignatureOut = out;

					funcSignatureOut.print(decrypt("")
							+ getBaseTypeName(wrappedClassMethods[l].getReturnType())
							+ " " + methodName + "");
					for (int i = 0; i < parameterTypes.length; i++) {
						if (i != 0) {
							funcSignatureOut
									.print(decrypt("")); // separator beginning with second parameter
						}
						funcSignatureOut.print(getBaseTypeName(parameterTypes[i]) + decrypt("") + i);
					}
					funcSignatureOut.println(methodDeclAsSource + decrypt(""));
					funcSignatureOut
							.println(decrypt("")
									+ Messages.METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC
									+ decrypt(""));
					funcSignatureOut
							.println(decrypt(""));
				} else { // event
					// Void methods become event wrappers, with parameters numbered from 1 and
					// typed through getTypeName.
					out.print(decrypt("")
							+ methodName
							+ ""); // the part before method arguments
					for (int i = 0; i < parameterTypes.length; i++) {
						out.print(getTypeName(parameterTypes[i]) + decrypt("") + (i + 1));
						if (i != parameterTypes.length - 1) {
							out.print(""); // separator before the next parameter
						}
					}

					out.println(methodDeclAsSource + decrypt(""));
					out.println(decrypt(""));
					out.print(decrypt(""));
					for (int i = 0; i < parameterTypes.length; i++) {
						// Arrays look up their component type; a missing or empty entry becomes 9,
						// and arrays add 8192, so a parameter of a wrapped class Foo gets 9 and
						// Foo[] gets 8201.
						Class parameterTypeToUse = null;
						if (parameterTypes[i].isArray()) {
							parameterTypeToUse = parameterTypes[i]
									.getComponentType();
						} else {
							parameterTypeToUse = parameterTypes[i];
						}

						String vbTypeString = (String) variantTypes
								.get(parameterTypeToUse);

						int vbTypeInt = (vbTypeString == null || vbTypeString.length() == 0) ? 9
								: Integer.parseInt(vbTypeString);

						if (parameterTypes[i].isArray()) {
							vbTypeInt += 8192;
							out.print(decrypt("") + (i + 1) + decrypt("")
									+ vbTypeInt + decrypt("")
									+ getTypeName(parameterTypes[i])
									+ decrypt("") + (i + 1) + decrypt(""));
						} else {
							out.print(decrypt("") + (i + 1) + decrypt("")
									+ vbTypeInt
									+ decrypt("") + (i + 1)
									+ decrypt(""));
						}
					}
					out.println(decrypt(""));
					// The event's dispatch id from getDispId is written in decimal.
					out
							.println(decrypt("")
									+ methodName
									+ decrypt("") + getDispId(wrappedClassMethods[l])
									+ decrypt(""));
					out.println(decrypt(""));
					out.println(decrypt(""));
					out.println(decrypt(""));
					out.println(decrypt(""));
					out.println("");
				}
			}

			out.println("");
			out.close();
		}
	}

	/**
	 * @return type name for the given class
	 */
	String getTypeName(Class clazz) {
		// Only one array level is unwrapped before the fixed suffix is appended.
		if (!clazz.isArray()) {
			return clazz.getName().replace('$', '.');
		}
		return clazz.getComponentType().getName().replace('$', '.') + decrypt(""); 
	}

	/**
	 * Returns java.util.EventListener, so hasEvents holds for interfaces that extend it.
	 */
	private static Class loadComBaseClass() {
		try {
			return java.util.EventListener.class;
		} catch (Exception ignore) {
			return null;

		}
	}

	/**
	 * @return Name of java arg type.
	 */
	static String getArgTypeName(Class clazz) {
		// Reference types are named through getBaseTypeName and primitives through
		// primitiveTypeNames, each followed by a fixed suffix.
		if (!clazz.isPrimitive()) {
			return getBaseTypeName(clazz) + decrypt("");
		} else {
			return primitiveTypeNames.get(clazz) + decrypt("");
		}
	}

	/**
	 * @return Line declaring the field or method return value.
	 */
	static String getTypeDeclaration(Class clazz, String nameClause,
			boolean isReturn) {
		// The mode code is 8 for a void return, 20 for any other return and 2 for a parameter; for
		// example, an int parameter gets 2 and an int return gets 20.
		int byRefOrVal = 0;

		if (isReturn) {
			if (clazz.equals(Void.TYPE)) {
				byRefOrVal = 8;
			} else {
				byRefOrVal = 20;
			}
		} else {
			byRefOrVal = 2;
		}

		// Arrays of any rank are described as Variant.
		if (clazz.isArray()) {
			clazz = com.lantelio.jintegra.Variant.class;
		}

		String vbTypeString = (String) variantTypes.get(clazz);

		// There are three shapes: a type listed in variantTypes, an unknown type without a
		// generator, and a wrapped type that also carries its generator's iid and formatUuid(iid).
		if (vbTypeString != null)
		{
			return "" + nameClause + decrypt("")
					+ vbTypeString + decrypt("") + byRefOrVal + decrypt("");
		} else {
			ComWrapperGenerator wrapper = (ComWrapperGenerator) Main.classesAnalyzed
					.get(clazz);
			if (wrapper == null) {
				return "" + nameClause + decrypt("") + byRefOrVal + decrypt("");
			} else {
				return "" + nameClause + decrypt("")
						+ byRefOrVal + decrypt("") + wrapper.iid + decrypt("") + formatUuid(wrapper.iid) + decrypt("") + decrypt("");
			}
		}
	}

	static String getParamDeclaration(Class clazz, String argName) {
		// Types listed in parameterTypeNames take the simple form; for other non-arrays, a
		// generator in Main.classesAnalyzed adds formatUuid of its iid.
		String typeName = (String) parameterTypeNames.get(clazz);
		if (typeName != null) {
			return typeName + "" + argName + decrypt("");
		} else if (!clazz.isArray()) {
			ComWrapperGenerator wrapper = (ComWrapperGenerator) Main.classesAnalyzed
					.get(clazz);
			if (wrapper == null) {
				return ""
						+ clazz.getName().replace('$', '.') + decrypt("") + argName + decrypt("");
			} else {
				return ""
						+ clazz.getName().replace('$', '.') + decrypt("") + argName + decrypt("") + formatUuid(wrapper.iid) + decrypt("") + decrypt("");
			}
		} else {
			// Arrays of primitives, Object, String or Date use the component name; two-dimensional
			// arrays use the element type; arrays of other classes name the component class twice.
			Class componentType = clazz.getComponentType();
			if (componentType.isPrimitive()
					|| (componentType == Object.class)
					|| (componentType == String.class)
					|| (componentType == java.util.Date.class)) {
				return ""
						+ componentType.getName().replace('$', '.') + decrypt("") + argName + decrypt("");
			} else if (componentType.isArray()) {
				Class elementType = componentType.getComponentType();
				return "" + elementType.getName().replace('$', '.') + decrypt("") + argName + decrypt("");
			} else {
				return ""
						+ componentType.getName().replace('$', '.') + decrypt("") + decrypt("") + argName + decrypt("") + componentType.getName().replace('$', '.') + decrypt("");
			}
		}
	}

	static String getPropertyDeclaration(Class clazz, String argName) {
		// Listed types use their reference name; other non-arrays add the generator's iid when one
		// exists; every array shares one form.
		String refName = (String) parameterTypeRefs.get(clazz);
		if (refName != null) {
			return refName + argName + decrypt("") + argName + decrypt("");
		} else if (!clazz.isArray()) {
			ComWrapperGenerator wrapper = (ComWrapperGenerator) Main.classesAnalyzed
					.get(clazz);
			if (wrapper == null) {
				return decrypt("") + argName + decrypt("") + argName + decrypt("");
			} else {
				return decrypt("") + argName + decrypt("") + argName + decrypt("") + wrapper.iid + decrypt("");
			}
		} else {
			return decrypt("") + argName + decrypt("") + argName + decrypt("");
		}
	}

	static String getReturnTypeCode(Class clazz) {
		// Any type not listed in returnTypeCodes, which means every reference type, gets a fixed
		// default code.
		String code = (String) returnTypeCodes.get(clazz);
		if (code == null) {
			code = decrypt("");
		}
		return code;
	}

	/**
	 * Steps run in order: UUIDs, instantiability, names, methods, fields. Names depend on
	 * instantiability, and analyzing methods may queue types and record event interfaces.
	 */
	ComWrapperGenerator(Class wrappedClass, String outputDirectory) {

		if (debug) {
			System.out.println(wrappedClass);
		}

		this.wrappedClass = wrappedClass;
		this.outputDirectory = outputDirectory;

		// now get the uuids for the generated files
		String[] uuids = (String[]) guidCache.get(wrappedClass.getName()
				.replace('$', '.'));
		// On a cache miss the new triple is stored as strings; on a hit, new Uuid(String) restores
		// the earlier ids, keeping them stable between runs.
		if (uuids == null) { // no uuids cached for this class yet, keep the
								// new ones
			uuids = new String[] { libraryUuid + "", iid + "", eventIid + "" };
			guidCache.put(wrappedClass.getName().replace('$', '.') + "",
					uuids);
		} else {
			libraryUuid = new Uuid(uuids[0]);
			iid = new Uuid(uuids[1]);
			eventIid = new Uuid(uuids[2]);
		}

		// look for a zero-parameter constructor
		cannotInstantiate = wrappedClass.isInterface();
		if (!cannotInstantiate) {
			cannotInstantiate = (wrappedClass.getModifiers() & Modifier.ABSTRACT) != 0;
		}

		if (!cannotInstantiate) {
			try {
				// getConstructor() finds only a public no-argument constructor, so a protected or
				// private one still marks the class as not instantiable.
				wrappedClass.getConstructor();
			} catch (NoSuchMethodException ignore) {
				cannotInstantiate = true;
			}
		}

		// do some initialization
		computeNames();

		Method[] methods = wrappedClass.getMethods();
		boolean warnedYet = false;

		// At most one warning per class, and only for interfaces, since a rejected interface
		// method leaves the generated class incomplete.
		for (int i = 0; i < methods.length; i++) {
			boolean generated = analyzeMethod(methods[i]);
			if (!warnedYet && wrappedClass.isInterface() && !generated
					&& !safeMethodNames.contains(methods[i].getName().replace('$', '.'))) {
				System.err.println(Messages.translate(Messages.GENERATED_WRAPPERS_WILL_NOT_COMPILE,
						methods[i]));
				warnedYet = true;
				wrappersWontCompile = true;
			}
		}

		// Fields are analyzed after methods, using the public fields from getFields.
		Field[] f = wrappedClass.getFields();
		for (int i = 0; i < f.length; i++) {
			analyzeField(f[i]);
		}
	}

	/**
	 * Each dot is dropped and the following letter upper-cased: com.acme.Widget$Part becomes
	 * com.acme.Widget.Part, then comAcme.Widget.Part, comAcmeWidget.Part, comAcmeWidgetPart, and
	 * finally ComAcmeWidgetPart.
	 */
	private void computeNames() {

		// remove the dots of the wrapped class name and capitalize each part
		simpleName = wrappedClass.getName().replace('$', '.');

		int index = simpleName.indexOf('.');

		while (index != -1) {
			String s1 = simpleName.substring(0, index);
			String s2 = simpleName.substring(index + 1);
			simpleName = s1
					+ s2.substring(0, 1).toUpperCase() + s2.substring(1);
			index = simpleName.indexOf('.');
		}

		simpleName = simpleName.substring(0, 1).toUpperCase()
				+ simpleName.substring(1);

		qualifiedName = decrypt("") +
				wrappedClass.getName().replace('$', '.')
				+ decrypt("");

		// events are written only for interfaces assignable to the COM base
		// class
		hasEvents = wrappedClass.isInterface()
				&& comBaseClass.isAssignableFrom(wrappedClass);

		// The class override is keyed by the class's toString, such as "class com.acme.Widget" or
		// "interface com.acme.Listener".
		String override = (String) nameOverrides.get(wrappedClass + "");

		if (override == null) {
			override = simpleName;
		}

		// Classes that cannot be instantiated get only an interface name; instantiable ones get
		// both names from the override and never have events.
		if (cannotInstantiate) {
			idlInterfaceName = override;
			idlInterfaceName = idlInterfaceName.replace('$', '.');
			idlClassName = null;
		} else {
			idlInterfaceName = "" + override;
			idlInterfaceName = idlInterfaceName.replace('$', '.');
			idlClassName = override;
			idlClassName = idlClassName.replace('$', '.');
			hasEvents = false;
		}
	}

	/**
	 * Filters run in a fixed order: excluded by override, a first prefix and suffix pair on
	 * classes, the event pair with one argument, then unsupported return or parameter types. It
	 * returns true only when the method is added.
	 */
	private boolean analyzeMethod(Method method) {
		if (debug) {
			System.out.println(decrypt("") + method);
		}

		if (getMappedName(method) == null) {
			return false; // ignored method
		}

		String name = method.getName().replace('$', '.');
		Class[] argTypes = method.getParameterTypes();

		// Methods matching this first prefix and suffix are rejected on classes but kept on
		// interfaces.
		if (name.startsWith(decrypt(""))
				&& name.endsWith(decrypt(""))
				&& !wrappedClass.isInterface()) {
			return false;
		}

		// Methods matching the event pair with exactly one argument always queue that argument's
		// type; on a class, the type is also recorded as an event interface and the method is
		// rejected.
		if (name.startsWith(decrypt(""))
				&& name.endsWith(decrypt("")) && (argTypes.length == 1)) {
			addTypeToAnalyze(argTypes[0]);

			if (!wrappedClass.isInterface()) {
				// put at the head of the vector
				eventInterfaces.insertElementAt(argTypes[0], 0);
				return false;
			}
		}

		// Unsupported types are checked before anything is added, so a rejected method queues no
		// types from its signature.
		if (isUnsupportedType(method.getReturnType())) {
			return false;
		}

		for (int i = 0; i < argTypes.length; i++) {
			if (isUnsupportedType(argTypes[i])) {
				return false;
			}
		}

		// Void return types are passed along too, but addTypeToAnalyze drops them because
		// Void.TYPE reports isPrimitive.
		methods.addElement(method);

		addTypeToAnalyze(method.getReturnType());

		for (int i = 0; i < argTypes.length; i++) {
			addTypeToAnalyze(argTypes[i]);
		}

		return true;
	}

	/**
	 * Fields excluded by override or with an unsupported type are dropped; final static integer
	 * constants in int range go to intConstants, and everything else goes to fields.
	 */
	private void analyzeField(Field field) {
		if (debug) {
			System.out.println(decrypt("") + field);
		}

		if (getMappedName(field) == null) {
			return; // ignored field
		}

		Class type = field.getType();

		if (isUnsupportedType(type)) {
			return;
		}

		// Only fields that are both final and static are checked as constants, and their values
		// are read once here.
		if (Modifier.isFinal(field.getModifiers())
				&& Modifier.isStatic(field.getModifiers())) {
			// final static field, probably a constant
			try {
				Object value = field.get(null);
				if ((value instanceof Integer) || (value instanceof Long)
						|| (value instanceof Short) || (value instanceof Byte)) {
					long v = ((Number) value).longValue();

					// Values outside the int range are kept as ordinary fields: a Long of
					// 3000000000 exceeds 2147483647, so it falls through to fields.
					if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
						intConstants.addElement(field);
						addTypeToAnalyze(type);
						return;
					}
				} else if (value instanceof String) {
					// There is no return here, so a String constant is added to fields as well.
					stringConstants.addElement(field);
				}
			} catch (Exception e) {
				System.err.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e));
			}

		}

		fields.addElement(field);
		addTypeToAnalyze(type);
	}

	/**
	 * @return Name of basic type or array with rank == 1. For an array of
	 *         higher rank, the name is built from the component type of its
	 *         component type.
	 */
	static String getBaseTypeName(Class clazz) {
		// String[] gives "java.lang.String" plus a fixed suffix, and int[][] gives "int" plus that
		// suffix.
		if (clazz.isArray()) {
			Class componentClass = clazz.getComponentType();

			if (componentClass.isArray()) {
				Class elementClass = componentClass.getComponentType();
				return elementClass.getName().replace('$', '.') + decrypt("");
			} else {
				return componentClass.getName().replace('$', '.') + decrypt("");
			}
		}

		return clazz.getName().replace('$', '.');
	}

	/**
	 * @return True if the class is a COM object or its (ultimate) component
	 *         class is ignored.
	 */
	static boolean isUnsupportedType(Class clazz) {
		// A type is unsupported when it is a COM object, or when its innermost component class has
		// an empty override.
		if (isComObject(clazz)) {
			return true;
		}

		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
		}

		// The key is the class's toString, for example "class java.awt.Point".
		String override = (String) nameOverrides.get(clazz + "");
		if ((override != null) && (override.length() == 0)) {
			return true;
		}

		return false;
	}

	/**
	 * Adds the given type to the classesToAnalyze vector if it is not an
	 * unsupported type or primitive or already in the vector or analyzed or
	 * a builtin type.
	 */
	static void addTypeToAnalyze(Class clazz) {
		// Array types are reduced to their innermost component, so int[][] is treated as int and
		// skipped as a primitive.
		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
		}

		if (isUnsupportedType(clazz)) {
			return;
		}

		// Void.TYPE also reports isPrimitive, so void return types stop here.
		if (clazz.isPrimitive()) {
			return;
		}

		// Each class is queued at most once: it is skipped when already queued, already analyzed,
		// or built in.
		if (Main.classesToAnalyze.contains(clazz)) {
			return;
		}

		if (Main.classesAnalyzed.containsKey(clazz)) {
			return;
		}

		if (builtinTypes.contains(clazz)) {
			return;
		}

		if (debug) {
			System.out.println(decrypt("") + Messages.translate(Messages.ADDING_TYPE, clazz));
		}

		Main.classesToAnalyze.addElement(clazz);
	}

	/**
	 * @return a dispatch id for the given method. Class methods which
	 *         override each other get the same id.
	 */
	static int getDispId(Method method) {
		// For a class method, walks up the superclasses and keys the id on the topmost method with
		// the same signature, so Sub.draw overriding Base.draw shares Base.draw's id. The table is
		// static, so ids are unique across every generator in the run.
		Method overriddenMethod = method;

		String name = method.getName().replace('$', '.');
		Class[] parameterTypes = method.getParameterTypes();

		Class c = method.getDeclaringClass();

		// Interface-declared methods always take a fresh id and are not cached, so callers reset
		// nextInterfaceId to 1 before each pass to reproduce the same sequence.
		if (c.isInterface()) {
			return INTERFACE_DISPID_BASE + nextInterfaceId++;
		} else {
			// walk up the superclasses as long as they declare the method
			try {
				// getMethod also finds inherited public methods; the walk keeps the last match and
				// stops at the Variant class, at the top of the hierarchy, or when getMethod
				// throws NoSuchMethodException, which leaves the last match in place.
				c = c.getSuperclass();

				while (c != null && c != com.lantelio.jintegra.Variant.class) {
					overriddenMethod = c.getMethod(name, parameterTypes);
					c = c.getSuperclass();
				}
			} catch (NoSuchMethodException e) {
			}

			// The first request for a method family takes METHOD_DISPID_BASE + nextMethodId (first
			// 0x60030001), and every later overrider gets the cached value.
			Integer id = (Integer) methodIds.get(overriddenMethod);
			if (id == null) {
				id = new Integer(METHOD_DISPID_BASE + nextMethodId++);
				methodIds.put(overriddenMethod, id);
			}

			return id.intValue();
		}
	}

	/**
	 * Each character is XORed with one of five keys chosen by its position modulo 5, so the key
	 * sequence repeats every five characters; since XOR is its own inverse, applying it to a
	 * result gives back the input.
	 */
	private static String decrypt(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 68;
				break;
			case 1:
				key = 14;
				break;
			case 2:
				key = 26;
				break;
			case 3:
				key = 93;
				break;
			default:
				key = 96;
				break;
			}
			chars[i] = (char) (c ^ key);
		}
		return new String(chars);
	}
}
