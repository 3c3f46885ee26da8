package com.norvolor.guiswing.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A FlowLayout whose preferred size is that of the wrapped rows, so a container placed in a scroll
 * pane or a resizable parent grows in height instead of asking for one long row.
 */
public class WrapLayout extends FlowLayout {

    /**
     * The preferred size last handed to the parent; when the width changes and the rows no longer
     * match it, the parent is asked to lay out again.
     */
    private Dimension lastPreferredSize;

    public WrapLayout(int align) {
        super(align);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        // A copy is returned, so a caller changing it cannot alter the recorded size.
        lastPreferredSize = wrappedSize(target);
        return new Dimension(lastPreferredSize);
    }

    @Override
    public void layoutContainer(Container target) {
        // A viewport lays its view out at the preferred size reported earlier, so after a resize
        // the wrapped height must be recomputed by the parents.
        // The new size is recorded here so that one change asks for one new layout only, even
        // when the parent never queries the preferred size.
        Dimension size = wrappedSize(target);
        // Nothing is scheduled before the first preferred size query, and an unchanged size
        // schedules nothing; that stops revalidate from looping.
        if (lastPreferredSize != null && !lastPreferredSize.equals(size)) {
            lastPreferredSize = size;
            // Deferred so the current layout pass finishes before the parents are laid out again.
            SwingUtilities.invokeLater(target::revalidate);
        }
        super.layoutContainer(target);
    }

    private Dimension wrappedSize(Container target) {
        // The tree lock is held while the components are measured, so none is added or removed
        // part way through.
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int hgap = getHgap();
            int vgap = getVgap();
            // For example a viewport 400 wide, no insets and hgap 5 wrap rows at 390.
            int maxWidth = availableWidth(target) - (insets.left + insets.right + hgap * 2);

            int width = 0;
            int height = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component component : target.getComponents()) {
                if (!component.isVisible()) {
                    continue;
                }
                Dimension d = component.getPreferredSize();
                // Same rule as FlowLayout.layoutContainer, so the rows counted here are the rows
                // that get placed.
                if (rowWidth > 0 && rowWidth + d.width > maxWidth) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + vgap;
                    rowWidth = 0;
                    rowHeight = 0;
                }
                if (rowWidth > 0) {
                    rowWidth += hgap;
                }
                rowWidth += d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;

            // Margins as in FlowLayout: hgap on both sides, vgap above and below. Two rows 20 high
            // with vgap 5 and no insets give 20 + 5 + 20 + 10 = 55.
            return new Dimension(width + insets.left + insets.right + hgap * 2,
                    height + insets.top + insets.bottom + vgap * 2);
        }
    }

    /**
     * Inside a scroll pane the rows wrap at the viewport width; elsewhere at the width of the
     * target, or of its first parent that has been sized. Before anything is sized, there is no
     * limit.
     */
    private static int availableWidth(Container target) {
        JViewport viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, target);
        if (viewport != null && viewport.getWidth() > 0) {
            return viewport.getWidth();
        }
        Container container = target;
        // A target not yet added to anything stops at itself.
        while (container.getWidth() == 0 && container.getParent() != null) {
            container = container.getParent();
        }
        // Integer.MAX_VALUE keeps every component on one row; subtracting insets and gaps from it
        // cannot overflow.
        return container.getWidth() == 0 ? Integer.MAX_VALUE : container.getWidth();
    }
}
