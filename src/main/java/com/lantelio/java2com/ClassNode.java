/*
 * Wraps either one Java class or a list of global names as a tree node whose rows feed the mapping
 * table. A class node exposes its sorted methods and then its sorted fields as one row list. A
 * global node exposes the strings of the Vector it was given and lets callers add, rename and
 * remove them. Row methods branch on kind, and any other kind yields no rows.
 */
package com.lantelio.java2com;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

class ClassNode extends SelectableTreeNode
{
	// types
	static final int KIND_UNKNOWN=0;
	static final int KIND_CLASS=1;
	static final int KIND_GLOBAL=2;
	static final int KIND_OTHER=3;

	private int kind;
	private String label;

	private Vector globalFields;

	private ComWrapperGenerator classInfo;

	/**
	 * Keeps the caller's Vector itself, not a copy, so later addField and removeField calls change
	 * that same list; classInfo stays null, so getCOMName must not be called on such a node.
	 */
	public ClassNode(int kind, String label, Vector globalMethods)
	{
		//set type of node
		this.kind = kind;

		this.label = label;

		this.globalFields = globalMethods;
	}

	public ClassNode(ComWrapperGenerator ci)
	{
		this.classInfo = ci;

		// sort all members
		MemberComparator mc = new MemberComparator(this);
		// Row numbers index the lists getMethods and getFields return, so both are sorted with
		// MemberComparator before any row is read.
		Collections.sort(classInfo.getMethods(),mc);
		Collections.sort(classInfo.getFields(),mc);

		// format display name
		String className = classInfo.wrappedClass.toString();
		int index = className.lastIndexOf("");
		if (index != -1 && index < className.length()) className = className.substring(index+1,className.length());
		this.label = className;
		this.kind=KIND_CLASS;
		// checkable makes ClassTreeCellRenderer draw a check box for this node.
		this.checkable=true;
	}

	// basic properties
	public boolean isClass() { return kind == KIND_CLASS; }
	public boolean isGlobalMapping() { return kind == KIND_GLOBAL; }

	public String getFieldName(int row)
	{
		if (isGlobalMapping())
		{
			return (String)globalFields.get(row);
		}
		if (isClass())
		{
			int t = classInfo.getMethods().size();
			// Methods fill rows 0 to t-1 and fields follow: with 3 methods and 2 fields, row 4 is
			// field 1.
			if (row < t)
			{
				Method m = (Method)classInfo.getMethods().get(row);
				String s=m.toString();
				// Keeps only the parameter list between the parentheses of Method.toString(), so
				// "public void f(int,java.lang.String)" gives "int,java.lang.String".
				s=s.substring(s.indexOf('(')+1,s.indexOf(')'));

				return m.getName() + "" + s + "";
			}
			else
				return ((Field)classInfo.getFields().get(row-t)).getName();
		}
		return decodeString("");
	}

	public String getFieldSignature(int row)
	{
		if (isGlobalMapping()) return getFieldName(row);

		if (isClass())
		{
			int t = classInfo.getMethods().size();
			if (row < t)
				return (classInfo.getMethods().get(row)).toString();
			else
				return (classInfo.getFields().get(row-t)).toString();
		}
		return "";
	}

	public int getFieldCount()
	{
		if (isGlobalMapping()) return globalFields.size();
		if (isClass()) return classInfo.getMethods().size() + classInfo.getFields().size();
		return 0;
	}

	// modifications to global name mappings
    public void addField(String name)
    {
		globalFields.add(name);
    }

    public void removeField(String name)
    {
		globalFields.remove(name);
    }

    public void updateFieldName(String name, String value)
    {
		// name must be in the list; otherwise indexOf gives -1 and setElementAt throws.
		globalFields.setElementAt(value,globalFields.indexOf(name));
    }

	// name mapping information
	public String getFullClassname()
	{
		return isClass()?classInfo.wrappedClass.toString():label;
	}

	public String getCOMName()
	{
		return classInfo.isInterface()? classInfo.getIdlInterfaceName() : classInfo.getIdlClassName();
	}

	public String toString()
	{
		return label;
	}

	/**
	 * Reverses itself: each char is XORed with one of five fixed chars picked by its position
	 * modulo 5.
	 */
	private static String decodeString(String s)
	{
		String string=s;
		int a=string.length();
		char[] c=string.toCharArray();
		for(int b=0;b<a;b++)
			switch(b%5)
			{
				case 0:c[b]=(char)(c[b]^'x');break;
				case 1:c[b]=(char)(c[b]^'E');break;
				case 2:c[b]=(char)(c[b]^'=');break;
				case 3:c[b]=(char)(c[b]^'\f');break;
				default:c[b]=(char)(c[b]^'h');
			}

		return new String(c);
	}

}
