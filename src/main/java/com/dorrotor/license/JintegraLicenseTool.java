/*
 * Command-line utility that inspects and rewrites license data kept inside a product jar and in
 * plain-text files under a base directory. main builds the tool, and execute hands the arguments
 * to processArgs, which picks a branch by comparing args[0] against fixed command strings: list
 * the loaded licenses, add an entry to a jar, or rebuild a jar without one named entry. Both jar
 * paths copy entries into a temporary jar next to the original, then write that jar back over the
 * original through copyFile. Many branches end the JVM with System.exit instead of returning, and
 * all messages go to standard error. The text-file helpers write a temporary file and then replace
 * the original by delete and rename.
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

public class JintegraLicenseTool implements LicenseHandler
{
	
	protected static final String blankText1		= "";

	protected static final String blankText2			= "";

	protected static final String blankText3	= "";

	protected static final String blankText4		= "";

	protected static final String blankText5				= "";

	protected static final String blankText6				= "";

	protected static final String blankText7			= "";

	protected static final String blankText8				= "";

	protected static final String blankText9				= "";

	protected static final String blankText10			= "";

	protected static final String blankText11				= "";

	protected static final String blankText12				= "";

	protected static final String blankText13		= "";

	protected static final String blankText14		= "";

	protected static final String blankText15		= "";

	protected static final String blankText16		= "";

	protected static final String blankText17		= "";

	protected static final String blankText18		= "";

	protected static final String blankText19		= "";

	protected static final String blankText20		= "";

	protected static final String blankText21		= "";

	protected static final String blankText22		= "";

	protected static final String blankText23	= "";

	protected static final String blankText24		= "";

	/**
	 * Directory read once, when the tool is constructed, from JintegraHelpers.property under a
	 * decoded key; extractJarEntry writes its output file into it.
	 */
	protected String propertyDir = JintegraHelpers.property(decodeString(""));

	/**
	 * Protected, so the tool is normally created through main.
	 */
	protected JintegraLicenseTool()
	{
	}
	
	/**
	 * Only delegates to processArgs; main calls this method.
	 */
	protected void execute(String[] args)
	{
		processArgs(args);
	}
	
	/**
	 * Picks a command by comparing args[0] with a series of decoded strings; the first match wins.
	 * Each test stores 1 or 0 in length, and the following block runs only when it is 1. With no
	 * arguments it prints a usage line and returns. A first argument that matches no command falls
	 * through to the closing lines, which echo it back. The labeled blocks send the three try
	 * regions of the rebuild command to one shared error report.
	 */
	private void processArgs(String[] args)
	{
		// Read once; the command paths described in these comments are the ones taken when it is
		// false.
		boolean flag = LicenseException.flowFlag;
		int length = args.length;
		if(!flag)
		{
			if(length == 0)
			{
				System.err.println(decodeString(""));
				return;
			}
			// length is reused as a boolean: 1 when the first argument names the list command.
			length = args[0].equals(decodeString("")) ? 1 : 0;
		}
		if(!flag)
		{
			if(length != 0)
			{
				// List command: a jar must hold the license entry before anything is listed,
				// either the jar named in args[1] or, without it, two default jars checked one
				// after the other.
				printVersion();
				int length1 = args.length;
// Breaking out of this block skips the failure messages and goes on to the listing below.
listLicenses:
				{
					if(!flag)
					{
						if(length1 == 2)
						{
							System.err.println((new StringBuffer()).append(decodeString("")).append(args[1]).append(decodeString("")).toString());
							if(!flag)
							{
								// A named jar that holds the entry goes straight to listing;
								// otherwise two messages print and the method returns.
								if(hasJarEntry(args[1]))
								{
									break listLicenses;
								}
								System.err.println((new StringBuffer()).append(decodeString("")).append(args[1]).append("").toString());
								System.err.println(decodeString(""));
							}
							return;
						}
						System.err.println(decodeString(""));
						// length1 now records whether the first default jar holds the entry.
						length1 = hasJarEntry(decodeString("")) ? 1 : 0;
					}
					if(!flag)
					{
						if(length1 == 0)
						{
							System.err.println(decodeString(""));
							System.err.println(decodeString(""));
							return;
						}
						System.err.println(decodeString(""));
						if(flag)
						{
							return;
						}
						// The second default jar is checked only after the first one passed.
						length1 = hasJarEntry(decodeString("")) ? 1 : 0;
					}
					if(length1 == 0)
					{
						System.err.println(decodeString(""));
						System.err.println(decodeString(""));
						return;
					}
				}
				try
				{
					// The manager loads the license first, then the SecureVector of product
					// licenses is looked up in Container under a decoded key and cast.
					JintegraLicenseManager jintegralicensemanager = new JintegraLicenseManager();
					jintegralicensemanager.loadLicense();
					SecureVector securevector = (SecureVector)Container.getValue(decodeString(""));
					System.err.println();
					System.err.println(decodeString(""));
					System.err.println(decodeString(""));
					int i = 0;
					boolean checkSize = !flag;
					// Alternates between a bounds check (checkSize true) and printing one element.
					// It returns once i reaches securevector.size(this), so an empty vector prints
					// only the two header lines. With size 2, elements 0 and 1 print, then the
					// third check returns.
					while(true)
					{
						if(checkSize)
						{
							if(i >= securevector.size(this))
							{
								return;
							}
							checkSize = false;
						}
						else
						{
							JintegraProductSpecificLicenseImpl jintegraproductspecificlicenseimpl = (JintegraProductSpecificLicenseImpl)securevector.elementAt(this, i);
							printLicenseInfo(jintegraproductspecificlicenseimpl);
							System.err.println(decodeString(""));
							i++;
							checkSize = true;
						}
					}
				}
				catch(Exception exception)
				{
					// Any failure while loading or listing prints two lines and ends the JVM with
					// status 0.
					System.err.println(decodeString(""));
					System.err.println(decodeString(""));
					System.exit(0);
					if(!flag)
					{
						return;
					}
				}
			}
			// Next command test; that command only prints two lines and returns.
			length = args[0].equals(decodeString("")) ? 1 : 0;
		}
		if(!flag)
		{
			if(length != 0)
			{
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				if(!flag)
				{
					return;
				}
			}
			length = args[0].equals(decodeString("")) ? 1 : 0;
		}
knownCommand:
		{
			Exception exception2;
rebuildFailed:
			{
rebuildDefault:
				{
rebuildNamed:
					{
patchCommand:
						{
							if(!flag)
							{
								if(length != 0)
								{
									System.err.println(decodeString(""));
									System.err.println(decodeString(""));
									if(!flag)
									{
										return;
									}
								}
								// Patch command test; a match runs the try block below.
								length = args[0].equals(decodeString("")) ? 1 : 0;
								if(flag)
								{
									break patchCommand;
								}
							}
							if(length != 0)
							{
								try
								{
									// With a second argument, only that jar is patched and the
									// temporary file removed. Otherwise two default jars are
									// patched in order before the file is removed.
									printVersion();
									System.err.println(decodeString(""));
									if(!flag)
									{
										if(args.length == 2)
										{
											System.err.println((new StringBuffer()).append(decodeString("")).append(args[1]).append(decodeString("")).toString());
											// verifyAndPatchJar exits the JVM when the jar already
											// holds the entry, so deleteTempFile runs only after
											// an actual patch.
											verifyAndPatchJar(args[1]);
											if(!flag)
											{
												deleteTempFile();
												System.err.println(decodeString(""));
												return;
											}
										}
										System.err.println(decodeString(""));
										verifyAndPatchJar(decodeString(""));
										System.err.println(decodeString(""));
									}
									verifyAndPatchJar(decodeString(""));
									deleteTempFile();
									System.err.println(decodeString(""));
									return;
								}
								catch(Exception exception1)
								{
									// A failed patch prints the exception message and stack trace,
									// then returns.
									System.err.println((new StringBuffer()).append(decodeString("")).append(exception1.getMessage()).toString());
									exception1.printStackTrace();
									if(!flag)
									{
										return;
									}
								}
							}
							// Rebuild command test. When it fails too, the jump to knownCommand
							// below reaches the unknown-command message.
							length = args[0].equals(decodeString("")) ? 1 : 0;
							if(flag)
							{
								break rebuildNamed;
							}
						}
						if(length == 0)
						{
							break knownCommand;
						}
						try
						{
							// Any exception in this or the next two try regions is stored in
							// exception2 and reported once after rebuildFailed.
							printVersion();
							System.err.println(decodeString(""));
							if(flag)
							{
								break rebuildDefault;
							}
							length = args.length;
						}
						catch(Exception exception)
						{
							exception2 = exception;
							break rebuildFailed;
						}
					}
					try
					{
						// length now holds args.length: with exactly two arguments only args[1] is
						// rebuilt; otherwise two default jars are rebuilt, the second in the try
						// block that follows.
						if(length == 2)
						{
							System.err.println((new StringBuffer()).append(decodeString("")).append(args[1]).append(decodeString("")).toString());
							rebuildJar(args[1]);
							if(!flag)
							{
								return;
							}
						}
						System.err.println(decodeString(""));
						rebuildJar(decodeString(""));
						System.err.println(decodeString(""));
					}
					catch(Exception exception)
					{
						exception2 = exception;
						break rebuildFailed;
					}
				}
				try
				{
					rebuildJar(decodeString(""));
					return;
				}
				catch(Exception exception)
				{
					exception2 = exception;
				}
			}
			// Shared report for a failed rebuild: message, stack trace, return.
			System.err.println((new StringBuffer()).append(decodeString("")).append(exception2.getMessage()).toString());
			exception2.printStackTrace();
			if(!flag)
			{
				return;
			}
		}
		// Unknown command: echoes args[0] and prints one more line.
		System.err.println((new StringBuffer()).append(decodeString("")).append(args[0]).toString());
		System.err.println(decodeString(""));
	}
	
	/**
	 * Prints one field per line for a single product license. The copies count and the expiry
	 * check appear only when licensee equals a decoded string; in that case copies is passed to
	 * isExpired as a number of days. The issue date comes last, parsed from licenseData.date as
	 * milliseconds since the epoch.
	 */
	private void printLicenseInfo(JintegraProductSpecificLicenseImpl jintegraproductspecificlicenseimpl)
	{
		System.err.println((new StringBuffer()).append(decodeString("")).append(jintegraproductspecificlicenseimpl.productName).toString());
		System.err.println((new StringBuffer()).append(decodeString("")).append(jintegraproductspecificlicenseimpl.serialNumber).toString());
		System.err.println((new StringBuffer()).append(decodeString("")).append(Version.getVersion()).toString());
		System.err.println((new StringBuffer()).append(decodeString("")).append(jintegraproductspecificlicenseimpl.productVersion).toString());
		System.err.println((new StringBuffer()).append(decodeString("")).append(jintegraproductspecificlicenseimpl.edition).toString());
		System.err.println((new StringBuffer()).append(decodeString("")).append(jintegraproductspecificlicenseimpl.licensee).toString());
		if(jintegraproductspecificlicenseimpl.licensee.equals(decodeString("")))
		{
			System.err.println((new StringBuffer()).append(decodeString("")).append(jintegraproductspecificlicenseimpl.copies).append(decodeString("")).toString());
			if(isExpired(jintegraproductspecificlicenseimpl.licenseData.date, jintegraproductspecificlicenseimpl.copies))
			{
				System.err.println(decodeString(""));
			}
		}
		// A non-numeric date throws NumberFormatException here; in the listing loop, processArgs
		// catches it and exits.
		Date date = new Date(Long.parseLong(jintegraproductspecificlicenseimpl.licenseData.date));
		// Style 1 is DateFormat.LONG, formatted in the default locale.
		System.err.println((new StringBuffer()).append(decodeString("")).append(DateFormat.getDateInstance(1).format(date)).toString());
	}
	
	private void printVersion()
	{
		System.err.println((new StringBuffer()).append(decodeString("")).append(Version.getVersion()).append(decodeString("")).toString());
	}
	
	/**
	 * Returns true when more seconds than i days have passed since s, taken as epoch milliseconds,
	 * or when s is not a number. Example: i = 30 gives a limit of 2,592,000 s; a date 31 days old
	 * is 2,678,400 s, so the result is true. A date in the future gives a negative difference and
	 * false.
	 */
	private boolean isExpired(String s, int i)
	{
		try
		{
			Date date = new Date(Long.parseLong(s));
			long l = (new Date()).getTime();
			long l1 = date.getTime();
			long l2 = (l - l1) / 1000L;
			if(l2 > (long)(i * 24 * 60 * 60))
			{
				return true;
			}
		}
		catch(NumberFormatException numberformatexception)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Entry point: any exception that escapes the tool prints two lines, the message and the stack
	 * trace.
	 */
	public static void main(String args[])
	{
		try
		{
			JintegraLicenseTool tool = new JintegraLicenseTool();
			tool.execute(args);
			tool = null;
		}
		catch(Exception exception)
		{
			System.err.println(decodeString(""));
			System.err.println((new StringBuffer()).append(decodeString("")).append(exception.getMessage()).toString());
			exception.printStackTrace();
		}
	}
	
	/**
	 * Copies the license text file to a temporary file in the same base directory. It leaves out
	 * the block that starts at the line equal to entryHeader and ends at a line equal to a decoded
	 * end marker, then deletes the original and renames the temporary file into its place. If the
	 * entry was found it prints a message and returns; otherwise it prints two lines and exits
	 * with status 0.
	 */
	private void removeLicenseEntry(String name)
		throws FileNotFoundException, IOException
	{
		boolean flag = LicenseException.flowFlag;
		// A missing base directory prints two lines and exits with status 0 before any file is
		// opened.
		String baseDirectory = JintegraHelpers.findBaseDirectory(decodeString(""));
		if(!flag)
		{
			if(null == baseDirectory)
			{
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				System.exit(0);
			}
		}
		else
		{
			System.exit(0);
		}
		// Lines are matched against this header with equals, so the whole line has to match
		// exactly.
		String entryHeader = (new StringBuffer()).append(decodeString("")).append(name).append("").append(decodeString("")).toString();
		File licenseFile = new File((new StringBuffer()).append(baseDirectory).append(JintegraHelpers.fileSeparator).append(decodeString("")).toString());
		FileInputStream fileinputstream = new FileInputStream(licenseFile);
		BufferedInputStream bufferedinputstream = new BufferedInputStream(fileinputstream);
		BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(bufferedinputstream));
		File tempFile = new File((new StringBuffer()).append(baseDirectory).append(JintegraHelpers.fileSeparator).append(decodeString("")).toString());
		// A temporary file left from an earlier run is deleted and created again empty.
		boolean tempExists = tempFile.exists();
		if(!flag)
		{
			if(tempExists)
			{
				tempFile.delete();
			}
			tempFile.createNewFile();
		}
		FileOutputStream fileoutputstream = new FileOutputStream(tempFile);
		FilterOutputStream filteroutputstream = new BufferedOutputStream(fileoutputstream);
		BufferedWriter bufferedwriter = new BufferedWriter(new OutputStreamWriter(filteroutputstream));
		// lines are copied while writing is set; the matching entry switches it off until the end marker
		boolean writing = true;
		// Set to 1 the first time the header appears and never reset; it decides the report at the
		// end.
		int found = 0;
readLines:
		while(true)
		{
			String line = bufferedreader.readLine();
			if(null == line)
			{
				break;
			}
			// flag4 is first the header test, then is reused to hold writing and the end-marker
			// test.
			boolean flag4 = line.equals(entryHeader);
checkLine:
			while(true)
			{
				int step;
				if(!flag)
				{
					if(flag4)
					{
						found = 1;
						writing = false;
						step = 0;
					}
					else
					{
						step = 0;
					}
				}
				else
				{
					step = 1;
				}
				// At step 0, flag4 takes the value of writing and the loop moves to step 1. At
				// step 1 the line is written only while writing is set. Inside a skipped block
				// each line is compared with the end marker; the marker line itself is also
				// dropped, and only then does writing turn back on. Example: lines A, header, x,
				// marker, B give A and B.
				while(true)
				{
					if(step != 0)
					{
						if(flag4)
						{
							line = (new StringBuffer()).append(line).append("\n").toString();
							bufferedwriter.write(line, 0, line.length());
						}
						flag4 = writing;
					}
					else
					{
						flag4 = writing;
						if(!flag)
						{
							step = 1;
							continue;
						}
					}
					if(flag4)
					{
						continue readLines;
					}
					flag4 = line.equals(decodeString(""));
					if(flag)
					{
						break;
					}
					if(!flag4)
					{
						continue readLines;
					}
					writing = true;
					if(!flag)
					{
						if(flag)
						{
							break checkLine;
						}
						continue readLines;
					}
					step = 0;
				}
			}
			break;
		}
		// The writer is flushed so all buffered lines reach the temporary file. All streams are
		// closed before the original is deleted and the temporary file renamed onto it.
		bufferedwriter.flush();
		bufferedreader.close();
		bufferedinputstream.close();
		fileinputstream.close();
		fileoutputstream.close();
		filteroutputstream.close();
		bufferedwriter.close();
		bufferedreader = null;
		bufferedinputstream = null;
		fileinputstream = null;
		filteroutputstream = null;
		fileoutputstream = null;
		bufferedwriter = null;
		System.gc();
		licenseFile.delete();
		tempFile.renameTo(licenseFile);
		// found decides the ending: 1 breaks to the message below and returns, 0 prints the
		// not-found lines and exits.
		int exitCode = found;
reportResult:
		{
			if(!flag)
			{
				if(exitCode != 0)
				{
					break reportResult;
				}
				System.err.println((new StringBuffer()).append(decodeString("")).append(name).append(decodeString("")).toString());
				System.err.println(decodeString(""));
				exitCode = 0;
			}
			System.exit(exitCode);
			if(!flag)
			{
				return;
			}
		}
		System.err.println((new StringBuffer()).append(decodeString("")).append(name).append(decodeString("")).toString());
	}
	
	/**
	 * Works in two passes over text files under the base directory. The first pass collects
	 * ProdSnippetInfo records from a source file: title, version, date and owner are taken from
	 * lines with known prefixes, and a line equal to an end marker closes each record. The second
	 * pass copies a target file to a temporary file, putting collected snippets in place of
	 * matching blocks. The temporary file then replaces the target by delete and rename.
	 */
	private void rewriteLicenseSnippets()
		throws FileNotFoundException, IOException
	{
		boolean flag = LicenseException.flowFlag;
		String s = JintegraHelpers.findBaseDirectory(decodeString(""));
		if(!flag)
		{
			if(null == s)
			{
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				System.exit(0);
			}
		}
		else
		{
			System.exit(0);
		}
		Vector vector = new Vector();
		String s1 = null;
		// The source file must exist; otherwise three lines print and the JVM exits with status 0.
		File file = new File((new StringBuffer()).append(s).append(JintegraHelpers.fileSeparator).append(decodeString("")).toString());
		int exists = file.exists() ? 1 : 0;
		if(!flag)
		{
			if(exists == 0)
			{
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				exists = 0;
				System.exit(exists);
			}
		}
		else
		{
			System.exit(exists);
		}
		FileInputStream fileinputstream = new FileInputStream(file);
		BufferedInputStream bufferedinputstream = new BufferedInputStream(fileinputstream);
		BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(bufferedinputstream));
		// i counts source lines from 1; missing stays 1 until a title line is seen.
		int i = 1;
		int missing = 1;
		ProdSnippetInfo licensesnippetinfo = new ProdSnippetInfo(this);
		do
		{
			String line = bufferedreader.readLine();
			if(null == line)
			{
				break;
			}
			int match = 3;
			if(!flag)
			{
				// the third line is remembered for the comparison below
				if(match == i)
				{
					s1 = line;
				}
				// Each prefixed field is stored as a decoded string followed by the whole line.
				// One line can match more than one test, since the tests run one after another.
				match = hasPrefix(decodeString(""), line) ? 1 : 0;
			}
readFields:
			{
				if(!flag)
				{
					if(match != 0)
					{
						licensesnippetinfo.title = (new StringBuffer()).append(decodeString("")).append(line).toString();
						missing = 0;
					}
					match = hasPrefix(decodeString(""), line) ? 1 : 0;
					if(flag)
					{
						break readFields;
					}
				}
				if(match != 0)
				{
					licensesnippetinfo.version = (new StringBuffer()).append(decodeString("")).append(line).toString();
				}
				match = hasPrefix(decodeString(""), line) ? 1 : 0;
			}
			if(!flag)
			{
				if(match != 0)
				{
					licensesnippetinfo.date = (new StringBuffer()).append(decodeString("")).append(line).toString();
				}
				match = hasPrefix(decodeString(""), line) ? 1 : 0;
			}
			if(!flag)
			{
				if(match != 0)
				{
					licensesnippetinfo.owner = (new StringBuffer()).append(decodeString("")).append(line).toString();
				}
				match = line.equals(decodeString("")) ? 1 : 0;
			}
			// An end-marker line completes the current record, adds it to vector and starts a
			// fresh one, so fields before the first marker belong to the first record.
			if(match != 0)
			{
				licensesnippetinfo.end = (new StringBuffer()).append(decodeString("")).append(line).toString();
				vector.addElement(licensesnippetinfo);
				licensesnippetinfo = new ProdSnippetInfo(this);
			}
			i++;
		}
		while(!flag);
		// No title line anywhere in the source prints three lines and exits with status 0 before
		// the target is touched.
		int status = missing;
		if(!flag)
		{
			if(status != 0)
			{
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				status = 0;
				System.exit(status);
			}
		}
		else
		{
			System.exit(status);
		}
		String s2 = JintegraHelpers.findBaseDirectory(decodeString(""));
		if(!flag)
		{
			if(null == s2)
			{
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				System.exit(0);
			}
		}
		else
		{
			System.exit(0);
		}
		File file1 = new File((new StringBuffer()).append(s2).append(JintegraHelpers.fileSeparator).append(decodeString("")).toString());
		FileInputStream fileinputstream1 = new FileInputStream(file1);
		BufferedInputStream bufferedinputstream1 = new BufferedInputStream(fileinputstream1);
		BufferedReader bufferedreader1 = new BufferedReader(new InputStreamReader(bufferedinputstream1));
		File file2 = new File((new StringBuffer()).append(s2).append(JintegraHelpers.fileSeparator).append(decodeString("")).toString());
		// A leftover temporary file is deleted, then created again empty.
		boolean flag3 = file2.exists();
		if(!flag)
		{
			if(flag3)
			{
				file2.delete();
			}
			file2.createNewFile();
		}
		FileOutputStream fileoutputstream = new FileOutputStream(file2);
		FilterOutputStream filteroutputstream = new BufferedOutputStream(fileoutputstream);
		BufferedWriter bufferedwriter = new BufferedWriter(new OutputStreamWriter(filteroutputstream));
		// copying controls whether target lines are copied; replaced becomes 1 once any snippet
		// has taken the place of a target block.
		int copying = 1;
		int replaced = 0;
		int j = 1;
		do
		{
			String line = bufferedreader1.readLine();
			if(null == line)
			{
				break;
			}
			int match = 9;
copyLine:
			{
checkEnd:
				{
checkTitle:
					{
						if(!flag)
						{
							// the ninth line must equal the remembered third line
							if(match == j)
							{
								match = line.equals(s1) ? 1 : 0;
								if(!flag)
								{
									if(match == 0)
									{
										System.err.println(decodeString(""));
										System.err.println(decodeString(""));
										System.err.println(decodeString(""));
										System.err.println(decodeString(""));
										System.err.println(decodeString(""));
										bufferedwriter.flush();
										fileoutputstream.close();
										filteroutputstream.close();
										bufferedwriter.close();
										bufferedwriter = null;
										filteroutputstream = null;
										fileoutputstream = null;
										System.gc();
										file2.delete();
										System.exit(0);
									}
									match = hasPrefix(decodeString(""), line) ? 1 : 0;
								}
							}
							else
							{
								match = hasPrefix(decodeString(""), line) ? 1 : 0;
							}
							if(flag)
							{
								break checkTitle;
							}
						}
						// At a title line, every collected snippet whose stored title equals the
						// line is written in its place. copying drops to 0, so the old title line
						// and the rest of its block are left out.
						if(match != 0)
						{
							int k = 0;
							boolean checkSize = !flag;
							while(true)
							{
								if(checkSize)
								{
									if(k >= vector.size())
									{
										break;
									}
									checkSize = false;
								}
								else
								{
									ProdSnippetInfo licensesnippetinfo1 = (ProdSnippetInfo)vector.elementAt(k);
									int same = licensesnippetinfo1.title.equals(line) ? 1 : 0;
writeSnippet:
									{
										if(!flag)
										{
											if(same == 0)
											{
												break writeSnippet;
											}
											replaced = 1;
											same = 0;
										}
										copying = same;
										// A newline is appended to each field of the record itself
										// before writing, so these vector entries keep the extra
										// newline afterwards.
										licensesnippetinfo1.title = (new StringBuffer()).append(licensesnippetinfo1.title).append("\n").toString();
										licensesnippetinfo1.version = (new StringBuffer()).append(licensesnippetinfo1.version).append("\n").toString();
										licensesnippetinfo1.date = (new StringBuffer()).append(licensesnippetinfo1.date).append("\n").toString();
										licensesnippetinfo1.owner = (new StringBuffer()).append(licensesnippetinfo1.owner).append("\n").toString();
										licensesnippetinfo1.end = (new StringBuffer()).append(licensesnippetinfo1.end).append("\n").toString();
										bufferedwriter.write(licensesnippetinfo1.title, 0, licensesnippetinfo1.title.length());
										bufferedwriter.write(licensesnippetinfo1.version, 0, licensesnippetinfo1.version.length());
										bufferedwriter.write(licensesnippetinfo1.date, 0, licensesnippetinfo1.date.length());
										bufferedwriter.write(licensesnippetinfo1.owner, 0, licensesnippetinfo1.owner.length());
										bufferedwriter.write(licensesnippetinfo1.end, 0, licensesnippetinfo1.end.length());
										licensesnippetinfo1.written = true;
									}
									k++;
									checkSize = true;
								}
							}
						}
						match = line.equals(decodeString("")) ? 1 : 0;
						if(flag)
						{
							break checkEnd;
						}
					}
					// At an end-marker line, while replaced is still 0, every snippet not yet
					// marked written is written before the marker line itself is copied.
					if(match != 0)
					{
						match = replaced;
						if(flag)
						{
							break checkEnd;
						}
						if(match == 0)
						{
							int k = 0;
							boolean checkSize = !flag;
							while(true)
							{
								if(checkSize)
								{
									if(k >= vector.size())
									{
										break;
									}
									checkSize = false;
								}
								else
								{
									ProdSnippetInfo licensesnippetinfo2 = (ProdSnippetInfo)vector.elementAt(k);
									if(!flag)
									{
										if(!licensesnippetinfo2.written)
										{
											licensesnippetinfo2.title = (new StringBuffer()).append(licensesnippetinfo2.title).append("\n").toString();
											licensesnippetinfo2.version = (new StringBuffer()).append(licensesnippetinfo2.version).append("\n").toString();
											licensesnippetinfo2.date = (new StringBuffer()).append(licensesnippetinfo2.date).append("\n").toString();
											licensesnippetinfo2.owner = (new StringBuffer()).append(licensesnippetinfo2.owner).append("\n").toString();
											licensesnippetinfo2.end = (new StringBuffer()).append(licensesnippetinfo2.end).append("\n").toString();
											bufferedwriter.write(licensesnippetinfo2.title, 0, licensesnippetinfo2.title.length());
											bufferedwriter.write(licensesnippetinfo2.version, 0, licensesnippetinfo2.version.length());
											bufferedwriter.write(licensesnippetinfo2.date, 0, licensesnippetinfo2.date.length());
											bufferedwriter.write(licensesnippetinfo2.owner, 0, licensesnippetinfo2.owner.length());
											bufferedwriter.write(licensesnippetinfo2.end, 0, licensesnippetinfo2.end.length());
										}
									}
									else
									{
										bufferedwriter.write(licensesnippetinfo2.end, 0, licensesnippetinfo2.end.length());
									}
									k++;
									checkSize = true;
								}
							}
						}
					}
					match = copying;
					if(flag)
					{
						break copyLine;
					}
				}
				// The current line is copied only while copying is set.
				if(match != 0)
				{
					line = (new StringBuffer()).append(line).append("\n").toString();
					bufferedwriter.write(line, 0, line.length());
				}
				match = copying;
			}
resumeCopy:
			{
				if(!flag)
				{
					if(match != 0)
					{
						break resumeCopy;
					}
					// While a replaced block is being skipped, the end-marker line turns copying
					// back on; that marker is not copied, because the snippet already wrote its
					// own end line.
					match = line.equals(decodeString("")) ? 1 : 0;
				}
				if(!flag)
				{
					if(match != 0)
					{
						match = 1;
						copying = match;
					}
				}
				else
				{
					copying = match;
				}
			}
			j++;
		}
		while(!flag);
		// The writer is flushed and all six streams from both passes are closed before the target
		// is deleted and the temporary file renamed onto it.
		bufferedwriter.flush();
		bufferedreader1.close();
		bufferedinputstream1.close();
		fileinputstream1.close();
		fileoutputstream.close();
		filteroutputstream.close();
		bufferedwriter.close();
		bufferedreader.close();
		bufferedinputstream.close();
		fileinputstream.close();
		bufferedreader1 = null;
		bufferedinputstream1 = null;
		fileinputstream1 = null;
		filteroutputstream = null;
		fileoutputstream = null;
		bufferedwriter = null;
		bufferedreader = null;
		bufferedinputstream = null;
		fileinputstream = null;
		vector = null;
		System.gc();
		file1.delete();
		file2.renameTo(file1);
	}

/**
 * True only when s1 is strictly longer than s and starts with it. For prefix "ab": "abc" gives
 * true, while "ab" itself and "a" give false.
 */
private boolean hasPrefix(String s, String s1)
{
	if(s.length() >= s1.length())
	{
		return false;
	}
	s1.substring(0, s.length());
	if(s1.substring(0, s.length()).equals(s))
	{
		return true;
	} 
	else 
	{
		return false;
	}
}

/**
 * Resolves s with findFullPath and opens it as a jar. One fixed entry is copied in 1024-byte
 * chunks into a file under propertyDir. An unresolved path or a missing entry prints messages and
 * exits with status 0; other exceptions are rethrown unchanged.
 */
private void extractJarEntry(String s)
	throws Exception
{
	try
	{
	String s1 = JintegraHelpers.findFullPath(s);
	if(s1 == null)
	{
		System.err.println((new StringBuffer()).append(decodeString("")).append(s).append(decodeString("")).toString());
		System.err.println((new StringBuffer()).append(decodeString("")).append(s).append(decodeString("")).toString());
		System.err.println(decodeString(""));
		System.err.println(decodeString(""));
		System.exit(0);
	}
	File file = new File(s1);
	JarFile jarfile = new JarFile(file);
	JarEntry jarentry = jarfile.getJarEntry(decodeString(""));
	if(jarentry == null)
	{
		System.err.println((new StringBuffer()).append(decodeString("")).append(s).toString());
		System.err.println(decodeString(""));
		System.err.println(decodeString(""));
		System.exit(0);
	}
	File file1 = new File((new StringBuffer()).append(propertyDir).append(JintegraHelpers.fileSeparator).append(decodeString("")).toString());
	FileOutputStream fileoutputstream = new FileOutputStream(file1);
	InputStream inputstream = jarfile.getInputStream(jarentry);
	byte abyte0[] = new byte[1024];
		for(int i; (i = inputstream.read(abyte0)) != -1; fileoutputstream.write(abyte0, 0, i));
		jarfile.close();
		jarfile = null;
		inputstream.close();
		inputstream = null;
		fileoutputstream.flush();
		fileoutputstream.close();
		fileoutputstream = null;
		return;
	}
	catch(Exception exception)
	{
		throw exception;
	}
}

/**
 * Deletes two files resolved by findFullPath when they exist; a null path skips that file.
 */
private void deleteTempFiles()
{
	String s = JintegraHelpers.findFullPath(decodeString(""));
	if(s != null)
	{
		File file = new File(s);
		if(file.exists())
		{
			file.delete();
		}
	}
	String s1 = JintegraHelpers.findFullPath(decodeString(""));
	if(s1 != null)
	{
		File file1 = new File(s1);
		if(file1.exists())
		{
			file1.delete();
		}
	}
}

/**
 * Deletes one file resolved by findFullPath if it exists; processArgs calls this after patching.
 */
private void deleteTempFile()
{
	String s = JintegraHelpers.findFullPath(decodeString(""));
	if(s != null)
	{
		File file = new File(s);
		if(file.exists())
		{
			file.delete();
		}
	}
}

/**
 * Stops the JVM with status 0 when the jar already holds the entry; otherwise
 * rewriteJarWithoutEntry writes the new jar. A ZipException gets an extra message before it is
 * rethrown, so processArgs still reports it.
 */
private void verifyAndPatchJar(String s)
	throws Exception
{
	try
	{
		boolean flag = hasJarEntry(s);
		if(flag)
		{
			System.err.println((new StringBuffer()).append(decodeString("")).append(s).toString());
			System.err.println(decodeString(""));
			System.exit(0);
		}
		rewriteJarWithoutEntry(s);
	}
	catch(ZipException zipexception)
	{
		System.err.print((new StringBuffer()).append(decodeString("")).append(s).append(decodeString("")).toString());
		System.err.println(decodeString(""));
		throw zipexception;
	}
	catch(Exception exception)
	{
		throw exception;
	}
}

/**
 * True only when s resolves, opens as a jar and contains the fixed entry name. Any exception gives
 * false, so an unreadable jar counts as lacking the entry. An unresolved path prints two lines and
 * exits with status 0.
 */
private boolean hasJarEntry(String s)
{
	try
	{
		String s1 = JintegraHelpers.findFullPath(s);
		if(s1 == null)
		{
			System.err.println((new StringBuffer()).append(decodeString("")).append(s).append(decodeString("")).toString());
			System.err.println((new StringBuffer()).append(decodeString("")).append(s).append(decodeString("")).toString());
			System.exit(0);
		}
		File file = new File(s1);
		JarFile jarfile = new JarFile(file);
		JarEntry jarentry = jarfile.getJarEntry(decodeString(""));
		if(jarentry != null)
		{
			return true;
		}
	}
	catch(Exception exception)
	{
		return false;
	}
	return false;
}

/**
 * Builds a temporary jar next to the original with File.createTempFile. First it writes a new
 * entry whose bytes come from a separate file found by findFullPath, then it copies every original
 * entry whose name differs from a fixed decoded name. copyFile then writes the temporary jar over
 * the original and deletes it.
 */
private void rewriteJarWithoutEntry(String s)
	throws Exception
{
	boolean flag = LicenseException.flowFlag;
	try
	{
		System.gc();
		String s1 = JintegraHelpers.findFullPath(s);
		if(!flag)
		{
			if(s1 == null)
			{
				System.err.println((new StringBuffer()).append(decodeString("")).append(s).append(decodeString("")).toString());
				System.err.println((new StringBuffer()).append(decodeString("")).append(s).append(decodeString("")).toString());
				System.exit(0);
			}
		}
		else
		{
			System.exit(0);
		}
		File file = new File(s1);
		// The temporary jar sits in the original's directory, with the jar name as prefix and a
		// decoded suffix.
		File file1 = File.createTempFile(file.getName(), decodeString(""), file.getParentFile());
		String s2 = JintegraHelpers.findFullPath(decodeString(""));
		if(!flag)
		{
			if(null == s2)
			{
				System.err.println(decodeString(""));
				System.err.println(decodeString(""));
				System.exit(0);
			}
		}
		else
		{
			System.exit(0);
		}
		File file2 = new File(s2);
		JarFile jarfile = new JarFile(file);
		jarfile.getManifest();
		JarOutputStream jaroutputstream = new JarOutputStream(new FileOutputStream(file1));
		byte abyte0[] = new byte[1024];
		FileInputStream fileinputstream = new FileInputStream(file2);
		JarEntry jarentry = new JarEntry(decodeString(""));
		jaroutputstream.putNextEntry(jarentry);
		int i;
		for(; (i = fileinputstream.read(abyte0)) != -1; jaroutputstream.write(abyte0, 0, i));
		fileinputstream.close();
		Enumeration enumeration = jarfile.entries();
		boolean checkNext = !flag;
// checkNext alternates between testing hasMoreElements (true) and taking the next entry (false).
// The while on the entry name works as an if: a matching name skips straight to the next check.
copyEntries:
		while(true)
		{
			if(!checkNext)
			{
				ZipEntry jarentry1 = (JarEntry)enumeration.nextElement();
				while(!jarentry1.getName().equals(decodeString("")))
				{
					InputStream inputstream = jarfile.getInputStream(jarentry1);
					// Each copied entry becomes a new ZipEntry carrying only the name, so
					// attributes such as the time or the compression method of the source entry
					// are not carried over.
					jaroutputstream.putNextEntry(new ZipEntry(jarentry1.getName()));
					if(!flag)
					{
						boolean readNext = !flag;
						while(true)
						{
							if(readNext)
							{
								if((i = inputstream.read(abyte0)) == -1)
								{
									checkNext = true;
									continue copyEntries;
								}
								readNext = false;
								continue;
							}
							jaroutputstream.write(abyte0, 0, i);
							readNext = true;
						}
					}
				}
				checkNext = true;
				continue;
			}
			if(!enumeration.hasMoreElements())
			{
				// Closing the output stream finishes the temporary jar. The source JarFile is also
				// closed before copyFile opens the original for writing.
				jaroutputstream.close();
				if(!flag)
				{
					jaroutputstream = null;
					file2 = null;
					file = null;
					jarfile.close();
					jarfile = null;
					fileinputstream = null;
					copyFile(s, file1);
					return;
				}
				checkNext = true;
			}
			else
			{
				checkNext = false;
			}
		}
	}
	catch(Exception exception)
	{
		throw exception;
	}
}

/**
 * Opens the file at findFullPath(s) for output, which truncates it, and copies file1 into it in
 * 1024-byte chunks. At end of input both streams are closed and file1 is deleted.
 */
private void copyFile(String s, File file1)
	throws Exception
{
	try
	{
		System.gc();
		String s1 = JintegraHelpers.findFullPath(s);
		String s2 = file1.getPath();
		FileInputStream fileinputstream = new FileInputStream(s2);
		FileOutputStream fileoutputstream = new FileOutputStream(s1);
		byte abyte0[] = new byte[1024];
		while(true)
		{
			FileOutputStream fileoutputstream1;
			int i;
			if((i = fileinputstream.read(abyte0)) == -1)
			{
				fileinputstream.close();
				fileoutputstream1 = fileoutputstream;
				if(!LicenseException.flowFlag)
				{
					fileoutputstream1.close();
					fileinputstream = null;
					fileoutputstream = null;
					System.gc();
					new File(s2).delete();
					return;
				}
			}
			else
			{
				fileoutputstream1 = fileoutputstream;
			}
			fileoutputstream1.write(abyte0, 0, i);
		}
	}
	catch(Exception exception)
	{
		throw exception;
	}
}

/**
 * Same temporary-jar and copy-back steps as rewriteJarWithoutEntry, with no entry added: every
 * entry except the one with the fixed decoded name is copied, then copyFile writes the result over
 * the original.
 */
private void rebuildJar(String s)
	throws Exception
{
	boolean flag = LicenseException.flowFlag;
	try
	{
		System.gc();
		String s1 = JintegraHelpers.findFullPath(s);
		if(!flag)
		{
			if(s1 == null)
			{
				System.err.println((new StringBuffer()).append(decodeString("")).append(s).append(decodeString("")).toString());
				System.err.println((new StringBuffer()).append(decodeString("")).append(s).append(decodeString("")).toString());
				System.exit(0);
			}
		}
		else
		{
			System.exit(0);
		}
		File file = new File(s1);
		JarFile jarfile = new JarFile(file);
		File file1 = File.createTempFile(file.getName(), decodeString(""), file.getParentFile());
		jarfile.getManifest();
		JarOutputStream jaroutputstream = new JarOutputStream(new FileOutputStream(file1));
		byte abyte0[] = new byte[1024];
		Enumeration enumeration = jarfile.entries();
		boolean checkNext = !flag;
copyEntries:
		while(true)
		{
			if(!checkNext)
			{
				ZipEntry jarentry = (JarEntry)enumeration.nextElement();
				// Acts as an if: an entry with the excluded name is skipped, and any other is
				// copied whole before continuing the outer loop.
				while(!jarentry.getName().equals(decodeString("")))
				{
					InputStream inputstream = jarfile.getInputStream(jarentry);
					jaroutputstream.putNextEntry(new ZipEntry(jarentry.getName()));
					if(!flag)
					{
						int i;
						while((i = inputstream.read(abyte0)) != -1) 
						{
							jaroutputstream.write(abyte0, 0, i);
						}
						checkNext = true;
						continue copyEntries;
					}
				}
				checkNext = true;
				continue;
			}
			if(!enumeration.hasMoreElements())
			{
				jaroutputstream.close();
				if(!flag)
				{
					jaroutputstream = null;
					enumeration = null;
					jarfile.close();
					jarfile = null;
					file = null;
					copyFile(s, file1);
					return;
				}
				checkNext = true;
			}
			else
			{
				checkNext = false;
			}
		}
	}
	catch(Exception exception)
	{
		throw exception;
	}
}

	// String decoding routine
	private static String decodeString(String str)
	{
		// XORs each character with one of five key characters chosen by its position. XOR is its
		// own inverse, so the same routine turns plain text into the stored form and back again.
		// An empty input returns an empty string.
		char array[] = str.toCharArray();
		for(int i = 0, imax = array.length; i < imax; i++)
		{
			int c = 0;
			// Position 7 gives 7 % 5 = 2, so it uses the third key character; the key repeats
			// every five characters.
			switch(i % 5)
			{
			case 0: c = 'b'; break;
			case 1: c = 'y'; break;
			case 2: c = '_'; break;
			case 3: c = '9'; break;
			default: c = 'S'; break;
			}
			array[i] ^= c;
		}
		return new String(array);
	}

}
