/*
 * Turns a cell value counted in days since the epoch into date text, using either ISO
 * year-month-day or a caller-supplied pattern.
 */
package com.norvolor.guiswing.components;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class EpochDateCellRenderer extends BaseRenderer {

    DateTimeFormatter formatter;

    public EpochDateCellRenderer() {
        // The zone has no effect on this output, because ISO_LOCAL_DATE prints only year, month
        // and day.
        formatter = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneId.of("GMT"));
    }

    public EpochDateCellRenderer(String pattern) {
          formatter = DateTimeFormatter.ofPattern(pattern)
                .withZone(ZoneId.systemDefault());
    }

    @Override
    public void setValue(Object value) {
        if (value == null) {
            setText("");
        } else {
            // The value's text is parsed, so a Long, an Integer or a numeric String all work,
            // while other text throws NumberFormatException.
            long epochDay = Long.parseLong(value.toString());
            setText(formatter.format(LocalDate.ofEpochDay(epochDay)));
        }
    }
}
