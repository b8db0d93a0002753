/*
 * Holds the per-entry state of a tree-shaped container (column values, image, selection, cursor,
 * focus column, visibility) and navigates the tree built from the parent, child and sibling links
 * inherited from Item. The walks with withChild set go in pre-order: getNextWithChild moves
 * forward and getPreviousWithChild with getYoungestChild moves backward. The visible-item methods
 * filter those walks, skipping items that are hidden themselves or that have some ancestor with
 * hideChildren set. Every link is cast to ContainerItem, so the whole tree must be made of
 * ContainerItem objects.
 */
package com.ibm.extend.awt;

import com.ibm.extend.util.Item;

import java.awt.Image;

/**
 * ContainerItem is an item class that maintains the state of one container entry:
 * its columns, image, selection, cursor, focus column and visibility.
 * <p>
 * <B>This classs is not multithreaded.</B>
 * which means you may have to synchronize on its surrounding class method call.
 * If you use this class in multithreaded environment, you will be on your own.
 */
public class ContainerItem extends Item {
    private static String Copyright =  "\r\n\r\nLicensed Materials - Property of Acme.\r\n(C) Copyright Acme 1997.\r\n" +
                  "All Rights Reserved US Government Users Restricted Rights -\r\nUse, duplication or disclosure\r\n" +
                  "restricted by GSA ADP Schedule Contract\r\n" +
                  "with Acme.\r\n\r\n";

    /**
     * Stays null until the first setColumn call, so getColumnCount reports 0 and getColumn throws
     * for any index until then.
     */
    protected Object[] columns;
    private boolean selected;
    /**
     * Not set by the constructor, so it keeps Java's default of false and a new item counts as
     * visible.
     */
    private boolean hidden;
    private boolean cursored;
    private Image picture;
    private int focusColumn;
/**
 * The focusColumn field has this value when no column has focus.
 */
    public static final int No_Column_Has_Focus = -1;

    public ContainerItem() {
        this(null, null);
    }

    public ContainerItem(Image picture, Object label) {
        super(label);
        this.picture = picture;
        columns = null;
        selected = false;
        cursored = false;
        focusColumn = No_Column_Has_Focus;
    }

    public int getColumnCount() {
        return (columns == null ) ? 0 : columns.length;
    }
    /**
     * Grows the array to exactly index + 1 slots when index is past the end and copies the old
     * values over. For example, with 2 columns, setColumn(4, x) gives 5 slots, and slots 2 and 3
     * are left null.
     */
    public void setColumn(int index, Object column) {
        Object[] newColumns = null;
        if (columns == null)
            newColumns = new Object[index + 1];
        else if (index >= columns.length)
            newColumns = new Object[index + 1];

        if (newColumns != null) {
            if (columns != null)
                System.arraycopy(columns, 0, newColumns, 0, columns.length);
            columns = newColumns;
        }

        columns[index] = column;
    }
    public Object getColumn(int index) {
        if (columns == null)
            throw new IllegalArgumentException("No such column: " + index);
        else if (index < 0 || index >= columns.length)
            throw new IllegalArgumentException("No such column: " + index);
        else
            return columns[index];
    }
    /**
     * Returns the field itself, not a copy, so writes into the returned array change this item's
     * columns; it is null when no column has been set.
     */
    public Object[] getColumns()  {
        return columns;
    }
    public void setSelected(boolean flag) {
        selected = flag;
    }
    public boolean isSelected() {
        return selected;
    }
    public void setCursored(boolean flag) {
        cursored = flag;
    }
    public boolean isCursored() {
        return cursored;
    }
    public void setImage(Image image) {
        picture = image;
    }
    public Image getImage() {
        return picture;
    }
    /**
     * The null check must come first because the next condition reads columns.length.
     * No_Column_Has_Focus still passes on a null array, since column >= 0 is false and the &&
     * stops before columns is read.
     */
    public void setFocusColumn(int column) {
        if (columns == null && column != No_Column_Has_Focus)
           throw new IllegalArgumentException("No such column: " + column);
        if (column >= 0 && column < columns.length ||
            column == No_Column_Has_Focus)
           focusColumn = column;
        else
           throw new IllegalArgumentException("No such column: " + column);
    }
    public int getFocusColumn() {
        return focusColumn;
    }

    /**
     * Shows or hides this item; hiding it also hides its children.
     * @param flag true to show the item, false to hide it
     */
    public void setVisible(boolean flag) {
        // Only hiding is passed on to the children; showing the item again leaves the children's
        // visibility as it is.
        hidden = !flag;
        if (hidden)
            setChildrenVisible(false);
    }
    public boolean isVisible() {
        return !hidden;
    }
    /**
     * Follows parent links up to the root of the tree and returns this item itself when it has no
     * parent.
     */
    public ContainerItem getAncestor() {
        ContainerItem ancestor = (ContainerItem)parent;
        if (ancestor != null)
            while (ancestor.parent != null)
                ancestor = (ContainerItem)ancestor.parent;
        else
            ancestor = this;
        return ancestor;
    }
    /**
     * Climbs every ancestor up to the root and stops at the first one whose hideChildren flag is
     * set; an item with no parent is never hidden this way.
     */
    private boolean isParentHidingChildren() {
        boolean hiding = false;
        ContainerItem item = (ContainerItem)parent;
        if (item != null) {
            hiding = item.hideChildren;
            while(!hiding && item.parent != null) {
                item = (ContainerItem)item.parent;
                hiding = item.hideChildren;
            }
        }
        return hiding;
    }
    /**
     * Starts from the root's getFirst result. The flat walk checks only the hidden flag along that
     * sibling chain, while the withChild walk also descends into children in pre-order.
     */
    public ContainerItem getFirstVisible(boolean withChild) {
        ContainerItem item = (ContainerItem)getAncestor().getFirst();
        if (!withChild)
            while(item != null && item.hidden)
                item = (ContainerItem)item.nextSibling;
        else
            while(item != null && (item.hidden || item.isParentHidingChildren()))
                item = item.getNextWithChild();
        return item;
    }

    /**
     * Pre-order successor: the first child if there is one, else the next sibling, else the next
     * sibling of the nearest ancestor that has one. It returns null after the last item in the
     * tree.
     */
    private ContainerItem getNextWithChild() {
        ContainerItem item = null;
        if (aChild != null)
            item = (ContainerItem)aChild;
        else if (nextSibling != null)
            item = (ContainerItem)nextSibling;
        else {
            // Search at ancestors
            item = (ContainerItem)parent;
            while(item != null && item.nextSibling == null)
                item = (ContainerItem)item.parent;
            if (item != null)
                item = (ContainerItem)item.nextSibling;
        }
		return item;
    }
    /**
     * Reverse pre-order predecessor: the deepest last descendant of the previous sibling, or the
     * parent when this is a first child.
     */
    private ContainerItem getPreviousWithChild() {
        ContainerItem item = null;
        if (previousSibling != null) {
            ContainerItem i = (ContainerItem)previousSibling;
            item = i.getYoungestChild();
        } else if (parent != null)
            item = (ContainerItem)parent;
        return item;
    }
    /**
     * Repeatedly follows the last child of each level. For example, for A with last child B, where
     * B's last child is C and C has no children, it returns C; it returns this when there are no
     * children.
     */
    private ContainerItem getYoungestChild() {
        ContainerItem i = (ContainerItem)aChild;
        ContainerItem item;
        if (i != null) {
            item = (ContainerItem)i.getLast();
            while(item.aChild != null)
                item = (ContainerItem)((ContainerItem)item.aChild).getLast();
        } else
            item = this;
        return item;
    }
    public ContainerItem getNextVisible(boolean withChild) {
        ContainerItem item = null;
        if (!withChild) {
            item = (ContainerItem)nextSibling;
            while(item != null && item.hidden)
                item = (ContainerItem)item.nextSibling;
        } else {
            item = getNextWithChild();
            while(item != null && (item.hidden || item.isParentHidingChildren())) {
                item = item.getNextWithChild();
            }
        }
        return item;
    }
    public ContainerItem getPreviousVisible(boolean withChild) {
        ContainerItem item = null;
        if (!withChild) {
            item = (ContainerItem)previousSibling;
            while(item != null && item.hidden)
                item = (ContainerItem)item.previousSibling;
        } else {
            item = getPreviousWithChild();
            while(item != null && (item.hidden || item.isParentHidingChildren()))
                item = item.getPreviousWithChild();
        }
        return item;
    }
    public ContainerItem getLastVisible(boolean withChild) {
        ContainerItem item = (ContainerItem)getAncestor().getLast();
        if (!withChild)
            while(item != null && item.hidden)
                item = (ContainerItem)item.previousSibling;
        else {
            // Moves from the last top-level item down to its deepest last descendant, because in
            // pre-order that node, not the top-level item, comes last.
            item = item.getYoungestChild();
            while(item != null && (item.hidden || item.isParentHidingChildren())) {
                item = item.getPreviousWithChild();
            }
        }
        return item;
    }
    /**
     * Counts the visible items before this one, which gives a zero-based index. For example, with
     * siblings A (hidden), B and then this item, the flat count is 1. The withChild walk runs
     * backward all the way to the start of the tree, so its cost grows with the number of items
     * that come before this one.
     */
    public int getVisibleItemPosition(boolean withChild) {
        int position = 0;
        ContainerItem item;
        if (!withChild) {
            item = (ContainerItem)previousSibling;
            while(item != null) {
                if (!item.hidden)
                    position++;
                item = (ContainerItem)item.previousSibling;
            }
        } else {
            item = getPreviousWithChild();
            while(item != null) {
                if (!item.hidden && !item.isParentHidingChildren())
                    position++;
                item = item.getPreviousWithChild();
            }
        }
        return position;
    }
    /**
     * Counts across the whole tree rather than just under this item. The walk starts at the first
     * visible item, and the loop checks each item again because later siblings or descendants may
     * be hidden.
     */
    public int getVisibleItemCount(boolean withChild) {
        int count = 0;
        ContainerItem item;
        if (!withChild) {
            item = getFirstVisible(false);
            while(item != null) {
                if (!item.hidden)
                    count++;
                item = (ContainerItem)item.nextSibling;
            }
        } else {
            item = getFirstVisible(true);
            while(item != null) {
                if (!item.hidden && !item.isParentHidingChildren())
                    count++;
                item = item.getNextWithChild();
            }
        }
        return count;
    }
}
