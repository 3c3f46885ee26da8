/*
 * Shows a Long cell of epoch nanoseconds as a GMT timestamp in day-month-year order, to
 * milliseconds or microseconds. Precision and formatter are static, so setPrecision changes the
 * format for every instance.
 */
package com.norvolor.guiswing.components;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class TimeStampCellRenderer extends BaseRenderer {
    public static final long NANOS_PER_SECOND = 1000_000_000L;
    private static Precision precision = Precision.MILLISECONDS;
    private static DateTimeFormatter formatter;

    public TimeStampCellRenderer() {
        // Rebuilds the shared formatter from the current precision.
        updateFormatter();
    }

    public static void setPrecision(Precision newPrecision) {
        precision = newPrecision;
        updateFormatter();
    }

    private static void updateFormatter() {
        String pattern = switch (precision) {
            case MILLISECONDS -> "ddMMyy HH:mm:ss.SSS";
            case MICROSECONDS -> "ddMMyy HH:mm:ss.SSSSSS";
        };
        formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.of("GMT"));
    }

    @Override
    public void setValue(Object value) {
        if (value == null) {
            setText("");
        } else {
            // Any non-null value other than a Long throws ClassCastException here.
            long stamp = (Long) value;
            // The stamp splits into seconds and a nanosecond remainder: 1,500,000,000 gives 1 s
            // plus 500,000,000 ns, shown as ".500".
            Instant instant = Instant.ofEpochSecond(stamp / NANOS_PER_SECOND, stamp % NANOS_PER_SECOND);
            setText(formatter.format(instant));
        }
    }

    public static Precision getPrecision() {
        return precision;
    }

    public enum Precision {
        MILLISECONDS,
        MICROSECONDS
    }
}
