/*
 * Defines string keys for XML formatting options, all sharing the "xml.inside" prefix; the two
 * array constants collect the choice keys for the quote style and the line-wrapping option.
 */
package javelin.xml;

public interface IXmlFormattingOptions
{
    public static final String QUOTES = "xml.inside.quotes";
    public static final String SINGLE_QUOTES = "xml.inside.single";
    public static final String DOUBLE_QUOTES = "xml.inside.double";
    /**
     * The array order puts the double-quote key first and the single-quote key second.
     */
    public static final String[] QUOTE_FORMATS = new String[]{ DOUBLE_QUOTES, SINGLE_QUOTES };

    public static final String SPACES_AFTER_ATTR_NAME = "xml.inside.spaces.after-attr-name";
    public static final String SPACES_BEFORE_SGT = "xml.inside.spaces.before-sgt";
    public static final String SPACES_AFTER_EQUALS = "xml.inside.spaces.after-equals";

    public static final String LINE_WRAPPING = "xml.inside.line-wrapping";
    /**
     * Each wrap choice appends a suffix to LINE_WRAPPING, so WRAP_ALWAYS is
     * "xml.inside.line-wrapping.always".
     */
    public static final String WRAP_ALWAYS = LINE_WRAPPING + ".always";
    public static final String WRAP_IF_NECESSARY = LINE_WRAPPING + ".if-necessary";
    public static final String WRAP_IF_VALUE_WRAPS = LINE_WRAPPING + ".if-value-wraps";
    public static final String[] WRAP_OPTIONS = new String[]{ WRAP_ALWAYS, WRAP_IF_NECESSARY, WRAP_IF_VALUE_WRAPS };

    /** XML formatting option group root codes */
    public static final String ROOTS[] = new String[] { "xml" }; // NON-NLS-1
}
