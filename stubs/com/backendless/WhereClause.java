// Part of the Backendless stand-in (see Backendless.java): the where-clauses of the service's query
// language that the app builds, e.g. "timestamp > '1500000000000' AND email = 'a@b.c' AND heartrate < 61.0".
// Comparisons (=, !=, <>, <, >, <=, >=) of a column with a quoted string (quotes doubled inside), a
// number, true/false or null, joined by AND / OR with parentheses. A date column compares with epoch
// milliseconds, given as a number or a quoted number. Strings compare without regard to case, as the
// service's database does. A row without the column, or a null, matches no comparison.
package com.backendless;

import com.backendless.exceptions.BackendlessException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.function.Predicate;

final class WhereClause {
    private static final String[] OPERATORS = {"<=", ">=", "!=", "<>", "=", "<", ">"};

    private final String text;
    private int pos;

    private WhereClause(String text) {
        this.text = text;
    }

    /**
     * Clauses with LIKE, IN or IS NULL, which the service's query language has, fail here with
     * fault 1017, because the operator after the column is not one of the comparisons listed.
     */
    static Predicate<Map<String, Object>> parse(String where) {
        if (where == null || where.trim().isEmpty()) {
            return row -> true;
        }
        WhereClause parser = new WhereClause(where);
        Predicate<Map<String, Object>> condition = parser.or();
        parser.skipSpaces();
        if (parser.pos < where.length()) {
            throw parser.invalid();
        }
        return condition;
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> condition = and();
        while (keyword("OR")) {
            condition = condition.or(and());
        }
        return condition;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> condition = comparison();
        while (keyword("AND")) {
            condition = condition.and(comparison());
        }
        return condition;
    }

    private Predicate<Map<String, Object>> comparison() {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            Predicate<Map<String, Object>> condition = or();
            skipSpaces();
            if (pos >= text.length() || text.charAt(pos) != ')') {
                throw invalid();
            }
            pos++;
            return condition;
        }
        final String column = identifier();
        final String operator = operator();
        final Object literal = literal();
        return row -> matches(row.get(column), operator, literal);
    }

    private String identifier() {
        skipSpaces();
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
            pos++;
        }
        if (start == pos) {
            throw invalid();
        }
        return text.substring(start, pos);
    }

    private String operator() {
        skipSpaces();
        for (String operator : OPERATORS) {
            if (text.startsWith(operator, pos)) {
                pos += operator.length();
                return operator;
            }
        }
        throw invalid();
    }

    private Object literal() {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == '\'') {
            StringBuilder value = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= text.length()) {
                    throw invalid();
                }
                char c = text.charAt(pos++);
                if (c == '\'') {
                    if (pos < text.length() && text.charAt(pos) == '\'') {
                        pos++;
                    } else {
                        return value.toString();
                    }
                }
                value.append(c);
            }
        }
        if (keyword("true")) {
            return Boolean.TRUE;
        }
        if (keyword("false")) {
            return Boolean.FALSE;
        }
        if (keyword("null")) {
            return null;
        }
        int start = pos;
        while (pos < text.length() && "+-.0123456789eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        try {
            return new BigDecimal(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw invalid();
        }
    }

    private boolean keyword(String word) {
        skipSpaces();
        int end = pos + word.length();
        if (text.regionMatches(true, pos, word, 0, word.length())
                && (end == text.length() || !(Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))) {
            pos = end;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private BackendlessException invalid() {
        return new BackendlessException("1017", "Invalid where clause at " + pos + ": " + text);
    }

    private static boolean matches(Object value, String operator, Object literal) {
        if (value == null || literal == null) {
            return false;
        }
        int order;
        if (value instanceof Date) {
            order = BigDecimal.valueOf(((Date) value).getTime()).compareTo(number(literal));
        } else if (value instanceof Number) {
            BigDecimal number = decimal((Number) value);
            if (number == null) {
                return false;
            }
            order = number.compareTo(number(literal));
        } else if (value instanceof Boolean) {
            order = Boolean.compare((Boolean) value, Boolean.parseBoolean(literal.toString()));
        } else {
            String string = literal instanceof BigDecimal ? ((BigDecimal) literal).toPlainString() : literal.toString();
            order = value.toString().compareToIgnoreCase(string);
        }
        switch (operator) {
            case "=":
                return order == 0;
            case "!=":
            case "<>":
                return order != 0;
            case "<":
                return order < 0;
            case ">":
                return order > 0;
            case "<=":
                return order <= 0;
            default:
                return order >= 0;
        }
    }

    private static BigDecimal number(Object literal) {
        if (literal instanceof BigDecimal) {
            return (BigDecimal) literal;
        }
        try {
            return new BigDecimal(literal.toString().trim());
        } catch (NumberFormatException e) {
            throw new BackendlessException("1017", "Cannot compare a number or date column with '" + literal + "'");
        }
    }

    private static BigDecimal decimal(Number value) {
        if (value instanceof Double || value instanceof Float) {
            double d = value.doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
        }
        return new BigDecimal(value.toString());
    }
}
