/*
 * Renders cell values through a DecimalFormat pattern. A null value becomes blank, a String is
 * parsed and a Number is converted to double. A NaN result shows the configurable nanString, and
 * any other type is shown prefixed with "!! ".
 */
package com.norvolor.guiswing.components;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DoubleCellRenderer extends NumberRenderer {

    private final NumberFormat formatter;
    private String nanString = "NaN";
    public DoubleCellRenderer(String format) {
        formatter = new DecimalFormat(format);
    }
    public void setValue(Object value) {
        if (value == null) {
            setText("");
        } else {
            double doubleValue;
            if (value instanceof String) {
                // A non-numeric string throws NumberFormatException here instead of being shown
                // with the "!! " prefix.
                doubleValue = Double.parseDouble( (String)value);
            } else if (value instanceof Number) {
                doubleValue = ((Number) value).doubleValue();
                
            } else {
                setText("!! "+value);
                return;
            }
            if (Double.isNaN(doubleValue)) {
                setText(nanString);
            } else {
                setText(formatter.format(doubleValue));
            }
        }
    }

    /**
     * Returns this, so the call can be chained onto the constructor.
     */
    public DoubleCellRenderer setNanString(String nanString ) {
        this.nanString = nanString;
        return this;
    }
}
