/*
 * A modal AWT dialog that lists every ComWrapperGenerator in the supplied classes table, sorted by
 * ClassNameComparator, inside a ClassPropertyPanel, and writes the panel's edited names back to
 * the caller's mappings table. One messageLabel instance is handed to the panel and also placed in
 * the bottom button row, so displayMessage, clearMessage and the panel all report through that
 * single label. OK replaces the contents of the mappings table in place and closes the dialog.
 * Cancel closes it and leaves the table as it was.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ClassNameDialog extends Dialog
implements ActionListener
{
    /**
     * Owned by the caller and changed only when OK is pressed, so the caller sees the result
     * through its own reference.
     */
    private Hashtable mappings;

    private JButton okButton = new JButton(decode(""));
    private JButton cancelButton = new JButton(Messages.CANCEL);
    ClassPropertyPanel classPanel;
    JLabel messageLabel = null;
    ImageIcon messageIcon = new ImageIcon(ClassNameDialog.class.getResource(decode("")));

    ClassNameDialog(Frame frame, Hashtable classes, Hashtable mappings)
    {
	super( frame, true );
	setTitle(decode(""));
	this.mappings = mappings;

	setLayout(new BorderLayout());

	JPanel tablepanel = new JPanel();
	tablepanel.setBorder(BorderFactory.createTitledBorder(decode("")));

	messageLabel = new JLabel("", null, JLabel.LEFT);
	messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
	messageLabel.setFont(new Font(decode(""), Font.BOLD, 10));
	classPanel = new ClassPropertyPanel(mappings, messageLabel);

	tablepanel.setLayout(new BorderLayout());
	tablepanel.add(classPanel, BorderLayout.CENTER);
	add(tablepanel, BorderLayout.CENTER);

	okButton.addActionListener(this);
	cancelButton.addActionListener(this);
	JPanel buttonPanel = new JPanel(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.weightx = 1;
	c.weighty = 0;
	c.gridx = 0;
	c.insets = new Insets(2, 2, 2, 2);
	c.fill = c.BOTH;
	c.insets = new Insets(2, 10, 2, 2);
	// Column 0 with weightx 1 takes all spare width, which pushes Cancel and OK to the right edge.
	buttonPanel.add(messageLabel, c);
	c.gridx = 1;
	c.weightx = 0;
	c.insets = new Insets(2, 2, 2, 2);
	c.anchor = c.EAST;
	buttonPanel.add(cancelButton, c);
	c.gridx = 2;
	buttonPanel.add(okButton, c);
	add(buttonPanel, BorderLayout.SOUTH);

	// A fixed size is used rather than pack, so the window does not grow with the number of
	// classes.
	setSize(600, 400);

	// The values are sorted in a copy, which leaves the order of the caller's table alone; each
	// value must be a ComWrapperGenerator, or the cast in the loop throws ClassCastException.
	Vector sortednames = new Vector(classes.values());
	Collections.sort( sortednames, new ClassNameComparator(this));
	   
	for ( int i = 0; i < sortednames.size(); i++) {
	    classPanel.addClass((ComWrapperGenerator)sortednames.get(i));
	}

	addWindowListener(new WindowCloseListener(this));
    }

    public void displayMessage(String message)
    {
	messageLabel.setText(message);
	messageLabel.setIcon(messageIcon);
    }

    public void clearMessage()
    {
	messageLabel.setText("");
	messageLabel.setIcon(null);
    }

    public void actionPerformed(ActionEvent event)
    {
	if( event.getSource() == okButton ) {
	    // Clearing before putAll makes sure that entries the panel no longer returns do not
	    // survive from an earlier edit.
	    this.mappings.clear();
	    this.mappings.putAll(classPanel.getNameMappings());
	    dispose();
	} else if( event.getSource() == cancelButton ) {
	    dispose();
	}
    }

    // Unmasks a string literal by XOR with a repeating five-value key.
    private static String decode(String s) {
	// Position i uses the value picked by i % 5; for example index 7 gives 7 % 5 = 2 and so is
	// XORed with 70, and running the same routine again restores the input.
	char[] chars = s.toCharArray();
	int length = chars.length;
	for (int i = 0; i < length; i++) {
	    int index = i;
	    char ch = chars[index];
	    int key;
	    switch (i % 5) {
	        case 0:
	            key = 110;
	            break;
	        case 1:
	            key = 19;
	            break;
	        case 2:
	            key = 70;
	            break;
	        case 3:
	            key = 81;
	            break;
	        default:
	            key = 30;
	            break;
	    }
	    chars[index] = (char) (ch ^ key);
	}
	return new String(chars);
    }
}
