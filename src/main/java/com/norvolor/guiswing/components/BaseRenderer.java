package com.norvolor.guiswing.components;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Common base of the cell renderers in this package; subclasses turn the cell value into text by
 * overriding setValue.
 */
public class BaseRenderer extends DefaultTableCellRenderer {
}
