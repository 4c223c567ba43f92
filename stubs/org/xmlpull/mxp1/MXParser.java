/*
 * STAND-IN. This is not the xpp3 parser. It stands in for the patched, recovering
 * org.xmlpull.mxp1.MXParser that javelin.xml.ast.XmlParserAdapter was written against, which no
 * Maven Central package serves. It is written from the adapter's calls only: an XML lexer that
 * reports xmlpull events (namespace aware), and for every event the tokens that event covered
 * (getTkCount, getTkTypes, getTkLens, getTkDiags) typed with the javelin.xml.XmlLanguage.TK_*
 * codes. The tokens of all events cover the input without gaps, in order. In recover mode (the
 * feature the adapter sets) it never throws on malformed input: each problem becomes a TK_ERROR
 * token carrying a DiagnosticInfo, and event type 11 reports text that is no event of its own
 * (an end tag that closes nothing, text outside the root element, a stray '<', '&' or ']]>').
 * The xmlpull API types come from the xmlpull jar.
 */
package org.xmlpull.mxp1;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MXParser implements XmlPullParser
{
    /**
     * A problem found in the input: a message key with its arguments, and the bundle holding the
     * message. It belongs to the TK_ERROR token at the same index.
     */
    public static class DiagnosticInfo
    {
        DiagnosticInfo(String key, Object[] args)
        {
            _key = key;
            _args = args;
        }
        public String getKey()
        {
            return _key;
        }
        public Object[] getArgs()
        {
            return _args;
        }
        public ResourceBundle getBundle()
        {
            return MESSAGES;
        }
        private final String _key;
        private final Object[] _args;
    }

    /** The messages of the keys this parser reports, {0}.. being the arguments. */
    static final class Messages extends ListResourceBundle
    {
        protected Object[][] getContents()
        {
            return new Object[][] {
                { "xml.parser.unclosed-element", "The element <{0}> is not closed." },
                { "xml.parser.unterminated-start-tag", "The start tag <{0}> is not terminated by ''>'' or ''/>''." },
                { "xml.parser.unterminated-end-tag", "The end tag </{0}> is not terminated by ''>''." },
                { "xml.parser.unexpected-end-tag", "The end tag </{0}> does not close any open element." },
                { "xml.parser.missing-name", "A name is expected after ''{0}''." },
                { "xml.parser.multiple-roots", "A document may have only one root element; <{0}> is another." },
                { "xml.parser.text-outside-root", "Text is not allowed outside the root element." },
                { "xml.parser.bad-char-in-tag", "Unexpected text ''{0}'' in a tag." },
                { "xml.parser.attribute-without-value", "The attribute {0} has no value." },
                { "xml.parser.attribute-value-not-quoted", "The value of the attribute {0} must be in quotes." },
                { "xml.parser.attribute-value-not-terminated", "The value of the attribute {0} has no closing quote." },
                { "xml.parser.duplicate-attribute", "The attribute {0} is given twice." },
                { "xml.parser.unbound-prefix", "The namespace prefix {0} is not declared." },
                { "xml.parser.empty-prefix-binding", "The namespace prefix {0} cannot be bound to an empty namespace name." },
                { "xml.parser.bad-entity-ref", "''&'' must start an entity or character reference such as &amp; or &#38;." },
                { "xml.parser.unterminated-comment", "The comment is not terminated by ''-->''." },
                { "xml.parser.unterminated-cdata", "The CDATA section is not terminated by '']]>''." },
                { "xml.parser.unterminated-pi", "The processing instruction is not terminated by ''?>''." },
                { "xml.parser.unterminated-doctype", "The document type declaration is not terminated by ''>''." },
                { "xml.parser.misplaced-xml-declaration", "The XML declaration must be at the very start of the document." },
                { "xml.parser.bad-xml-declaration", "Malformed XML declaration: {0}." },
                { "xml.parser.misplaced-markup", "{0} is not allowed here." },
                { "xml.parser.bad-markup", "Unexpected markup ''{0}''." },
                { "xml.parser.double-hyphen-in-comment", "A comment may not hold ''--'' nor end with ''-''." },
                { "xml.parser.cdata-end-in-text", "'']]>'' is not allowed in text." },
            };
        }
    }

    private static final ResourceBundle MESSAGES = new Messages();

    private static final String FEATURE_RECOVER = "http://bea.com/xml/parser#recover";

    // Token types; the values are those of javelin.xml.XmlLanguage.TK_*.
    private static final int TK_UNDEFINED = 0;
    private static final int TK_LT = 1;
    private static final int TK_GT = 2;
    private static final int TK_LTS = 3;
    private static final int TK_SGT = 4;
    private static final int TK_ELMPREFIX = 5;
    private static final int TK_ELMCOLON = 6;
    private static final int TK_ELMNAME = 7;
    private static final int TK_ATTPREFIX = 8;
    private static final int TK_ATTCOLON = 9;
    private static final int TK_ATTNAME = 10;
    private static final int TK_XMLNS = 11;
    private static final int TK_NSCOLON = 12;
    private static final int TK_NSPREFIX = 13;
    private static final int TK_SPACE = 14;
    private static final int TK_EQUAL = 15;
    private static final int TK_QUOT = 16;
    private static final int TK_ATTVALUE = 17;
    private static final int TK_NSURI = 18;
    private static final int TK_PISTART = 19;
    private static final int TK_PIVALUE = 20;
    private static final int TK_PIEND = 21;
    private static final int TK_COMMENTSTART = 22;
    private static final int TK_COMMENTVALUE = 23;
    private static final int TK_COMMENTEND = 24;
    private static final int TK_ENTITYREF = 25;
    private static final int TK_TEXT = 26;
    private static final int TK_CDATASTART = 27;
    private static final int TK_CDATATEXT = 28;
    private static final int TK_CDATAEND = 29;
    private static final int TK_DOCDECL = 30;
    private static final int TK_IGWSPAGE = 31;
    private static final int TK_NSEQUAL = 32;
    private static final int TK_NSQUOT = 33;
    private static final int TK_ERROR = 34;

    /** Event type of text that forms no event of its own; it carries error tokens. */
    private static final int RECOVERED = 11;

    private static final String XML_URI = "http://www.w3.org/XML/1998/namespace";
    private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

    // ------------------------------------------------------------------ xmlpull API

    public MXParser()
    {
    }

    /**
     * Only namespace processing and the recover flag are known here, and setting any other feature
     * to true throws. xpp3's MXParser also accepts some other features, such as reporting
     * namespace attributes.
     */
    public void setFeature(String name, boolean state) throws XmlPullParserException
    {
        if (FEATURE_PROCESS_NAMESPACES.equals(name))
            _processNamespaces = state;
        else if (FEATURE_RECOVER.equals(name))
            _recover = state;
        else if (state)
            throw new XmlPullParserException("unsupported feature " + name);
    }

    public boolean getFeature(String name)
    {
        if (FEATURE_PROCESS_NAMESPACES.equals(name))
            return _processNamespaces;
        if (FEATURE_RECOVER.equals(name))
            return _recover;
        return false;
    }

    public void setProperty(String name, Object value) throws XmlPullParserException
    {
        // Every property name throws here, while xpp3's MXParser accepts some, such as its
        // location property.
        throw new XmlPullParserException("unsupported property " + name);
    }

    public Object getProperty(String name)
    {
        // Returns null for every name, while xpp3's MXParser answers some, such as the XML
        // declaration's version.
        return null;
    }

    /**
     * The whole reader is read and lexed here, before any event is requested, so a read failure
     * comes out of setInput as an XmlPullParserException. xpp3's MXParser reads in chunks while
     * parsing and throws IOException from next().
     */
    public void setInput(Reader in) throws XmlPullParserException
    {
        StringBuilder sb = new StringBuilder();
        char[] chunk = new char[8192];
        try {
            for (int n = in.read(chunk, 0, chunk.length); n >= 0; n = in.read(chunk, 0, chunk.length))
                sb.append(chunk, 0, n);
        } catch (IOException e) {
            throw new XmlPullParserException("could not read the input", this, e);
        }
        _in = new char[sb.length()];
        sb.getChars(0, _in.length, _in, 0);
        lexAll();
    }

    public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException
    {
        try {
            setInput(new InputStreamReader(inputStream, inputEncoding == null ? "UTF-8" : inputEncoding));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new XmlPullParserException("unsupported encoding " + inputEncoding, this, e);
        }
    }

    public String getInputEncoding()
    {
        // Always null, even after setInput with an InputStream and an encoding; xpp3's MXParser
        // returns the encoding given there.
        return null;
    }

    public void defineEntityReplacementText(String entityName, String replacementText)
    {
        _entityNames.add(entityName);
        _entityValues.add(replacementText);
    }

    public int getNamespaceCount(int depth) throws XmlPullParserException
    {
        int count = 0;
        for (Element e = cur()._element; e != null; e = e._parent)
            if (e._depth <= depth)
                count += e._nsPrefixes.size();
        return count;
    }

    public String getNamespacePrefix(int pos) throws XmlPullParserException
    {
        return namespaceDeclaration(pos)[0];
    }

    public String getNamespaceUri(int pos) throws XmlPullParserException
    {
        return namespaceDeclaration(pos)[1];
    }

    public String getNamespace(String prefix)
    {
        return lookup(cur()._element, prefix == null ? "" : prefix);
    }

    public int getDepth()
    {
        Element e = cur()._element;
        return e == null ? 0 : e._depth;
    }

    public String getPositionDescription()
    {
        Event ev = cur();
        return TYPES[ev._type < TYPES.length ? ev._type : 0] + " @" + getLineNumber() + ":" + getColumnNumber();
    }

    public int getLineNumber()
    {
        int line = 1;
        for (int i = 0; i < cur()._start; i++)
            if (_in[i] == '\n')
                line++;
        return line;
    }

    public int getColumnNumber()
    {
        int col = 1;
        for (int i = cur()._start - 1; i >= 0 && _in[i] != '\n'; i--)
            col++;
        return col;
    }

    public boolean isWhitespace() throws XmlPullParserException
    {
        Event ev = cur();
        if (ev._type != TEXT && ev._type != IGNORABLE_WHITESPACE && ev._type != CDSECT)
            throw new XmlPullParserException("no text event", this, null);
        return isAllWhitespace(ev._text);
    }

    public String getText()
    {
        Event ev = cur();
        if (ev._type == START_TAG || ev._type == END_TAG || ev._type == START_DOCUMENT
                || ev._type == END_DOCUMENT)
            return null;
        return ev._text;
    }

    public char[] getTextCharacters(int[] holderForStartAndLength)
    {
        String text = getText();
        if (text == null) {
            holderForStartAndLength[0] = -1;
            holderForStartAndLength[1] = -1;
            return null;
        }
        holderForStartAndLength[0] = 0;
        holderForStartAndLength[1] = text.length();
        return text.toCharArray();
    }

    public String getNamespace()
    {
        Event ev = cur();
        if (ev._type != START_TAG && ev._type != END_TAG)
            return null;
        return ev._element._namespace;
    }

    public String getName()
    {
        Event ev = cur();
        if (ev._type == START_TAG || ev._type == END_TAG)
            return _processNamespaces ? ev._element._localName : ev._element._qname;
        if (ev._type == ENTITY_REF)
            return ev._entityName;
        return null;
    }

    public String getPrefix()
    {
        Event ev = cur();
        if (ev._type != START_TAG && ev._type != END_TAG || !_processNamespaces)
            return null;
        return ev._element._prefix;
    }

    public boolean isEmptyElementTag() throws XmlPullParserException
    {
        if (cur()._type != START_TAG)
            throw new XmlPullParserException("not a start tag", this, null);
        return cur()._emptyElementTag;
    }

    public int getAttributeCount()
    {
        return cur()._type == START_TAG ? cur()._element._attributes.size() : -1;
    }

    public String getAttributeNamespace(int index)
    {
        return attribute(index)._namespace;
    }

    public String getAttributeName(int index)
    {
        Attribute a = attribute(index);
        return _processNamespaces ? a._localName : a._qname;
    }

    public String getAttributePrefix(int index)
    {
        return _processNamespaces ? attribute(index)._prefix : null;
    }

    public String getAttributeType(int index)
    {
        attribute(index);
        return "CDATA";
    }

    public boolean isAttributeDefault(int index)
    {
        attribute(index);
        return false;
    }

    public String getAttributeValue(int index)
    {
        return attribute(index)._value;
    }

    public String getAttributeValue(String namespace, String name)
    {
        if (cur()._type != START_TAG)
            throw new IndexOutOfBoundsException("only START_TAG can have attributes");
        for (Attribute a : cur()._element._attributes) {
            if (namespace != null && !namespace.equals(a._namespace))
                continue;
            if (name.equals(_processNamespaces ? a._localName : a._qname))
                return a._value;
        }
        return null;
    }

    public int getEventType() throws XmlPullParserException
    {
        return cur()._type;
    }

    /**
     * Like nextToken, but skips comments, processing instructions, the doctype, whitespace
     * outside the root and recovered text, and reports text, CDATA and entity references that
     * follow one another as one TEXT event (whose tokens are those of the parts).
     */
    public int next() throws XmlPullParserException, IOException
    {
        Event text = null;
        while (true) {
            if (_index + 1 >= _events.size())
                return cur()._type;
            Event ev = _events.get(_index + 1);
            boolean isText = ev._type == TEXT || ev._type == CDSECT || ev._type == ENTITY_REF;
            if (text != null && !isText)
                break;
            _index++;
            check(ev);
            if (isText) {
                if (text == null) {
                    text = new Event(TEXT, ev._start, ev._element);
                    text._text = "";
                }
                text._text += ev._text == null ? "" : ev._text;
                text.append(ev);
            }
            else if (ev._type == START_TAG || ev._type == END_TAG || ev._type == END_DOCUMENT)
                return ev._type;
        }
        _events.set(_index, text);
        return TEXT;
    }

    public int nextToken() throws XmlPullParserException, IOException
    {
        if (_index + 1 < _events.size())
            _index++;
        check(cur());
        return cur()._type;
    }

    public void require(int type, String namespace, String name) throws XmlPullParserException, IOException
    {
        if (type != getEventType() || (namespace != null && !namespace.equals(getNamespace()))
                || (name != null && !name.equals(getName())))
            throw new XmlPullParserException("expected " + TYPES[type] + " " + getPositionDescription(), this, null);
    }

    public String nextText() throws XmlPullParserException, IOException
    {
        if (getEventType() != START_TAG)
            throw new XmlPullParserException("nextText must be called on a start tag", this, null);
        int type = next();
        String result = "";
        if (type == TEXT) {
            result = getText();
            type = next();
        }
        if (type != END_TAG)
            throw new XmlPullParserException("nextText expects an end tag " + getPositionDescription(), this, null);
        return result;
    }

    public int nextTag() throws XmlPullParserException, IOException
    {
        int type = next();
        if (type == TEXT && isWhitespace())
            type = next();
        if (type != START_TAG && type != END_TAG)
            throw new XmlPullParserException("expected a start or end tag " + getPositionDescription(), this, null);
        return type;
    }

    // ------------------------------------------------------------------ token arrays

    /** The number of tokens the current event covers. */
    public int getTkCount()
    {
        return cur()._tkCount;
    }

    /** The TK_* type of each token of the current event. */
    public int[] getTkTypes()
    {
        return cur()._tkTypes;
    }

    /** The length of each token of the current event. */
    public int[] getTkLens()
    {
        return cur()._tkLens;
    }

    /** The diagnostic of each TK_ERROR token of the current event; null for other tokens. */
    public DiagnosticInfo[] getTkDiags()
    {
        return cur()._tkDiags;
    }

    // ------------------------------------------------------------------ state

    private static final class Attribute
    {
        String _qname;
        String _prefix;
        String _localName;
        String _namespace = NO_NAMESPACE;
        String _value;
        int _prefixToken = -1;
    }

    private static final class Element
    {
        Element(Element parent)
        {
            _parent = parent;
            _depth = parent == null ? 1 : parent._depth + 1;
        }
        final Element _parent;
        final int _depth;
        String _qname;
        String _prefix;
        String _localName;
        String _namespace = NO_NAMESPACE;
        final List<Attribute> _attributes = new ArrayList<Attribute>();
        final List<String> _nsPrefixes = new ArrayList<String>();
        final List<String> _nsUris = new ArrayList<String>();
        Event _startTag;
    }

    private static final class Event
    {
        Event(int type, int start, Element element)
        {
            _type = type;
            _start = start;
            _element = element;
        }
        final int _type;
        final int _start;
        /** For a tag the element of the tag, else the enclosing element (null outside the root). */
        final Element _element;
        String _text;
        String _entityName;
        boolean _emptyElementTag;
        int _tkCount;
        int[] _tkTypes = new int[4];
        int[] _tkLens = new int[4];
        DiagnosticInfo[] _tkDiags = new DiagnosticInfo[4];

        void add(int type, int len, DiagnosticInfo diag)
        {
            if (_tkCount == _tkTypes.length) {
                int n = _tkCount * 2;
                int[] types = new int[n];
                int[] lens = new int[n];
                DiagnosticInfo[] diags = new DiagnosticInfo[n];
                System.arraycopy(_tkTypes, 0, types, 0, _tkCount);
                System.arraycopy(_tkLens, 0, lens, 0, _tkCount);
                System.arraycopy(_tkDiags, 0, diags, 0, _tkCount);
                _tkTypes = types;
                _tkLens = lens;
                _tkDiags = diags;
            }
            _tkTypes[_tkCount] = type;
            _tkLens[_tkCount] = len;
            _tkDiags[_tkCount] = diag;
            _tkCount++;
        }

        void append(Event other)
        {
            for (int i = 0; i < other._tkCount; i++)
                add(other._tkTypes[i], other._tkLens[i], other._tkDiags[i]);
        }

        /** Turns token i into an error token, unless it already is one. */
        void markError(int i, String key, Object... args)
        {
            if (_tkTypes[i] == TK_ERROR)
                return;
            _tkTypes[i] = TK_ERROR;
            _tkDiags[i] = new DiagnosticInfo(key, args);
        }

        boolean hasError()
        {
            for (int i = 0; i < _tkCount; i++)
                if (_tkTypes[i] == TK_ERROR)
                    return true;
            return false;
        }
    }

    private Event cur()
    {
        return _events.get(_index);
    }

    private Attribute attribute(int index)
    {
        if (cur()._type != START_TAG)
            throw new IndexOutOfBoundsException("only START_TAG can have attributes");
        return cur()._element._attributes.get(index);
    }

    private String[] namespaceDeclaration(int pos) throws XmlPullParserException
    {
        List<Element> path = new ArrayList<Element>();
        for (Element e = cur()._element; e != null; e = e._parent)
            path.add(0, e);
        for (Element e : path) {
            if (pos < e._nsPrefixes.size())
                return new String[] { e._nsPrefixes.get(pos), e._nsUris.get(pos) };
            pos -= e._nsPrefixes.size();
        }
        throw new XmlPullParserException("no namespace declaration at that position", this, null);
    }

    private static String lookup(Element e, String prefix)
    {
        if ("xml".equals(prefix))
            return XML_URI;
        if ("xmlns".equals(prefix))
            return XMLNS_URI;
        for (; e != null; e = e._parent) {
            int i = e._nsPrefixes.lastIndexOf(prefix);
            if (i >= 0)
                return e._nsUris.get(i);
        }
        return "".equals(prefix) ? NO_NAMESPACE : null;
    }

    /** Outside recover mode the first problem found is thrown. */
    private void check(Event ev) throws XmlPullParserException
    {
        if (_recover)
            return;
        for (int i = 0; i < ev._tkCount; i++) {
            DiagnosticInfo d = ev._tkDiags[i];
            if (d != null)
                throw new XmlPullParserException(
                    MessageFormat.format(MESSAGES.getString(d.getKey()), d.getArgs()), this, null);
        }
    }

    // ------------------------------------------------------------------ lexer

    /**
     * Lexes the whole input into events. Knowing all events before the first is handed out lets
     * a later finding (an element never closed) mark the tokens of an earlier event.
     */
    private void lexAll()
    {
        _events = new ArrayList<Event>();
        _index = 0;
        _pos = 0;
        _tokStart = 0;
        _open = null;
        _rootSeen = false;
        _doctypeSeen = false;

        begin(START_DOCUMENT);
        if (_in.length > 0 && _in[0] == '\uFEFF') {
            _pos++;
            tok(TK_UNDEFINED);
        }
        if (startsWith("<?xml") && (_pos + 5 == _in.length || isWhitespace(_in[_pos + 5]) || _in[_pos + 5] == '?'))
            lexXmlDeclaration();

        while (_pos < _in.length)
            lexNext();

        while (_open != null) {
            _open._startTag.markError(0, "xml.parser.unclosed-element", _open._qname);
            closeTop();
        }
        begin(END_DOCUMENT);
    }

    private void lexNext()
    {
        char c = _in[_pos];
        if (c == '<') {
            if (startsWith("<!--"))
                lexComment();
            else if (startsWith("<![CDATA["))
                lexCData();
            else if (startsWith("<!DOCTYPE"))
                lexDocType();
            else if (startsWith("<?"))
                lexProcessingInstruction();
            else if (startsWith("</"))
                lexEndTag();
            else if (_pos + 1 < _in.length && isNameStart(_in[_pos + 1]))
                lexStartTag();
            else if (startsWith("<!"))
                lexBadMarkup();
            else {
                begin(RECOVERED);
                _pos++;
                error("xml.parser.missing-name", "<");
            }
        }
        else if (c == '&' && _open != null)
            lexEntityRef();
        else if (_open != null && startsWith("]]>")) {
            begin(RECOVERED);
            _pos += 3;
            error("xml.parser.cdata-end-in-text");
        }
        else
            lexText();
    }

    private void lexXmlDeclaration()
    {
        Event ev = current();
        _pos += 2;
        tok(TK_PISTART);
        _pos += 3;
        tok(TK_UNDEFINED);
        boolean hasVersion = false;
        while (true) {
            if (_pos >= _in.length || _in[_pos] == '<') {
                ev.markError(0, "xml.parser.unterminated-pi");
                return;
            }
            char c = _in[_pos];
            if (isWhitespace(c)) {
                skipWhitespace();
                tok(TK_SPACE);
            }
            else if (startsWith("?>")) {
                _pos += 2;
                tok(TK_PIEND);
                if (!hasVersion)
                    ev.markError(0, "xml.parser.bad-xml-declaration", "version is missing");
                return;
            }
            else if (isNameStart(c)) {
                int nameEnd = scanName(_pos);
                String name = new String(_in, _pos, nameEnd - _pos);
                int[] parts = scanValue(nameEnd);
                if (parts == null) {
                    error("xml.parser.bad-xml-declaration", name + " has no quoted value");
                    continue;
                }
                if (!name.equals("version") && !name.equals("encoding") && !name.equals("standalone")) {
                    _pos = parts[4] + 1;
                    error("xml.parser.bad-xml-declaration", name + " is not allowed");
                    continue;
                }
                hasVersion |= name.equals("version");
                _pos = nameEnd;
                tok(TK_UNDEFINED);
                emitValue(parts, TK_EQUAL, TK_QUOT, TK_UNDEFINED);
            }
            else {
                _pos = scanJunk(_pos);
                error("xml.parser.bad-char-in-tag", text(_tokStart, _pos));
            }
        }
    }

    /**
     * Scans '=' and a quoted value after an attribute name ending at nameEnd, without consuming
     * anything. Returns the offsets {end of spaces, end of '=', end of spaces, value start,
     * value end (the closing quote)}. When there is no quoted value it returns null, sets
     * _valueProblem to the message key and moves _pos past what was scanned.
     */
    private int[] scanValue(int nameEnd)
    {
        int p = skipWhitespace(nameEnd);
        if (p >= _in.length || _in[p] != '=') {
            _valueProblem = "xml.parser.attribute-without-value";
            _pos = nameEnd;
            return null;
        }
        int spaces1 = p;
        int equal = p + 1;
        p = skipWhitespace(equal);
        if (p >= _in.length || (_in[p] != '"' && _in[p] != '\'')) {
            _valueProblem = "xml.parser.attribute-value-not-quoted";
            while (p < _in.length && !isWhitespace(_in[p]) && _in[p] != '<' && _in[p] != '>'
                    && !((_in[p] == '/' || _in[p] == '?') && p + 1 < _in.length && _in[p + 1] == '>'))
                p++;
            _pos = p;
            return null;
        }
        int spaces2 = p;
        char quote = _in[p];
        int valueStart = p + 1;
        p = valueStart;
        while (p < _in.length && _in[p] != quote && _in[p] != '<')
            p++;
        if (p >= _in.length || _in[p] != quote) {
            _valueProblem = "xml.parser.attribute-value-not-terminated";
            _pos = p;
            return null;
        }
        return new int[] { spaces1, equal, spaces2, valueStart, p };
    }

    /** Emits the tokens of "= 'value'" from the offsets scanValue returned. */
    private void emitValue(int[] parts, int equalType, int quoteType, int valueType)
    {
        _pos = parts[0];
        tok(TK_SPACE);
        _pos = parts[1];
        tok(equalType);
        _pos = parts[2];
        tok(TK_SPACE);
        _pos = parts[3];
        tok(quoteType);
        _pos = parts[4];
        tok(valueType);
        _pos = parts[4] + 1;
        tok(quoteType);
    }

    private void lexStartTag()
    {
        Element e = new Element(_open);
        Event ev = begin(START_TAG, e);
        e._startTag = ev;
        _pos++;
        tok(TK_LT);
        int nameEnd = scanName(_pos);
        e._qname = text(_pos, nameEnd);
        int colon = prefixColon(e._qname);
        if (colon > 0 && _processNamespaces) {
            e._prefix = e._qname.substring(0, colon);
            e._localName = e._qname.substring(colon + 1);
            _pos += colon;
            tok(TK_ELMPREFIX);
            _pos++;
            tok(TK_ELMCOLON);
        }
        else
            e._localName = e._qname;
        int elementPrefixToken = ev._tkCount - 2;
        _pos = nameEnd;
        tok(TK_ELMNAME);
        if (_open == null && _rootSeen)
            ev.markError(0, "xml.parser.multiple-roots", e._qname);
        _rootSeen = true;

        List<String> names = new ArrayList<String>();
        int nsTokensStart = -1;
        boolean terminated = false;
        while (_pos < _in.length && !terminated) {
            char c = _in[_pos];
            if (isWhitespace(c)) {
                skipWhitespace();
                tok(TK_SPACE);
            }
            else if (c == '>') {
                _pos++;
                tok(TK_GT);
                terminated = true;
            }
            else if (startsWith("/>")) {
                _pos += 2;
                tok(TK_SGT);
                ev._emptyElementTag = true;
                terminated = true;
            }
            else if (c == '<')
                break;
            else if (isNameStart(c)) {
                int attrNameEnd = scanName(_pos);
                String name = text(_pos, attrNameEnd);
                int[] parts = scanValue(attrNameEnd);
                if (parts == null) {
                    error(_valueProblem, name);
                    continue;
                }
                if (names.contains(name)) {
                    _pos = parts[4] + 1;
                    error("xml.parser.duplicate-attribute", name);
                    continue;
                }
                names.add(name);
                String value = text(parts[3], parts[4]);
                int nameColon = prefixColon(name);
                if (_processNamespaces && (name.equals("xmlns") || name.startsWith("xmlns:"))) {
                    String prefix = name.length() > 5 ? name.substring(6) : "";
                    _pos += 5;
                    tok(TK_XMLNS);
                    int prefixToken = -1;
                    if (name.length() > 5) {
                        _pos++;
                        tok(TK_NSCOLON);
                        _pos = attrNameEnd;
                        tok(TK_NSPREFIX);
                        prefixToken = ev._tkCount - 1;
                    }
                    emitValue(parts, TK_NSEQUAL, TK_NSQUOT, TK_NSURI);
                    if (prefix.length() > 0 && value.length() == 0)
                        ev.markError(prefixToken, "xml.parser.empty-prefix-binding", prefix);
                    else {
                        e._nsPrefixes.add(prefix);
                        e._nsUris.add(value);
                    }
                }
                else {
                    Attribute a = new Attribute();
                    a._qname = name;
                    a._value = unescape(value);
                    if (nameColon > 0 && _processNamespaces) {
                        a._prefix = name.substring(0, nameColon);
                        a._localName = name.substring(nameColon + 1);
                        _pos += nameColon;
                        tok(TK_ATTPREFIX);
                        a._prefixToken = ev._tkCount - 1;
                        _pos++;
                        tok(TK_ATTCOLON);
                    }
                    else
                        a._localName = name;
                    _pos = attrNameEnd;
                    tok(TK_ATTNAME);
                    emitValue(parts, TK_EQUAL, TK_QUOT, TK_ATTVALUE);
                    e._attributes.add(a);
                }
            }
            else {
                _pos = scanJunk(_pos);
                error("xml.parser.bad-char-in-tag", text(_tokStart, _pos));
            }
        }
        if (!terminated)
            ev.markError(0, "xml.parser.unterminated-start-tag", e._qname);

        if (_processNamespaces) {
            if (e._prefix != null) {
                e._namespace = lookup(e, e._prefix);
                if (e._namespace == null) {
                    ev.markError(elementPrefixToken, "xml.parser.unbound-prefix", e._prefix);
                    e._namespace = NO_NAMESPACE;
                }
            }
            else
                e._namespace = lookup(e, "");
            for (Attribute a : e._attributes) {
                if (a._prefix == null)
                    continue;
                a._namespace = lookup(e, a._prefix);
                if (a._namespace == null) {
                    ev.markError(a._prefixToken, "xml.parser.unbound-prefix", a._prefix);
                    a._namespace = NO_NAMESPACE;
                }
            }
        }
        _open = e;
        if (ev._emptyElementTag)
            closeTop();
    }

    /** Reports the end of the innermost open element, with no tokens of its own. */
    private void closeTop()
    {
        begin(END_TAG, _open);
        _open = _open._parent;
    }

    private void lexEndTag()
    {
        int start = _pos;
        int nameStart = start + 2;
        if (nameStart >= _in.length || !isNameStart(_in[nameStart])) {
            begin(RECOVERED);
            _pos = scanBadMarkup(nameStart);
            error("xml.parser.missing-name", "</");
            return;
        }
        int nameEnd = scanName(nameStart);
        String qname = text(nameStart, nameEnd);
        int spacesEnd = skipWhitespace(nameEnd);
        boolean terminated = spacesEnd < _in.length && _in[spacesEnd] == '>';
        int end = terminated ? spacesEnd + 1 : spacesEnd;

        Element match = _open;
        while (match != null && !match._qname.equals(qname))
            match = match._parent;
        if (match == null) {
            begin(RECOVERED);
            _pos = end;
            error("xml.parser.unexpected-end-tag", qname);
            return;
        }
        while (_open != match) {
            _open._startTag.markError(0, "xml.parser.unclosed-element", _open._qname);
            closeTop();
        }
        Event ev = begin(END_TAG, match);
        _pos = start + 2;
        tok(TK_LTS);
        int colon = prefixColon(qname);
        if (colon > 0 && _processNamespaces) {
            _pos += colon;
            tok(TK_ELMPREFIX);
            _pos++;
            tok(TK_ELMCOLON);
        }
        _pos = nameEnd;
        tok(TK_ELMNAME);
        _pos = spacesEnd;
        tok(TK_SPACE);
        if (terminated) {
            _pos++;
            tok(TK_GT);
        }
        else
            ev.markError(ev._tkCount - 1 - (spacesEnd > nameEnd ? 1 : 0),
                "xml.parser.unterminated-end-tag", qname);
        _open = match._parent;
    }

    private void lexText()
    {
        int start = _pos;
        if (_open == null) {
            while (_pos < _in.length && _in[_pos] != '<')
                _pos++;
            String text = text(start, _pos);
            if (isAllWhitespace(text)) {
                begin(IGNORABLE_WHITESPACE)._text = text;
                tok(TK_IGWSPAGE);
                return;
            }
            begin(RECOVERED)._text = text;
            _pos = skipWhitespace(start);
            tok(TK_IGWSPAGE);
            while (_pos < _in.length && _in[_pos] != '<')
                _pos++;
            error("xml.parser.text-outside-root");
            return;
        }
        while (_pos < _in.length && _in[_pos] != '<' && _in[_pos] != '&' && !startsWith("]]>"))
            _pos++;
        begin(TEXT)._text = text(start, _pos);
        tok(TK_TEXT);
    }

    private void lexEntityRef()
    {
        int start = _pos;
        int p = start + 1;
        int nameStart = p;
        boolean ok;
        if (p < _in.length && _in[p] == '#') {
            p++;
            boolean hex = p < _in.length && _in[p] == 'x';
            if (hex)
                p++;
            int digits = p;
            while (p < _in.length && (Character.digit(_in[p], hex ? 16 : 10) >= 0))
                p++;
            ok = p > digits;
        }
        else {
            ok = p < _in.length && isNameStart(_in[p]);
            if (ok)
                p = scanName(p);
        }
        ok &= p < _in.length && _in[p] == ';';
        if (!ok) {
            begin(RECOVERED)._text = text(start, p);
            _pos = p;
            error("xml.parser.bad-entity-ref");
            return;
        }
        Event ev = begin(ENTITY_REF);
        ev._entityName = text(nameStart, p);
        ev._text = unescape(text(start, p + 1));
        _pos = p + 1;
        tok(TK_ENTITYREF);
    }

    private void lexComment()
    {
        Event ev = begin(COMMENT);
        _pos += 4;
        tok(TK_COMMENTSTART);
        int end = indexOf("-->", _pos);
        _pos = end < 0 ? _in.length : end;
        ev._text = text(_tokStart, _pos);
        tok(TK_COMMENTVALUE);
        if (end < 0)
            ev.markError(0, "xml.parser.unterminated-comment");
        else {
            _pos += 3;
            tok(TK_COMMENTEND);
            if (ev._text.contains("--") || ev._text.endsWith("-"))
                ev.markError(0, "xml.parser.double-hyphen-in-comment");
        }
    }

    private void lexCData()
    {
        int end = indexOf("]]>", _pos + 9);
        if (_open == null) {
            begin(RECOVERED);
            _pos = end < 0 ? _in.length : end + 3;
            error("xml.parser.misplaced-markup", "A CDATA section outside the root element");
            return;
        }
        Event ev = begin(CDSECT);
        _pos += 9;
        tok(TK_CDATASTART);
        _pos = end < 0 ? _in.length : end;
        ev._text = text(_tokStart, _pos);
        tok(TK_CDATATEXT);
        if (end < 0)
            ev.markError(0, "xml.parser.unterminated-cdata");
        else {
            _pos += 3;
            tok(TK_CDATAEND);
        }
    }

    private void lexProcessingInstruction()
    {
        Event ev = begin(PROCESSING_INSTRUCTION);
        _pos += 2;
        tok(TK_PISTART);
        int end = indexOf("?>", _pos);
        int targetEnd = _pos < _in.length && isNameStart(_in[_pos]) ? scanName(_pos) : _pos;
        String target = text(_pos, targetEnd);
        _pos = end < 0 ? _in.length : end;
        ev._text = text(_tokStart, _pos);
        tok(TK_PIVALUE);
        if (end >= 0) {
            _pos += 2;
            tok(TK_PIEND);
        }
        if (end < 0)
            ev.markError(0, "xml.parser.unterminated-pi");
        else if (target.length() == 0)
            ev.markError(0, "xml.parser.missing-name", "<?");
        else if (target.equalsIgnoreCase("xml"))
            ev.markError(0, "xml.parser.misplaced-xml-declaration");
    }

    private void lexDocType()
    {
        int start = _pos;
        int p = start + 9;
        char quote = 0;
        int brackets = 0;
        for (; p < _in.length; p++) {
            char c = _in[p];
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
            }
            else if (c == '"' || c == '\'')
                quote = c;
            else if (c == '[')
                brackets++;
            else if (c == ']')
                brackets--;
            else if (c == '>' && brackets <= 0)
                break;
        }
        if (_open != null || _rootSeen || _doctypeSeen) {
            begin(RECOVERED);
            _pos = p < _in.length ? p + 1 : p;
            error("xml.parser.misplaced-markup", "A document type declaration");
            return;
        }
        _doctypeSeen = true;
        Event ev = begin(DOCDECL);
        _pos += 9;
        tok(TK_DOCDECL);
        _pos = p;
        ev._text = text(_tokStart, _pos);
        tok(TK_DOCDECL);
        if (p < _in.length) {
            _pos++;
            tok(TK_GT);
        }
        if (p >= _in.length)
            ev.markError(0, "xml.parser.unterminated-doctype");
        else if (isAllWhitespace(ev._text))
            ev.markError(0, "xml.parser.missing-name", "<!DOCTYPE");
    }

    private void lexBadMarkup()
    {
        begin(RECOVERED);
        _pos = scanBadMarkup(_pos + 2);
        error("xml.parser.bad-markup", text(_tokStart, _pos));
    }

    /** The end of unknown markup: just past the next '>', unless a '<' comes first. */
    private int scanBadMarkup(int p)
    {
        for (int i = p; i < _in.length && _in[i] != '<'; i++)
            if (_in[i] == '>')
                return i + 1;
        return p;
    }

    // ------------------------------------------------------------------ token helpers

    private Event begin(int type)
    {
        return begin(type, _open);
    }

    private Event begin(int type, Element element)
    {
        Event ev = new Event(type, _pos, element);
        _events.add(ev);
        return ev;
    }

    private Event current()
    {
        return _events.get(_events.size() - 1);
    }

    /** Adds the text from the end of the last token up to _pos as a token; nothing if empty. */
    private void tok(int type)
    {
        if (_pos > _tokStart) {
            current().add(type, _pos - _tokStart, null);
            _tokStart = _pos;
        }
    }

    /** Adds the text from the end of the last token up to _pos (at least one char) as an error. */
    private void error(String key, Object... args)
    {
        if (_pos <= _tokStart)
            _pos = _tokStart + 1;
        current().add(TK_ERROR, _pos - _tokStart, new DiagnosticInfo(key, args));
        _tokStart = _pos;
    }

    private boolean startsWith(String s)
    {
        if (_pos + s.length() > _in.length)
            return false;
        for (int i = 0; i < s.length(); i++)
            if (_in[_pos + i] != s.charAt(i))
                return false;
        return true;
    }

    private int indexOf(String s, int from)
    {
        int saved = _pos;
        try {
            for (_pos = from; _pos <= _in.length - s.length(); _pos++)
                if (startsWith(s))
                    return _pos;
            return -1;
        }
        finally {
            _pos = saved;
        }
    }

    private String text(int start, int end)
    {
        return new String(_in, start, end - start);
    }

    private void skipWhitespace()
    {
        _pos = skipWhitespace(_pos);
    }

    private int skipWhitespace(int p)
    {
        while (p < _in.length && isWhitespace(_in[p]))
            p++;
        return p;
    }

    private int scanName(int p)
    {
        while (p < _in.length && isNameChar(_in[p]))
            p++;
        return p;
    }

    /** A run of text that cannot be part of a tag: up to white space, '<', '>' or "/>". */
    private int scanJunk(int p)
    {
        int start = p;
        while (p < _in.length && !isWhitespace(_in[p]) && _in[p] != '<' && _in[p] != '>'
                && !(_in[p] == '/' && p + 1 < _in.length && _in[p + 1] == '>'))
            p++;
        return p > start ? p : Math.min(start + 1, _in.length);
    }

    /** The index of the colon between a prefix and a local name, or -1. */
    private static int prefixColon(String qname)
    {
        int colon = qname.indexOf(':');
        return colon > 0 && colon < qname.length() - 1 ? colon : -1;
    }

    private String unescape(String s)
    {
        if (s.indexOf('&') < 0)
            return s;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = s.indexOf(';', i);
            if (c != '&' || semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String name = s.substring(i + 1, semi);
            String value = null;
            try {
                if (name.startsWith("#x"))
                    value = String.valueOf((char)Integer.parseInt(name.substring(2), 16));
                else if (name.startsWith("#"))
                    value = String.valueOf((char)Integer.parseInt(name.substring(1)));
            } catch (NumberFormatException e) {
                value = null;
            }
            if (name.equals("lt")) value = "<";
            else if (name.equals("gt")) value = ">";
            else if (name.equals("amp")) value = "&";
            else if (name.equals("apos")) value = "'";
            else if (name.equals("quot")) value = "\"";
            else if (_entityNames.contains(name)) value = _entityValues.get(_entityNames.indexOf(name));
            if (value == null) {
                sb.append(c);
                i++;
                continue;
            }
            sb.append(value);
            i = semi + 1;
        }
        return sb.toString();
    }

    private static boolean isWhitespace(char c)
    {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    private static boolean isAllWhitespace(String s)
    {
        if (s == null)
            return false;
        for (int i = 0; i < s.length(); i++)
            if (!isWhitespace(s.charAt(i)))
                return false;
        return true;
    }

    private static boolean isNameStart(char c)
    {
        return Character.isLetter(c) || c == '_' || c == ':' || c > 0x7F;
    }

    private static boolean isNameChar(char c)
    {
        return isNameStart(c) || Character.isDigit(c) || c == '-' || c == '.';
    }

    // ------------------------------------------------------------------ fields

    private boolean _processNamespaces;
    private boolean _recover;
    private final List<String> _entityNames = new ArrayList<String>();
    private final List<String> _entityValues = new ArrayList<String>();

    private char[] _in = new char[0];
    private List<Event> _events = new ArrayList<Event>();
    { _events.add(new Event(START_DOCUMENT, 0, null)); }
    private int _index;

    // lexer state
    private int _pos;
    private int _tokStart;
    private Element _open;
    private boolean _rootSeen;
    private boolean _doctypeSeen;
    private String _valueProblem;
}
