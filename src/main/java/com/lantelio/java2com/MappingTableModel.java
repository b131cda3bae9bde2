/*
 * Presents the rows of the current ClassNode as four columns, and reads and writes the Hashtable
 * it shares with MappingPanel. Member signatures map to a COM name, or to an empty string when the
 * member is switched off. A bare member name found as a key is a global mapping. A global mapping
 * overrides the per-member entry and makes that row read-only on class nodes. No rows exist until
 * setCurrentClassNode is called.
 */
package com.lantelio.java2com;

import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

class MappingTableModel extends DefaultTableModel
{
	// columns
	static final int columnEnabled=0;
	static final int columnName=1;
	static final int columnComName=2;
	static final int columnIcon=3;

	static final ImageIcon mappedIcon=new ImageIcon(MappingTableModel.class.getResource(decodeString("")));

	private ClassNode currentNode;
	public ClassNode getCurrentNode() { return currentNode; }
	private Hashtable mappings=null;

    public MappingTableModel(Hashtable mappings)
    {
        super();
		this.mappings=mappings;
    }

    public void addGlobalMapping(String key,String value)
    {
		mappings.put(key,value);
		// The key goes into both the map and the global node's name list, so the new row appears
		// after fireTableDataChanged.
		currentNode.addField(key);
		fireTableDataChanged();
    }

    public void removeGlobalMapping(String key)
    {
		mappings.remove(key);
		currentNode.removeField(key);
        fireTableDataChanged();
    }

	public void setCurrentClassNode(ClassNode node)
	{
		currentNode = node;
        fireTableDataChanged();
	}

    public int getRowCount()
    {
		return currentNode==null?0:currentNode.getFieldCount();
	}

    public int getColumnCount()
    {
		return 4;
    }

    public String getColumnName(int column)
    {
		switch(column)
		{
			case columnEnabled:		return decodeString("");
			case columnName:		return decodeString("");
			case columnComName:		return decodeString("");
			case columnIcon:        return " ";
			default:    			return null;
		}
    }

    public Class getColumnClass(int column)
    {
		if(column==columnEnabled)		return Boolean.class;
		else if(column==columnIcon)		return ImageIcon.class;
		else							return String.class;
    }

    public boolean isCellEditable(int row, int column)
    {
		// On the global node the check box column is always editable, and other columns are
		// editable unless the entry is empty. On class nodes a globally mapped row is fixed, the
		// COM name is editable unless the member is switched off, and the check box is editable.
		if (currentNode.isGlobalMapping() && (column==columnEnabled || !"".equals(getGlobalMapping(row)) ) ) return true;
		else if ( getGlobalMapping(row)!=null ) return false;
		else if (column==columnComName)
		{
			if(getMappedName(row)==null) return true;
			else if(getMappedName(row).equals("")) return false;
			else return true;
		}
		else if (column==columnEnabled) return true;
		return false;
    }

	private String getMappedName(int row)
	{
		return getGlobalMapping(row)!=null?getGlobalMapping(row):(String)mappings.get(currentNode.getFieldSignature(row));
	}

    public Object getValueAt(int row, int column)
    {
		if(column==columnName)
		{
			return currentNode.getFieldName(row);
		}
		else if(column==columnIcon)
		{
			// The icon marks class rows whose member is covered by a global mapping.
			return getGlobalMapping(row)!=null&&!currentNode.isGlobalMapping()?mappedIcon:null;
		}
		else
		{
			String sig=currentNode.getFieldSignature(row);

			String mappedName=(String)mappings.get(sig);
			if(column==columnComName)
			{
				if(getGlobalMapping(row)!=null)
				{
					return getGlobalMapping(row);
				}
				else return mappedName==null?"":mappedName;
			}
			else if(column==columnEnabled)
			{
				// A global mapping wins; otherwise no entry reads as checked and an empty entry as
				// unchecked.
				if(getGlobalMapping(row)!=null) return new Boolean(!"".equals(getGlobalMapping(row)));

				return mappedName==null?new Boolean(true):new Boolean(!"".equals(mappedName));
			}
		}

		return null;
    }

	public String getGlobalMapping(int row)
	{
		String name=currentNode.getFieldName(row);
		// Global keys are bare names, so "f(int)" is looked up as "f".
		if(name.indexOf('(')!=-1) name=name.substring(0,name.indexOf('('));
		return (String)mappings.get(name);
	}

    public void setValueAt(Object value, int row, int column)
    {
		if (column==columnName)
		{
			if (currentNode.isGlobalMapping() )
			{
				String mapping = (String)mappings.get(currentNode.getFieldName(row));
				String oldValue = currentNode.getFieldName(row);
				if (mapping!=null)
				{
					// Renaming a global entry moves its value to the new key before the node's
					// list is updated.
					mappings.remove(oldValue);
					mappings.put(value,mapping);
				}
				currentNode.updateFieldName( oldValue, (String)value );
				fireTableRowsUpdated(row,row);
			}
			return;
		}

		String sig=currentNode.getFieldSignature(row);

		// A non-empty COM name is stored under the member's signature, without any text from "("
		// on; an empty value falls through and changes nothing.
		if( column==columnComName && !value.equals(""))
		{
			String name=(String)value;
			if(name.indexOf('(')!=-1) name=name.substring(0,name.indexOf('('));
			mappings.put(sig,name);
			return;
		}

		if(column!=columnEnabled) return;

		// Checking removes the entry so the default applies again; unchecking stores an empty
		// string.
		if( ((Boolean)value).booleanValue())	mappings.remove(sig);
		else									mappings.put(sig,"");
    }

	

	//## HELPERS ############################################################################

	private static String decodeString(String s)
	{
		String string=s;
		int a=string.length();
		char[] c=string.toCharArray();
		for(int b=0;b<a;b++)
			switch(b%5)
			{
				case 0:c[b]=(char)(c[b]^'\023');break;
				case 1:c[b]=(char)(c[b]^'\005');break;
				case 2:c[b]=(char)(c[b]^'J');break;
				case 3:c[b]=(char)(c[b]^'a');break;
				default:c[b]=(char)(c[b]^'L');
			}

		return new String(c);
	}
}
