/*
 * Shows and edits the name mappings of the selected ClassNode through a MappingTableModel table,
 * under a header showing the class name. The header carries the add/remove toolbar for the global
 * node, and the check box plus name field for class nodes. The panel and the table model share one
 * Hashtable. For a class, its full class name maps to a custom COM name, to an empty string when
 * the check box is cleared, or to nothing when the default name applies. setCurrentClassNode must
 * run before any action or focus event, since those read currentNode.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//----------------------------------------------------------------
// table editing panel
// displays and edits the name mappings for a class
//----------------------------------------------------------------

class MappingPanel extends JPanel implements ActionListener, FocusListener, ListSelectionListener
{
	static final Color	textColor		=Color.black;
	static final Color	gridColor		=new Color( 186, 216, 246 );
	static final Color 	headerColor		=new Color( 194, 228, 248 );
	static final Color 	toolbarColor	=new Color( 15398138 );
	static final Color 	messageColor	=new Color( 2073599 );
	static final Color 	borderColor		=new Color( 4569595 );

	JTable table;
	MappingTableModel 		tableModel;
	HeaderRenderer 			headerRenderer;
	JScrollPane				scrollPane;

	JLabel					messageLabel;
	JPanel 					messagePanel;

	JToolBar				globalToolBar;
	JButton					addButton;
	JButton					removeButton;

	JToolBar				localToolBar;
	JCheckBox 				ignoreCheckBox;
	JTextField 				nameField;
	JLabel hintLabel;

	/**
	 * Null until setCurrentClassNode is first called.
	 */
	ClassNode 				currentNode					=null;
	/**
	 * Shared with MappingTableModel; keys are class names, member signatures or global names.
	 */
	Hashtable				mappings					=null;

	/**
	 * Counts add-button presses so each new global entry gets a fresh numeric suffix.
	 */
	int 					nextIndex					=0;
	JLabel					statusLabel					=null;
	/**
	 * Shown in the status label when the selected member is covered by a global mapping.
	 */
	ImageIcon				icon						=new ImageIcon(getClass().getResource(decodeString("")));


	//----------------------------------------------------------------
	// constructor
	//----------------------------------------------------------------
	MappingPanel(Hashtable mappings,JLabel statusLabel)
	{
		super();
		this.mappings=mappings;
		this.statusLabel=statusLabel;

		setLayout(new BorderLayout());

		// global field mapping panel
		// toolbar actions
		globalToolBar = new JToolBar();
		globalToolBar.setFloatable(false);
		addButton 		=new JButton(decodeString(""),new ImageIcon(getClass().getResource(decodeString(""))));
		removeButton 	=new JButton(decodeString(""),new ImageIcon(getClass().getResource(decodeString(""))));
		globalToolBar.add(addButton);
		globalToolBar.add(removeButton);
		addButton.addActionListener(this);
		removeButton.addActionListener(this);
		styleButton(addButton,null,toolbarColor,1,null,1);
		styleButton(removeButton,null,toolbarColor,1,null,1);
		styleComponent(globalToolBar,null,toolbarColor,2,null);

		// local field mapping panel
		// on/off switch, mapping name, etc.
		localToolBar = new JToolBar();
		localToolBar.setFloatable(false);
		nameField 		=new JTextField();
		ignoreCheckBox 	=new JCheckBox( decodeString("") );
		hintLabel     	=new JLabel( decodeString("") );
		styleComponent(localToolBar,null,toolbarColor,2,null);
		styleComponent(ignoreCheckBox,null,toolbarColor,2,null);
		styleComponent(hintLabel,null,null,-1,null);
		styleComponent(nameField,null,null,1,headerColor);
		localToolBar.add(ignoreCheckBox);
		localToolBar.addSeparator();
		localToolBar.add(hintLabel);
		localToolBar.add(nameField);
		nameField.addActionListener(this);
		nameField.addFocusListener(this);
		// Enter in the name field and leaving it both commit the text through applyName.
		ignoreCheckBox.addActionListener(this);

		// method/field list (enabled, name, com mapping, has mapping indicator)
		tableModel 	=new MappingTableModel(mappings);
		table 		=new JTable(tableModel);
		table.setShowHorizontalLines(true);
		table.setShowVerticalLines(false);
		table.setGridColor(gridColor);
		// Single selection lets the remove button and valueChanged work with one selected row.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		styleComponent(table,null,Color.white,-1,null);
		table.getSelectionModel().addListSelectionListener(this);

		// table header and scroll pane for table
		styleComponent(table.getTableHeader(),null,headerColor,-1,null);
		headerRenderer= new HeaderRenderer(headerColor);
		table.getTableHeader().setDefaultRenderer(headerRenderer);
		table.getColumnModel().getColumn(0).setMinWidth(1);
		// Column 0 holds the check boxes and is kept narrow.
		table.getColumnModel().getColumn(0).setPreferredWidth(35);
		styleComponent(this,null,Color.white,-1,null);
		scrollPane=new JScrollPane(table);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		styleComponent(scrollPane,null,headerColor,0,null);
		scrollPane.getViewport().setBackground(Color.white);
		add(scrollPane,BorderLayout.CENTER);

		// message panel
		messageLabel =new JLabel();
		styleComponent(messageLabel,messageColor,Color.white,-1,null);
		messageLabel.setFont(new Font(decodeString(""),Font.PLAIN,20));
		messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		messagePanel =new JPanel(new BorderLayout());
		styleComponent(messagePanel,null,Color.white,1,borderColor);
		messagePanel.add(messageLabel,BorderLayout.CENTER);
		add(messagePanel,BorderLayout.NORTH);
	}

	//------------------------------------------------------------------------------------
	// utility
	//------------------------------------------------------------------------------------
	private void styleComponent(JComponent c, Color fg, Color bg, int borderWidth, Color borderColor)
	{
		if( fg 					!= null)	c.setForeground(fg);
		if( bg 					!= null)	c.setBackground(bg);
													c.setFont(new Font(decodeString(""),Font.PLAIN,10));
		// borderWidth -1 removes the border; otherwise a null borderColor gives an empty border of
		// that width and any other colour a line border. The font is set on every call, so a later
		// setFont overrides it.
		if( borderWidth 		== -1 )		{ c.setBorder(null); return; }
		if( borderColor 		== null)	{ c.setBorder( BorderFactory.createEmptyBorder(borderWidth,borderWidth,borderWidth,borderWidth) ); return; }
											c.setBorder( BorderFactory.createLineBorder(borderColor,borderWidth) );
	}

	private void styleButton(AbstractButton b, Color fg, Color bg, int borderWidth, Color borderColor, int margin)
	{
		styleComponent(b, fg, bg, borderWidth, borderColor);
		b.setMargin(new Insets(margin,margin,margin,margin));
		// A button styled with width -1 also stops painting its border.
		if (borderWidth == -1) b.setBorderPainted(false);
	}


	//----------------------------------------------------------------
	// selected class changed
	//----------------------------------------------------------------
	public void setCurrentClassNode(ClassNode node)
	{
		// Ends any edit first so the edited value is written through the model while it still
		// holds the old node.
		if( table.getCellEditor() != null) table.getCellEditor().stopCellEditing();
		// Clearing the selection before the switch keeps valueChanged from reading a row number of
		// the old node.
		table.getSelectionModel().clearSelection();
		currentNode = node;
		tableModel.setCurrentClassNode(node);
		messageLabel.setText(node.getFullClassname());

		// Adding to SOUTH makes this toolbar the one BorderLayout lays out there, but the old one
		// would stay a child of messagePanel, so the other toolbar is removed next.
		messagePanel.add(currentNode.isGlobalMapping()?globalToolBar:localToolBar,BorderLayout.SOUTH);
		messagePanel.remove(currentNode.isGlobalMapping()?localToolBar:globalToolBar);
		globalToolBar.setVisible(currentNode.isGlobalMapping());
		localToolBar.setVisible(!currentNode.isGlobalMapping());

		if(currentNode.isClass() )
		{
			String className=node.getFullClassname();
			// No entry means the default COM name applies and the check box is set; an empty entry
			// means the check box is cleared; anything else is a custom name.
			String name=(String)mappings.get(className);
			if(name!=null)
			{
				nameField.setText(name);
				ignoreCheckBox.setSelected(!name.equals(""));
			}
			else
			{
				ignoreCheckBox.setSelected(true);
				nameField.setText(currentNode.getCOMName());
			}
			// Only an empty entry disables the table and name field; a null entry leaves them
			// enabled.
			setEnabled(!"".equals(name));
		}
		repaint();
	}


	//----------------------------------------------------------------
	// actions
	//----------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		// class has name mapping
		if (e.getSource() == ignoreCheckBox)
		{
			// Checking removes the class entry so the default name returns to the field; clearing
			// stores an empty string, which setCurrentClassNode reads back as cleared.
			setEnabled( ignoreCheckBox.isSelected() );
			if ( ignoreCheckBox.isSelected() )
			{
				mappings.remove(currentNode.getFullClassname());
				nameField.setText( currentNode.getCOMName() );
				return;
			}
			mappings.put(currentNode.getFullClassname(),"");
			return;
		}

		// add new global field -> {name, name} mapping
		if (e.getSource() == addButton)
		{
			// Pre-increment makes the first suffix 1, then 2, and so on; key and value start out
			// equal.
			nextIndex++;
			tableModel.addGlobalMapping(decodeString("")+nextIndex ,decodeString("")+nextIndex);
			table.scrollRectToVisible( new Rectangle( (int) table.getVisibleRect().getWidth(), (int)table.getVisibleRect().getHeight(), 0, (int) table.getHeight() ) );
			return;
		}

		// delete selected global field -> {name, name} mapping
		if (e.getSource() == removeButton)
		{
			if (table.getSelectedRow() == -1) return;
			// Column 1 holds the global name, which is also its key in mappings.
			tableModel.removeGlobalMapping((String)tableModel.getValueAt(table.getSelectedRow(),1));
			return;
		}

		// commit name changes
		if (e.getSource() == nameField)
		{
			applyName(nameField.getText());
			return;
		}
	}

	//----------------------------------------------------------------
	// overriden enable method
	// disable all components when disabled
	//----------------------------------------------------------------
	public void setEnabled(boolean enabled)
	{
		// Does not call super.setEnabled and leaves the check box alone, so the check box can
		// still change the state; only the table, header, name field and hint change look and
		// state.
		if( enabled )
		{
			table.setEnabled(true);
			table.setForeground(textColor);
			table.setGridColor(gridColor);
			headerRenderer.setBackground( headerColor );
			table.getTableHeader().repaint();
			nameField.setEnabled(true);
			hintLabel.setForeground(Color.black);
			return;
		}
		nameField.setEnabled(false);
		table.setEnabled(false);
		table.setForeground(Color.lightGray);
		table.setGridColor(Color.lightGray);
		headerRenderer.setBackground( Color.lightGray );
		hintLabel.setForeground(Color.lightGray);
		table.getTableHeader().repaint();
	}

	//----------------------------------------------------------------
	// apply class name changes
	//----------------------------------------------------------------
	private void applyName(String name)
	{
		String className = currentNode.getFullClassname();
		// The entry is removed first and stored again only when the name differs from the default,
		// so typing the default COM name back clears any custom name: with default "IFoo", "IFoo"
		// leaves no entry and "Bar" stores "Bar".
		mappings.remove(className);
		if (!name.equals(currentNode.getCOMName()) )
		{
			mappings.put(className,name);
		}
	}

	//----------------------------------------------------------------
	// interfaces
	//----------------------------------------------------------------
	public void focusLost(FocusEvent e)
	{
		if (e.getSource() == nameField)
		{
			applyName(nameField.getText());
		}
	}

	public void focusGained(FocusEvent e)
	{
		return;
	}

	public void valueChanged(ListSelectionEvent e)
	{
		// The status line names the global mapping only on class nodes whose selected member name,
		// without parameters, is itself a key in mappings.
		if (table.getSelectedRow() 	!= -1 &&
				tableModel.getGlobalMapping(table.getSelectedRow()) 	!= null &&
				!tableModel.getCurrentNode().isGlobalMapping() )
		{
			String str=tableModel.getCurrentNode().getFieldName(table.getSelectedRow());
			// Strips the parameter list, so "f(int)" becomes "f".
			if( str.indexOf('(')!=-1) str=str.substring(0,str.indexOf('('));
			statusLabel.setText( decodeString("") + str + decodeString("") );
			statusLabel.setIcon(icon);
		}
		else
		{
			statusLabel.setText("");
			statusLabel.setIcon(null);
		}
	}





	/**
	 * Reverses itself: each char is XORed with one of five fixed chars chosen by position modulo
	 * 5.
	 */
	private static String decodeString(String s)
	{
		String string=s;
		int a=string.length();
		char[] c=string.toCharArray();
		for(int b=0;b<a;b++)
			switch(b%5)
			{
				case 0:c[b]=(char)(c[b]^'?');break;
				case 1:c[b]=(char)(c[b]^'\t');break;
				case 2:c[b]=(char)(c[b]^'\005');break;
				case 3:c[b]=(char)(c[b]^'Z');break;
				default:c[b]=(char)(c[b]^'W');
			}

		return new String(c);
	}
}
