/*
 * Table cell renderer that shows each value as its plain toString text, and an empty cell for
 * null, replacing NumberRenderer's setValue.
 */
package com.norvolor.guiswing.components;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class IntCellRenderer extends NumberRenderer
{
    NumberFormat formatter;
    public IntCellRenderer() {
        super();
    }

    @SuppressWarnings("unused")
    public IntCellRenderer(String format) {
        formatter = new DecimalFormat( format );
    }

    @Override
    public void setValue(Object value) {
        setText( value == null ? "" : value.toString() );
    }
}
