/*
 * A modal AWT dialog for editing COM name overrides for Java classes and their members. The class
 * list comes from the Class keys of classMap, and the existing overrides come from memberMap,
 * shown in a sorted list with one line per key and name. The user picks a class and then a member
 * from memberChoice, which itemStateChanged fills from the wrapper's methods and fields; with the
 * blank class chosen, the user types a member name instead. The user then types a COM name and
 * adds a line, and any older line with the same key is replaced. Close rebuilds memberMap from the
 * list lines. Cancel leaves memberMap unchanged, and classMap is only read.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class NameMappingDialog extends Dialog
implements ItemListener, ActionListener, TextListener {

    private Choice classChoice = new Choice();
    private Choice memberChoice = new Choice();
    private TextField memberField = new TextField();
    /**
     * CardLayout holds both member inputs: the free-text field used when no class is chosen and
     * the choice used when one is.
     */
    Panel cardPanel = new Panel();
    private TextField comNameField = new TextField();
    /**
     * The working copy of the mappings, kept in sorted order by addMappingItem; memberMap is
     * rewritten from these lines only when Close is pressed.
     */
    private List mappingList = new List(15);
    private Button addClassButton = new Button(Messages.ADD_CLASS_NAME_MAP);
    private Button addMemberButton = new Button(Messages.ADD_MEMBER_NAME_MAP);
    private Button removeButton = new Button(Messages.REMOVE_SELECTED);
    private Button closeButton = new Button(Messages.CLOSE);
    private Button cancelButton = new Button(Messages.CANCEL);

    private Hashtable classMap;
    private Hashtable memberMap;
    /**
     * Runs parallel to memberChoice, so the entry at index i is the Method or Field shown at
     * choice index i. Methods come first and then fields, and the vector is reset to null whenever
     * the class selection changes.
     */
    private Vector memberObjects;

    NameMappingDialog(Frame frame, Hashtable classMap,
                                Hashtable memberMap) {
        super(frame, true);
        setTitle(Messages.NAMES_DIALOG_TITLE);
        
        this.classMap = classMap;
        this.memberMap = memberMap;

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1.0;

        GridBagLayout gridBagLayout = new GridBagLayout();
        setLayout(gridBagLayout);

        Panel p0 = new Panel(new BorderLayout());
        p0.add(new Label(Messages.JAVA_CLASS_INTERFACE), BorderLayout.WEST);
        p0.add(classChoice, BorderLayout.CENTER);
        gridBagLayout.setConstraints(p0, constraints);
        add(p0);

        Panel p1 = new Panel(new BorderLayout());
        p1.add(new Label(Messages.MEMBER), BorderLayout.WEST);
        cardPanel.setLayout(new CardLayout());
        cardPanel.add(decode(""), memberField);
        cardPanel.add(decode(""), memberChoice);
        p1.add(cardPanel, BorderLayout.CENTER);
        gridBagLayout.setConstraints(p1, constraints);
        add(p1);

        Panel p2 = new Panel(new BorderLayout());
        p2.add(new Label(Messages.COM_NAME), BorderLayout.WEST);
        p2.add(comNameField, BorderLayout.CENTER);
        gridBagLayout.setConstraints(p2, constraints);
        add(p2);

        Panel p3 = new Panel(new FlowLayout());
        p3.add(addClassButton);
        p3.add(addMemberButton);
        gridBagLayout.setConstraints(p3, constraints);
        add(p3);

        Label l1 = new Label(Messages.EXISTING_NAME_CHANGES);
        gridBagLayout.setConstraints(l1, constraints);
        add(l1);

        gridBagLayout.setConstraints(mappingList, constraints);
        add(mappingList);

        Panel p5 = new Panel(new FlowLayout());
        p5.add(removeButton);
        p5.add(closeButton);
        p5.add(cancelButton);
        gridBagLayout.setConstraints(p5, constraints);
        add(p5);

        // The blank entry means "no class" and selects free-text member entry; no non-empty name
        // sorts before it, so addClassChoice keeps it at index 0.
        classChoice.add("");

        for (Enumeration e = classMap.keys(); e.hasMoreElements(); ) {
            // Keys must be Class objects, otherwise the cast fails; entries are placed in sorted
            // order by their full class name.
            addClassChoice(((Class) e.nextElement()).getName());
        }

        for (Enumeration e = memberMap.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement() + "";
            String n = key;
            // The string form of a Class, Method or Field always contains a space (for example
            // "class a.B"), so a key without one came from a typed member name and gets a marker
            // prefix here; Close strips a leading marker again.
            if (key.indexOf(" ") == -1) {
                n = decode("") + key;
            }

            // Each list line has the form key, separator, name; Close splits the line at the first
            // occurrence of that separator.
            addMappingItem(n + decode("") + memberMap.get(key) + "");
        }

        classChoice.addItemListener(this);
        memberChoice.addItemListener(this);
        mappingList.addItemListener(this);

        addClassButton.addActionListener(this);
        addMemberButton.addActionListener(this);
        removeButton.addActionListener(this);
        closeButton.addActionListener(this);
        cancelButton.addActionListener(this);

        comNameField.addTextListener(this);
        memberField.addTextListener(this);

        // All three buttons start disabled; the text and item handlers enable them once the inputs
        // allow an add or there is a line to remove.
        addClassButton.setEnabled(false);
        addMemberButton.setEnabled(false);
        removeButton.setEnabled(false);

        pack();
    }

    public void textValueChanged(TextEvent e) {
        // With the blank class chosen, only a member mapping is possible and it needs a valid
        // typed name; with a class chosen, Add Member also needs a member selected
        // (getSelectedIndex is -1 when the choice is empty).
        boolean enable = isComNameValid();
        if (classChoice.getSelectedItem().equals("")) {
            addClassButton.setEnabled(false);
            addMemberButton.setEnabled(isMemberNameValid() && enable);
        } else {
            addClassButton.setEnabled(enable);
            addMemberButton.setEnabled(enable && memberChoice.getSelectedIndex() >= 0);
        }
    }

    private boolean isMemberNameValid() {
        // The text must be non-empty after trimming and made only of Java identifier-part
        // characters; "get value" fails at the space, while "1abc" passes because digits count as
        // identifier parts.
        boolean isValid = true;
        char[] chars = memberField.getText().trim().toCharArray();

        if (chars.length == 0) {
            isValid = false;
        }

        for (int i = 0; i < chars.length; ++i) {
            if (!Character.isJavaIdentifierPart(chars[i])) {
                isValid = false;
                break;
            }
        }

        return isValid;
    }

    private boolean isComNameValid() {
        boolean isValid = true;
        // Empty or all-whitespace text passes, because the loop then never runs and isValid stays
        // true.
        char[] chars = comNameField.getText().trim().toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            if (!Character.isJavaIdentifierPart(chars[i])) {
                isValid = false;
                break;
            }
        }

        return isValid;
    }

    void addClassChoice(String newItem) {
        // Inserts before the first item that sorts after newItem, which keeps an already sorted
        // choice sorted. For ["", "a.B", "a.D"], adding "a.C" goes in at index 2. An equal item
        // lands after the existing one and is not removed.
        for (int i = 0, c = classChoice.getItemCount(); i < c; i++) {
            if (newItem.compareTo(classChoice.getItem(i)) < 0) {
                classChoice.insert(newItem, i);
                return;
            }
        }

        classChoice.add(newItem);
    }

    int addMappingItem(String newItem) {
        // Same sorted insert as addClassChoice, but it returns the index where the item landed so
        // the caller can select it.
        for (int i = 0, c = mappingList.getItemCount(); i < c; i++) {
            if (newItem.compareTo(mappingList.getItem(i)) < 0) {
                mappingList.addItem(newItem, i);
                return i;
            }
        }

        mappingList.add(newItem);
        return mappingList.getItemCount() - 1;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == closeButton) {
            // memberMap is cleared and refilled from every list line, so lines removed in the
            // dialog drop out of the map.
            memberMap.clear();
            String[] items = mappingList.getItems();

            for (int i = 0; i < items.length; i++) {
                String key = items[i].substring(0, items[i].indexOf(decode("")));
                
                if (key.startsWith(decode(""))) {
                    key = key.substring(decode("").length());
                }
                
                // The name is read from three characters past the start of the separator, and its
                // final character is dropped; this depends on every line having the shape built by
                // the add paths.
                String name = items[i].substring(items[i].indexOf(decode("")) + 3);
                name = name.substring(0, name.length() - 1);
                memberMap.put(key, name);
            }

            dispose();
        } else if (e.getSource() == cancelButton) {
            dispose();
        } else if (e.getSource() == addClassButton) {
            String s = classChoice.getSelectedItem();

            try {
                // The Class string form carries a "class " or "interface " prefix, which gives
                // class keys their space. If the name cannot be resolved, the exception is
                // swallowed and nothing is added.
                s = GenNetClassLoader.getClassForName(s) + "";

                String[] items = mappingList.getItems();
                s += decode("");
                // Only the first line that begins with the same key is removed, so adding again
                // replaces the old mapping and does not create a duplicate.
                for (int i = 0; i < items.length; i++) {
                    if (items[i].startsWith(s)) {
                        mappingList.remove(i);
                        break;
                    }
                }

                int i = addMappingItem(s + comNameField.getText().trim() + "");
                mappingList.select(i);
                removeButton.setEnabled(true);
            } catch (ClassNotFoundException ex) {}
        } else if (e.getSource() == addMemberButton) {
            String s = classChoice.getSelectedItem();

            String className;

            // With no class chosen, the key is the marker followed by the typed member name
            // exactly as entered.
            if (s.equals("")) {
                className = decode("") + memberField.getText();
            } else {
                // The selected choice index indexes straight into memberObjects, and the Method or
                // Field string form (its full signature) becomes the key.
                Object member = memberObjects.elementAt(memberChoice.getSelectedIndex());
                className = member + "";
            }

            className += decode("");

            String[] items = mappingList.getItems();
            for (int i = 0; i < items.length; i++) {
                if (items[i].startsWith(className)) {
                    mappingList.remove(i);
                    break;
                }
            }

            int i = addMappingItem(className + "" + comNameField.getText().trim() + "");
            mappingList.select(i);
            removeButton.setEnabled(true);
        } else if (e.getSource() == removeButton) {
            // After a removal, the item that moved into the same index is selected; if the last
            // item was removed, the new last one is selected. For example, removing index 2 of 3
            // clamps the index to 1. If the list is empty, the index becomes -1 and Remove is
            // disabled.
            int selectedIndex = mappingList.getSelectedIndex();
            mappingList.remove(selectedIndex);

            if (selectedIndex >= mappingList.getItemCount()) {
                selectedIndex = mappingList.getItemCount() - 1;
            }

            if (selectedIndex >= 0) {
                mappingList.select(selectedIndex);
            } else {
                removeButton.setEnabled(false);
            }
        }
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == classChoice) {
            // Changing the class discards the COM name and the member list, so a name cannot carry
            // over to another class's member.
            comNameField.setText("");
            memberChoice.removeAll();
            memberObjects = null;

            String s = classChoice.getSelectedItem();
            if (s.equals("")) {
                ((CardLayout) cardPanel.getLayout()).show(cardPanel, decode(""));
                addClassButton.setEnabled(false);
            } else {
                addClassButton.setEnabled(true);
                ((CardLayout) cardPanel.getLayout()).show(cardPanel, decode(""));

                try {
                    // The wrapper is found by resolving the selected name back to its Class and
                    // using that Class as the key into classMap; a failed resolution leaves the
                    // member choice empty.
                    ComWrapperGenerator wrapper = (ComWrapperGenerator) classMap.get(GenNetClassLoader.getClassForName(s));
                    Vector methods = wrapper.getMethods();

                    // Filled in the same order as memberChoice (methods, then fields), so the
                    // indices of the two stay aligned for addMemberButton.
                    memberObjects = new Vector();

                    for (Enumeration e2 = methods.elements(); e2.hasMoreElements(); ) {
                        Method method = (Method) e2.nextElement();

                        s = method + "";
                        s = s.substring(s.indexOf(""));
                        s = s.substring(0, s.indexOf("") + 1);

                        // The method's label is its name followed by a piece cut from the method's
                        // full string form.
                        memberChoice.add(method.getName() + s);
                        memberObjects.addElement(method);
                    }

                    for (Enumeration e2 = wrapper.getFields().elements(); e2.hasMoreElements(); ) {
                        Field field = (Field) e2.nextElement();

                        memberChoice.add(field.getName());
                        memberObjects.addElement(field);
                    }
                } catch (ClassNotFoundException ex) {}

                addClassButton.setEnabled(true);
            }
        } else if (e.getSource() == memberChoice) {
            comNameField.setText("");
        } else if (e.getSource() == mappingList) {
            // Any selection in the list makes Remove available.
            removeButton.setEnabled(true);
        }
    }

    // Unmasks a string literal by XOR with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        // Index i XORs with the value chosen by i % 5; for example index 3 uses 88, and index 5
        // starts over at 16.
        for (int i = 0; i < length; i++) {
            int index = i;
            char ch = chars[index];
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[index] = (char) (ch ^ key);
        }
        return new String(chars);
    }
}
