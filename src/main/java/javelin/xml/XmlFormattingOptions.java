/*
 * Defines the XML formatting settings: on top of the inherited defaults it registers a quote
 * style, three spacing counts and line wrapping. It returns the same XML sample and the "xml"
 * extension for every hierarchical name.
 */
package javelin.xml;

import com.bea.compiler.DiagnosticResourceCache;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.options.DefaultOptions;
import com.bea.compiler.options.IOption;
import com.bea.compiler.options.IntegerOption;
import com.bea.compiler.options.StringEnumOption;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * XML language formatting option values.
 */
public class XmlFormattingOptions extends DefaultOptions implements IXmlFormattingOptions {

    protected HashMap   _map;

    protected IOption[] _options;

    protected static final String XML_SAMPLE_TEXT =
        "<root>\n    <child />    <child attr=\"value\">\n        Text Node\n    </child>\n</root>";

    protected int     _indent;

    protected ITextBuffer _textBuffer;

    public XmlFormattingOptions(DiagnosticResourceCache resources) {
        super(resources);
    }

    protected XmlFormattingOptions(XmlFormattingOptions orig) {
        super(orig);

    }

    /**
     * Inherited options come first. Each integer option gets 0 and 10 as bounds and a starting
     * value, which is 1 for spaces before-sgt and 0 for the other two.
     */
    protected void createDefaultOptions(ArrayList<IOption> list) {

        super.createDefaultOptions(list);

        list.add(new StringEnumOption("xml.inside.quotes", "xml.inside.double",
            QUOTE_FORMATS));

        list.add(new IntegerOption("xml.inside.spaces.after-attr-name", 0, 0, 10)); //$NON-NLS-1$

        list.add(new IntegerOption("xml.inside.spaces.before-sgt", 1, 0, 10)); //$NON-NLS-1$

        list.add(new IntegerOption("xml.inside.spaces.after-equals", 0, 0, 10)); //$NON-NLS-1$

        list.add(new StringEnumOption("xml.inside.line-wrapping", "xml.inside.line-wrapping.always",
            WRAP_OPTIONS));
    }

    public String getSampleLanguageExtension(String hierarchicalName) {
        return "xml";
    }

    public String getSampleText(String hierarchicalName) {
        return XML_SAMPLE_TEXT;
    }

    /**
     * Creates a copy of these options.
     * 
     * @return the cloned IOptions object
     */
    public XmlFormattingOptions cloneOptions() {
        // Copies through the protected copy constructor, so the clone starts from this object's
        // option state as the superclass copies it.
        return new XmlFormattingOptions(this);
    }

    public String[] getRootKeys() {
        return ROOTS;
    }
}
