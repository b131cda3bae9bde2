package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The names editor's body: the tree of classes, with the global names first,
 * beside the mapping panel of the selected node. It edits a copy of the name
 * mappings, which getNameMappings hands back.
 */
class ClassPropertyPanel extends JPanel implements TreeSelectionListener {

    private final Hashtable mappings;
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private final DefaultTreeModel treeModel = new DefaultTreeModel(root);
    final JTree tree = new JTree(treeModel);
    final MappingPanel mappingPanel;

    ClassPropertyPanel(Hashtable mappings, JLabel messageLabel) {
        super(new BorderLayout());
        this.mappings = new Hashtable(mappings);
        mappingPanel = new MappingPanel(this.mappings, messageLabel);

        // names without a space are global member names; the others are classes and signatures
        Vector globalNames = new Vector();
        for (Enumeration keys = this.mappings.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            if (key.indexOf(' ') == -1) {
                globalNames.addElement(key);
            }
        }
        root.add(new ClassNode(ClassNode.KIND_GLOBAL, Messages.NAMES, globalNames));

        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new ClassTreeCellRenderer());
        tree.addTreeSelectionListener(this);
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), mappingPanel), BorderLayout.CENTER);
    }

    void addClass(ComWrapperGenerator classInfo) {
        ClassNode node = new ClassNode(classInfo);
        root.add(node);
        updateNode(node);
        treeModel.reload();
    }

    Hashtable getNameMappings() {
        return mappings;
    }

    public void valueChanged(TreeSelectionEvent e) {
        Object selected = tree.getLastSelectedPathComponent();
        if (selected instanceof ClassNode) {
            mappingPanel.setCurrentClassNode((ClassNode) selected);
        }
        for (Enumeration nodes = root.children(); nodes.hasMoreElements();) {
            updateNode((ClassNode) nodes.nextElement());
        }
        tree.repaint();
    }

    /** A class is selected unless it is left out, and dirty when some of its members have names of their own. */
    private void updateNode(ClassNode node) {
        if (!node.isClass()) {
            return;
        }
        node.setSelected(!"".equals(mappings.get(node.getFullClassname())));
        boolean renamed = false;
        for (int row = 0; row < node.getFieldCount() && !renamed; row++) {
            renamed = mappings.get(node.getFieldSignature(row)) != null;
        }
        node.setDirty(renamed);
    }
}
