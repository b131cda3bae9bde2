package com.lantelio.java2com;

import javax.swing.JCheckBox;

/**
 * The check box of a class in the class tree. Dirty, it shows a border:
 * some of the class's members have names of their own.
 */
class DirtyCheckBox extends JCheckBox {

    void setDirty(boolean dirty) {
        setBorderPainted(dirty);
    }
}
