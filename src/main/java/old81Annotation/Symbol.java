/*
 * Carries one grammar symbol from scanner to parser: an integer id from the constants below, an
 * attached value, the first and last tokens it covers, and a parse state. Two symbols are equal
 * when their ids match and their value and tokens are the very same objects.
 */
package old81Annotation;

/**
 * This class defines the basic symbol object that is returned by the scanner to
 * the parser. Symbols are made up of a symbol id, a value, the first and last
 * tokens, and a parse state.
 */
public class Symbol {

    public int sym;

    public Object value;
    public Token first;
    public Token last;
    /**
     * Set to -1 by every constructor except Symbol(int, int).
     */
    public int parse_state;

    // symbol ids
    public static final int QWORD = 19;
    public static final int MULTILINE = 8;
    public static final int LINE_START = 10;
    public static final int WORD = 5;
    public static final int QTAG = 4;
    public static final int SNEWLINE = 12;
    public static final int QNEWLINE = 16;
    public static final int SLINE_START = 14;
    public static final int TERMINATOR = 11;
    public static final int QWHITESPACE = 17;
    public static final int SWORD = 15;
    public static final int QLINE_START = 18;
    public static final int STAG = 3;
    public static final int STRING = 7;
    public static final int EOF = 0;
    public static final int SWHITESPACE = 13;
    public static final int NEWLINE = 2;
    public static final int error = 1;
    public static final int ASSIGN = 6;
    public static final int WHITESPACE = 9;

    public Symbol(int id, Object val, Token first, Token last) {
        sym = id;
        value = val;
        this.first = first;
        this.last = last;
        parse_state = -1;
    }

    public Symbol(int id, Object val) {
        sym = id;
        value = val;
        parse_state = -1;
    }

    public Symbol(int id) {
        sym = id;
        parse_state = -1;
    }

    public Symbol(int id, int state) {
        sym = id;
        parse_state = state;
    }

    // public methods
    public String toString() {
        return "#" + sym;
    }

    /**
     * Compares value and tokens by reference rather than with equals, so two symbols holding equal
     * but distinct values are not equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Symbol)) {
            return false;
        }
        Symbol s = (Symbol) o;
        return sym == s.sym && value == s.value && first == s.first
                && last == s.last;
    }

    /**
     * Null fields count as 0 in the XOR; symbols that are equal share the same objects and so get
     * the same hash.
     */
    public int hashCode() {
        return sym ^ hash(value) ^ hash(first) ^ hash(last);
    }

    private int hash(Object value) {
        return value == null ? 0 : value.hashCode();
    }

}
