package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 *
 *	Renders a node in the java class tree.
 *	Consists of a check box, an icon and a class name.
 *	Other nodes are drawn by the default tree cell renderer.
 *
 */
//----------------------------------------------------------------------------------------
class ClassTreeCellRenderer extends JPanel implements TreeCellRenderer
{
	protected	DirtyCheckBox 		check;
	protected	JLabel 				label;
	protected	ImageIcon			classIcon			=null;
	DefaultTreeCellRenderer 		defaultRenderer 	=new DefaultTreeCellRenderer();

	//------------------------------------------------------------------------------------
	//######## CONSTRUCTOR ################################################################
	//------------------------------------------------------------------------------------
	public ClassTreeCellRenderer()
	{
		super();

		setLayout(null);

		add(check =new DirtyCheckBox());
		add(label =new JLabel());

		check.setBackground(UIManager.getColor(decodeString("")));

		
		classIcon=new ImageIcon(getClass().getResource(decodeString("")));
	}


	
	//------------------------------------------------------------------------------------
	//######## GETTREECELLRENDERERCOMPONENT ###############################################
	//------------------------------------------------------------------------------------
	/**
	 *	This is overridden to return the appropriate icon, depending on whether
	 *	the node is a leaf, expanded or collapsed.
	 */
	public Component getTreeCellRendererComponent(
			JTree 	tree,
			Object 	value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int		row,
			boolean hasFocus)
	{

		if (value instanceof SelectableTreeNode && ((SelectableTreeNode)value).checkable)
		{
			SelectableTreeNode node=(SelectableTreeNode)value;
			setEnabled(tree.isEnabled());

			check.setSelected(node.isSelected());

			check.setDirty(node.isDirty());

			String stringValue =tree.convertValueToText(node, sel, expanded, leaf, row, hasFocus);
			label.setFont(tree.getFont());
			label.setText(stringValue);


			if (leaf) 		label.setIcon(classIcon);
			else if (expanded)	label.setIcon(UIManager.getIcon(decodeString("")));
			else 				label.setIcon(UIManager.getIcon(decodeString("")));
			return this;
		}
		else return defaultRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
	}


	//------------------------------------------------------------------------------------
	//######## GETPREFERREDSIZE ###########################################################
	//------------------------------------------------------------------------------------
	public Dimension getPreferredSize()
	{
		Dimension	check_d		=check.getPreferredSize();
		Dimension	label_d		=label.getPreferredSize();
		return new Dimension(check_d.width+label_d.width, (check_d.height<label_d.height? label_d.height:check_d.height) );
	}


	//------------------------------------------------------------------------------------
	//######## DOLAYOUT ###################################################################
	//------------------------------------------------------------------------------------
	public void doLayout()
	{
		Dimension	check_d		=check.getPreferredSize();
		Dimension	label_d		=label.getPreferredSize();
		int			y_check=0;
		int			y_label=0;

		if( check_d.height<label_d.height)
		{
			y_check=(label_d.height-check_d.height)/2;
		}
		else
		{
			y_label=(check_d.height-label_d.height)/2;
		}

		check.setLocation(0, y_check);
		check.setBounds(0, y_check, check_d.width, check_d.height);
		label.setLocation(check_d.width, y_label);
		label.setBounds(check_d.width, y_label, label_d.width, label_d.height);	
	}


	//------------------------------------------------------------------------------------
	//######## SETBACKGROUND ##############################################################
	//------------------------------------------------------------------------------------
	public void setBackground(Color c)
	{
		if (c instanceof ColorUIResource) c =null;
		super.setBackground(c);
	}

	//------------------------------------------------------------------------------------
	//######## PRIVATE ####################################################################
	//------------------------------------------------------------------------------------
	private static String decodeString(String s)
	{
		String string=s;
		int a=string.length();
		char[] c=string.toCharArray();
		for(int b=0;b<a;b++)
			switch(b%5)
			{
				case 0:c[b]=(char)(c[b]^'\r');break;
				case 1:c[b]=(char)(c[b]^'\u000F');break;
				case 2:c[b]=(char)(c[b]^'>');break;
				case 3:c[b]=(char)(c[b]^'j');break;
				default:c[b]=(char)(c[b]^'t');
			}

		return new String(c);
	}
}
