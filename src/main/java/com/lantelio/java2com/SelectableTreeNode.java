package com.lantelio.java2com;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with a check box: selected when its class gets a COM name,
 * dirty when some of its members are renamed.
 */
class SelectableTreeNode extends DefaultMutableTreeNode {

    boolean checkable;
    private boolean selected = true;
    private boolean dirty;

    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    boolean isDirty() {
        return dirty;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
