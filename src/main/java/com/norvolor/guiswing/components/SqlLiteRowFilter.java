/*
 * Filters Swing table rows in one of two modes chosen once by the constructor. A query without the
 * "where " prefix becomes a case-insensitive regex tried against every cell. A query with the
 * prefix is cut into terms that buildQueryTerm parses. Each term becomes a FieldPredicate whose
 * type (date, number or text) follows from the test value. include looks up each predicate's
 * column by name and passes a row only when all of them match. Any parse failure leaves the
 * predicate list empty, which hides every row.
 */
package com.norvolor.guiswing.components;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.math.NumberUtils;

public class SqlLiteRowFilter<M, I> extends RowFilter<M, I> {

    /**
     * All three formatters use GMT; the date-only one decides whether a value is a DATE, and the
     * other two turn date-times and timestamps into epoch nanoseconds.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of("GMT"));
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("GMT"));
    private final DateTimeFormatter timestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.of("GMT"));
    /**
     * Filled only by the constructor; in where-mode an empty list rejects every row.
     */
    private final List<FieldPredicate> fieldPredicateList = new ArrayList<>();
    /**
     * Set only when the query lacks the "where " prefix, and include then uses it alone.
     */
    private RowFilter<M, I> regexFilter;

    public SqlLiteRowFilter(String queryString) {
        // The prefix test is case-sensitive, so "WHERE x == 1" is taken as a regex over all cells.
        if (queryString.trim().startsWith("where ")) {
            // Terms are split on the word "and" between spaces, so a field name or value such as
            // "command" stays whole; an unparsable term clears the list and hides every row.
            String[] predicates = queryString.trim().replace("where ", "").split(" and ");
            for (String predicateString : predicates) {
                QueryTerm queryTerm = buildQueryTerm(predicateString);
                if (queryTerm == null) {
                    fieldPredicateList.clear();
                    return;
                }
                String fieldName = queryTerm.fieldName();
                String operator = queryTerm.operator();
                String testValue = queryTerm.testValue();

                try {
                    // The REGEX operator is matched ignoring case, and an invalid pattern throws
                    // into the catch below.
                    if (operator.equalsIgnoreCase("REGEX")) {
                        fieldPredicateList.add(predicate(fieldName, Pattern.compile("(?i)" + testValue)));
                    } else {
                        // A yyyy-MM-dd value gives DATE with test set to its epoch day, and "42"
                        // gives NUMERIC with test 42.0. A value like "abc" gives TEXT with test
                        // NaN, so no conversion is tried that would throw.
                        FieldType fieldType = fieldType(testValue);
                        double test = fieldType == FieldType.TEXT ? Double.NaN : convertNumberTest(testValue);
                        // An operator outside these six adds no predicate, so that term has no
                        // effect.
                        switch (operator) {
                            // With test at NaN every comparison is false, so a text value under an
                            // ordering operator matches no row.
                            case "<" -> fieldPredicateList.add(switch (fieldType) {
                                case DATE -> datePredicate(fieldName, f -> f.doubleValue() < test);
                                case NUMERIC, TEXT -> predicate(fieldName, f -> f.doubleValue() < test);
                            });
                            case "<=" -> fieldPredicateList.add(switch (fieldType) {
                                case DATE -> datePredicate(fieldName, f -> f.doubleValue() <= test);
                                case NUMERIC, TEXT -> predicate(fieldName, f -> f.doubleValue() <= test);
                            });
                            case ">" -> fieldPredicateList.add(switch (fieldType) {
                                case DATE -> datePredicate(fieldName, f -> f.doubleValue() > test);
                                case NUMERIC, TEXT -> predicate(fieldName, f -> f.doubleValue() > test);
                            });
                            case ">=" -> fieldPredicateList.add(switch (fieldType) {
                                case DATE -> datePredicate(fieldName, f -> f.doubleValue() >= test);
                                case NUMERIC, TEXT -> predicate(fieldName, f -> f.doubleValue() >= test);
                            });
                            case "==" -> fieldPredicateList.add(switch (fieldType) {
                                case DATE -> datePredicate(fieldName, f -> f.doubleValue() == test);
                                case NUMERIC -> predicate(fieldName, f -> f.doubleValue() == test);
                                // Text equality uses the cell's toString and is case-sensitive.
                                case TEXT -> textPredicate(fieldName, f -> f.equals(testValue));
                            });
                            case "!=" -> fieldPredicateList.add(switch (fieldType) {
                                case DATE -> datePredicate(fieldName, f -> f.doubleValue() != test);
                                case NUMERIC -> predicate(fieldName, f -> f.doubleValue() != test);
                                case TEXT -> textPredicate(fieldName, f -> !f.equals(testValue));
                            });
                        }
                    }
                } catch (Exception e) {
                    // Dropping the terms already built makes a partly bad query hide all rows
                    // rather than apply some terms.
                    fieldPredicateList.clear();
                    return;
                }
            }
        } else {
            // An invalid pattern here throws out of the constructor, since this path has no catch.
            regexFilter = RowFilter.regexFilter("(?i)" + queryString);
        }
    }

    public static FieldPredicate predicate(String fieldName, Predicate<Number> predicate) {
        return new NumberFieldPredicate(fieldName, predicate);
    }

    public static FieldPredicate datePredicate(String fieldName, Predicate<Number> predicate) {
        return new DateFieldPredicate(fieldName, predicate);
    }

    /**
     * Overloaded with the numeric factory; passing a Pattern selects the regex test.
     */
    public static FieldPredicate predicate(String fieldName, Pattern predicate) {
        return new RegexFieldPredicate(fieldName, predicate);
    }

    public static FieldPredicate textPredicate(String fieldName, Predicate<String> predicate) {
        return new TextFieldPredicate(fieldName, predicate);
    }

    /**
     * Splits on single spaces and returns null when the term cannot be resolved. For example,
     * "\"start time\" >= 5" has four tokens and takes the quoted-field branch. There the field is
     * "start time", and the rest trims to ">= 5", giving operator ">=" and value "5".
     */
    public static QueryTerm buildQueryTerm(String predicateString) {
        predicateString = predicateString.trim();
        String[] query = predicateString.split(" ");
        int querySize = query.length;
        String fieldName;
        String operator;
        String testValue;

        if (querySize == 3) {
            // Exactly three tokens, as in "size > 100", with any quotes removed from field and
            // value.
            return new QueryTerm(query[0].replace("\"", ""), query[1], query[2].replace("\"", ""));
        } else if (querySize > 3) {
            if (predicateString.startsWith("\"")) {
                int quoteIndex = predicateString.indexOf('"', 1);
                // A field name whose quote is never closed makes the term unparsable.
                if (quoteIndex < 0) return null;
                fieldName = predicateString.substring(1, quoteIndex);
                String[] nextTerms = predicateString.substring(quoteIndex + 1).trim().split(" ");
                operator = nextTerms[0];
                if (nextTerms.length == 2) {
                    testValue = nextTerms[1].replace("\"", "");
                } else if (nextTerms.length > 1 && nextTerms[1].indexOf('\"') == 0) {
                    // Takes the text after the value's opening quote up to the last character,
                    // assuming the closing quote ends the term.
                    testValue = predicateString.substring(predicateString.indexOf('\"', quoteIndex + 1) + 1, predicateString.length() - 1);
                } else return null;
            } else if (predicateString.indexOf('\"') > 0) {
                // An unquoted field with a quoted value: in name == "a b", the value is the text
                // after the first quote up to the last character, "a b".
                fieldName = query[0];
                operator = query[1];
                testValue = predicateString.substring(predicateString.indexOf('\"') + 1, predicateString.length() - 1);
            } else return null;
            return new QueryTerm(fieldName, operator, testValue);
        }

        // Fewer than three tokens, such as "size >", cannot form a term.
        return null;
    }

    /**
     * Scans columns in order for an exact, case-sensitive name match, and the first match wins. It
     * returns null when no column matches, and every predicate rejects null, so a term naming an
     * unknown column hides all rows.
     */
    public static Object getColumnValue(TableModel tableModel, String columnName, int rowIndex) {
        for (int columnIndex = 0; columnIndex < tableModel.getColumnCount(); ++columnIndex) {
            if (tableModel.getColumnName(columnIndex).equals(columnName)) {
                return tableModel.getValueAt(rowIndex, columnIndex);
            }
        }
        return null;
    }

    @Override
    public boolean include(Entry<? extends M, ? extends I> entry) {
        if (regexFilter != null) {
            return regexFilter.include(entry);
        }
        if (fieldPredicateList.isEmpty()) {
            return false;
        }
        M item = entry.getModel();
        // The identifier is cast to the row index, as TableRowSorter passes it.
        int index = (Integer) entry.getIdentifier();
        if (item instanceof TableModel) {
            TableModel tableModel = (TableModel) item;
            return fieldPredicateList.stream().allMatch(p -> p.test(getColumnValue(tableModel, p.fieldName(), index)));
        }
        return false;
    }

    interface FieldPredicate extends Predicate<Object> {
        String fieldName();
    }

    /**
     * Parses strictly as yyyy-MM-dd, so a date-time with trailing time text is not a date.
     */
    private boolean isDate(String testString) {
        try {
            dateFormatter.parse(testString);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Date is checked first, then a plain number. Last, convertNumberTest accepts date-times and
     * timestamps as NUMERIC, so their test is epoch nanoseconds compared with the raw cell value.
     */
    private FieldType fieldType(String testString) {
        FieldType fieldType;
        if (isDate(testString)) {
            fieldType = FieldType.DATE;
        } else if (NumberUtils.isParsable(testString)) {
            fieldType = FieldType.NUMERIC;
        } else {
            try {
                convertNumberTest(testString);
                fieldType = FieldType.NUMERIC;
            } catch (Exception e) {
                fieldType = FieldType.TEXT;
            }
        }

        return fieldType;
    }

    // Tries a plain date (as epoch day), then date-time and timestamp (as epoch nanos), then a plain number.
    private double convertNumberTest(String testString) {
        try {
            // Appending midnight lets a plain date parse, while a value that already has a time
            // fails and falls through. The result is in days, not nanoseconds.
            return dateTimeFormatter.parse(testString + " 00:00:00", LocalDate::from).toEpochDay();
        } catch (Exception e) {
        }
        try {
            // Milliseconds times 1,000,000 gives nanoseconds, so one second past the epoch yields
            // 1,000,000,000.
            return dateTimeFormatter.parse(testString, Instant::from).toEpochMilli() * 1000000L;
        } catch (Exception e) {
        }
        try {
            return timestampFormatter.parse(testString, Instant::from).toEpochMilli() * 1000000L;
        } catch (Exception e) {
        }
        // Throws NumberFormatException for text, which fieldType catches to choose TEXT.
        return Double.parseDouble(testString);
    }

    private enum FieldType {
        DATE,
        NUMERIC,
        TEXT
    }

    public record NumberFieldPredicate(String fieldName, Predicate<Number> predicate) implements FieldPredicate {
        public boolean test(Object o) {
            // The cell must be a Number whose string form parses, and it is compared through
            // doubleValue.
            return o != null && NumberUtils.isParsable(o.toString()) && o instanceof Number && predicate.test((Number) o);
        }
    }

    public record DateFieldPredicate(String fieldName, Predicate<Number> predicate) implements FieldPredicate {
        public boolean test(Object o) {
            // The cell is taken as epoch nanoseconds; dividing by 1,000,000 gives millis, whose
            // day is taken in GMT like the query dates and the shown stamps.
            return o != null && NumberUtils.isParsable(o.toString()) && o instanceof Number && predicate.test(LocalDate.ofInstant(Instant.ofEpochMilli(((Number) o).longValue() / 1000000), ZoneId.of("GMT")).toEpochDay());
        }
    }

    public record TextFieldPredicate(String fieldName, Predicate<String> predicate) implements FieldPredicate {
        public boolean test(Object o) {
            return o != null && predicate.test(o.toString());
        }
    }

    public record RegexFieldPredicate(String fieldName, Pattern predicate) implements FieldPredicate {
        public boolean test(Object o) {
            // asPredicate uses find, so the pattern may match anywhere in the cell's text.
            return o != null && predicate.asPredicate().test(o.toString());
        }
    }

    /**
     * Holds one parsed term with the quotes already removed from the field name and value.
     */
    public record QueryTerm(String fieldName, String operator, String testValue) {

    }
}
