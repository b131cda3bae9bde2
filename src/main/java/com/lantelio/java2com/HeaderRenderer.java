/*
 * Draws each header cell of the mapping table as a bold label on a fixed background. One instance
 * serves every column, so getTableCellRendererComponent stores the column before layout and
 * painting use it.
 */
package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class HeaderRenderer extends JPanel implements TableCellRenderer
{
	int column=0;
	JLabel label=new JLabel();
	boolean showSeparator=false;

	public HeaderRenderer(Color bg)
	{
		super();
		add(label);

		label.setFont(new Font(decodeString(""),Font.BOLD,12));
		setBackground(bg);
	}

	public Component getTableCellRendererComponent( JTable table, Object val, boolean isSelected, boolean hasFocus, int row,int col)
	{
		// Column 3 is the last of the model's four columns, so it alone gets no separator line.
		showSeparator=(col!=3);
		column=col;
		label.setText((String)val);
		return this;
	}

	public void doLayout()
	{
		int x=0;
		// the first column's title is centered
		if(column==0) x=(getWidth()/2-label.getPreferredSize().width/2);
		label.setLocation(x,0);
		label.setBounds(x,0,label.getPreferredSize().width, label.getPreferredSize().height);
	}

	public Dimension getPreferredSize()
	{
		return label.getPreferredSize();
	}

	public void paint(Graphics g)
	{
		paintComponent(g);
		if(showSeparator)
		{
			g.setColor(Color.lightGray);
			// The separator is drawn 5 pixels in from the right edge, after the background and
			// before the label.
			g.drawLine(getWidth()-5, 0, getWidth()-5, getHeight());
		}
		paintBorder(g);
		paintChildren(g);
	}

	private  static String decodeString(String s)
	{
		String string=s;
		int a=string.length();
		char[] c=string.toCharArray();
		for(int b=0;b<a;b++)
			switch(b%5)
			{
				case 0:c[b]=(char)(c[b]^'}');break;
				case 1:c[b]=(char)(c[b]^'Y');break;
				case 2:c[b]=(char)(c[b]^'M');break;
				case 3:c[b]=(char)(c[b]^'\022');break;
				default:c[b]=(char)(c[b]^'~');
			}

		return new String(c);
	}
}
