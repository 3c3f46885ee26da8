package com.norvolor.guiswing.panels;

import com.norvolor.guiswing.IdAction;

import java.util.HashMap;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree of screens keyed by path. Every node is stored under ROOT plus its path segments joined
 * with no separator, so "/a/b" becomes "ROOTab".
 */
public class NavigationTree {
    public static final String ROOT_PATH = "ROOT";
    private final JScrollPane scrollPane;
    private final HashMap<String, DefaultMutableTreeNode> pathToActionMap;
    private final DefaultMutableTreeNode rootNode;
    private final DefaultTreeModel treeModel;
    private final JTree jTree;
    /**
     * Starts as a no-op so selection events before setPathConsumer need no null check.
     */
    private Consumer<String> pathConsumer = path -> {
    };

    public NavigationTree() {
        this.pathToActionMap = new HashMap<>();
        this.rootNode = new DefaultMutableTreeNode(new IdAction("screens", NavigationTree::doNothing));
        this.treeModel = new DefaultTreeModel(rootNode);
        this.jTree = new JTree(treeModel);
        this.jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        this.scrollPane = new JScrollPane(this.jTree);
        // Registering ROOT lets addActionToTree find the root as the first segment instead of
        // creating a second root.
        this.pathToActionMap.put(ROOT_PATH, rootNode);

        jTree.addTreeSelectionListener(e -> {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) jTree.getLastSelectedPathComponent();
            if (node == null) {
                return;
            }
            Object userObject = node.getUserObject();
            if (userObject instanceof IdAction idAction) {
                // The consumer sees the path before the action runs. Intermediate nodes carry
                // their single segment name, not a full path.
                pathConsumer.accept(idAction.path());
                idAction.action().run();
            }
        });
    }

    public void setPathConsumer(Consumer<String> pathConsumer) {
        this.pathConsumer = pathConsumer;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public NavigationTree addAction(IdAction... actionList) {
        Objects.requireNonNull(actionList, "action list cannot be null");
        // Objects.requireNonNull on a stream only checks the stream, never its elements, so null
        // actions are not rejected here.
        Objects.requireNonNull(Stream.of(actionList).filter(Objects::isNull), "No Action can be null");
        // Both checks run before any insertion, so a bad list leaves the tree unchanged.
        // Duplicates are only checked against nodes under the same joined key that already hold an
        // added action, whose path starts with "/" (the root's and intermediate nodes' do not), not
        // within the same call.
        Stream.of(actionList)
                .map(IdAction::path)
                .filter(s -> ((IdAction) pathToActionMap.getOrDefault(ROOT_PATH + s.replace("/", ""), rootNode).getUserObject())
                        .path().startsWith("/"))
                .forEach(s -> {
                    throw new IllegalArgumentException("duplicate path found:" + s);
                });
        Stream.of(actionList)
                .map(IdAction::path)
                .filter(s -> !s.startsWith("/"))
                .forEach(s -> {
                    throw new IllegalArgumentException("path must start with / problem path:" + s);
                });
        Stream.of(actionList).forEach(this::addActionToTree);
        // Row 0 is the root; expanding it shows the top-level entries.
        jTree.expandRow(0);
        return this;
    }

    /**
     * selects the path in the tree, if the path doesn't match a known node
     * then an arbitrary known node is selected instead
     *
     * @param path the path to match, will be prepended with "ROOT", and any "/"
     *             will be removed
     */
    public void selectByPath(String path) {
        // Uses the same joined key as addActionToTree, e.g. "/a/b" looks up "ROOTab". Different
        // paths can join to the same key, such as "/ab" and "/a/b".
        DefaultMutableTreeNode node = pathToActionMap.get(ROOT_PATH + path.replace("/", ""));
        // The map is never empty because ROOT is always present, so the fallback is whichever
        // entry HashMap iteration yields first, possibly the root.
        node = (node == null && !pathToActionMap.isEmpty()) ? pathToActionMap.values().stream().findFirst().get() : node;
        if (node != null) {
            TreePath treePath = new TreePath(node.getPath());
            boolean alreadySelected = treePath.equals(jTree.getSelectionPath());
            jTree.setSelectionPath(treePath);
            jTree.scrollPathToVisible(treePath);
            if (alreadySelected && node.getUserObject() instanceof IdAction idAction) {
                // A selection change runs the action through the selection listener; an unchanged
                // selection fires no event, so the action runs here.
                idAction.action().run();
            }
        }
    }

    /**
     * gets the path used to build the current selected node
     *
     * @return null when nothing is selected
     */
    public String getSelectedPath() {
        TreePath selectionPath = jTree.getSelectionPath();
        if (selectionPath == null) {
            return null;
        }
        DefaultMutableTreeNode lastPathComponent = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        // Every node holds an IdAction, so the cast holds unless setUserObject is called
        // elsewhere.
        IdAction idAction = (IdAction) lastPathComponent.getUserObject();
        return idAction.path();
    }

    private void addActionToTree(IdAction idAction) {
        String path = ROOT_PATH + idAction.path();
        String incrementalPath = "";
        final DefaultMutableTreeNode[] previousNode = {rootNode};
        // Splitting "ROOT/a/b" gives "ROOT", "a", "b". A trailing "/" is dropped by split, and
        // "//" gives an empty segment that adds nothing to the key.
        for (String nextPath : path.split("/")) {
            incrementalPath += nextPath;
            // Creates a node only for a missing prefix and appends it as the last child of the
            // current parent.
            pathToActionMap.computeIfAbsent(incrementalPath, s -> {
                DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new IdAction(nextPath, NavigationTree::doNothing));
                treeModel.insertNodeInto(newNode, previousNode[0], previousNode[0].getChildCount());
                previousNode[0] = newNode;
                return newNode;
            });
            // Needed when the prefix already existed, since computeIfAbsent then leaves
            // previousNode untouched.
            previousNode[0] = pathToActionMap.get(incrementalPath);
        }
        // The last node takes the real action; an intermediate node created earlier is upgraded in
        // place.
        previousNode[0].setUserObject(idAction);
    }

    private static void doNothing() {
    }
}
