/*
 * Describes XML to the compiler framework: token types are mapped to token class names, and the
 * language supplies analyzers, source files and formatting options. A token type reaches its class
 * name in two steps. tokenTypeToClass, indexed by a TK_ value, gives an ITC_ value, which then
 * indexes S_tokenClasses. createFile with an XML-based language wraps the file in an
 * XmlSourceFile, while the other overload defers to Language. Each analyzer reports itself as
 * lex-only and builds an XmlStructureHelper over an AST.
 */
package javelin.xml;

import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ILocator;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.options.IOptions;
import com.bea.languages.IAnalyzer;
import com.bea.languages.Language;
import com.bea.languages.xml.IXmlLanguage;
import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javelin.xml.ast.XmlNode;

public final class XmlLanguage extends Language implements IXmlLanguage {

    public ILanguage.LanguageType getLanguageType() {
        return ILanguage.LanguageType.ROOT_ONLY;
    }

    /**
     * Output names equal the input: "schemas/order.xsd" yields a one-element array holding
     * "schemas/order.xsd".
     */
    public String[] getOutputFile(String relPathName) {
        return new String[] { relPathName };
    }

    /**
     * ITC_ values index S_tokenClasses, so each must equal the position of its name there, from 0
     * for comments to 8 for text.
     */
    private static final int ITC_comment = 0;

    private static final int ITC_delimiter = 1;

    private static final int ITC_docDecl = 2;

    private static final int ITC_entityRef = 3;

    private static final int ITC_error = 4;

    private static final int ITC_name = 5;

    private static final int ITC_nameSpace = 6;

    private static final int ITC_processInst = 7;

    private static final int ITC_text = 8;

    /**
     * Nine names in ITC_ order; getTokenClasses returns this array itself.
     */
    private static final String[] S_tokenClasses = {
        "xml.Comments",
        "xml.Delimiters",
        "xml.DocDecl",
        "xml.EntityRefs",
        "xml.Errors",
        "xml.Names",
        "xml.Namespaces",
        "xml.ProcInst",
        "xml.Text",
    };

    /**
     * Holds one entry per TK_ value from 0 through 34, in numeric order, with each token's name
     * beside it. Inserting or reordering token types without updating this table shifts every
     * later lookup. For TK_ELMNAME, value 7, the entry is ITC_name, value 5, and S_tokenClasses[5]
     * is "xml.Names".
     */
    private static final int[] tokenTypeToClass = {
        ITC_text, // TK_UNDEFINED
        ITC_delimiter, // TK_LT
        ITC_delimiter, // TK_GT
        ITC_delimiter, // TK_LTS
        ITC_delimiter, // TK_SGT
        ITC_name, // TK_ELMPREFIX
        ITC_delimiter, // TK_ELMCOLON
        ITC_name, // TK_ELMNAME
        ITC_name, // TK_ATTPREFIX
        ITC_delimiter, // TK_ATTCOLON
        ITC_name, // TK_ATTNAME
        ITC_name, // TK_XMLNS
        ITC_delimiter, // TK_NSCOLON
        ITC_nameSpace, // TK_NSPREFIX
        ITC_text, // TK_SPACE
        ITC_delimiter, // TK_EQUAL
        ITC_delimiter, // TK_QUOT
        ITC_text, // TK_ATTVALUE
        ITC_text, // TK_NSURI
        ITC_delimiter, // TK_PISTART
        ITC_processInst, // TK_PIVALUE
        ITC_delimiter, // TK_PIEND
        ITC_delimiter, // TK_COMMENTSTART
        ITC_comment, // TK_COMMENTVALUE
        ITC_delimiter, // TK_COMMENTEND
        ITC_entityRef, // TK_ENTITYREF
        ITC_text, // TK_TEXT
        ITC_delimiter, // TK_CDATASTART
        ITC_text, // TK_CDATATEXT
        ITC_delimiter, // TK_CDATAEND
        ITC_docDecl, // TK_DOCDECL
        ITC_text, // TK_IGWSPAGE
        ITC_delimiter, // TK_NSEQUAL
        ITC_delimiter, // TK_NSQUOT
        ITC_error, // TK_ERROR
    };

    // terminals
    public static final int TK_UNDEFINED = 0;

    public static final int TK_LT = 1;

    public static final int TK_GT = 2;

    public static final int TK_LTS = 3;

    public static final int TK_SGT = 4;

    public static final int TK_ELMPREFIX = 5;

    public static final int TK_ELMCOLON = 6;

    /**
     * XmlCodeHelper resolves this token and TK_ATTNAME to the declaration that validated the node.
     */
    public static final int TK_ELMNAME = 7;

    public static final int TK_ATTPREFIX = 8;

    public static final int TK_ATTCOLON = 9;

    public static final int TK_ATTNAME = 10;

    public static final int TK_XMLNS = 11;

    public static final int TK_NSCOLON = 12;

    public static final int TK_NSPREFIX = 13;

    public static final int TK_SPACE = 14;

    public static final int TK_EQUAL = 15;

    public static final int TK_QUOT = 16;

    /**
     * XmlCodeHelper reads attribute values as possible schema declaration names.
     */
    public static final int TK_ATTVALUE = 17;

    public static final int TK_NSURI = 18;

    public static final int TK_PISTART = 19;

    public static final int TK_PIVALUE = 20;

    public static final int TK_PIEND = 21;

    public static final int TK_COMMENTSTART = 22;

    public static final int TK_COMMENTVALUE = 23;

    public static final int TK_COMMENTEND = 24;

    public static final int TK_ENTITYREF = 25;

    public static final int TK_TEXT = 26;

    public static final int TK_CDATASTART = 27;

    public static final int TK_CDATATEXT = 28;

    public static final int TK_CDATAEND = 29;

    public static final int TK_DOCDECL = 30;

    public static final int TK_IGWSPAGE = 31;

    public static final int TK_NSEQUAL = 32;

    public static final int TK_NSQUOT = 33;

    /**
     * This is the highest token value, so tokenTypeToClass must hold 35 entries.
     */
    public static final int TK_ERROR = 34;

    /**
     * Maps a token type to its token class.
     * 
     * @param mxParserTokenType
     *            the token type.
     * 
     * @return the token class associated with the token type.
     */
    public static int toTokenClass(int mxParserTokenType) {
        // There is no range check: a value below 0 or above 34 throws
        // ArrayIndexOutOfBoundsException.
        return tokenTypeToClass[mxParserTokenType];
    }

    /**
     * Inner class, so each analyzer is tied to the XmlLanguage that created it.
     */
    private final class Analyzer implements IAnalyzer {
        private ITextBuffer              _textBuffer;

        private ITokenStream      _tokenStream;

        private XmlNode _rootNode = null;

        public AnalyzerType getAnalyzerType() {
            return AnalyzerType.LEX_ONLY;
        }

        public Reader getReader(InputStream input) throws IOException {
            return new InputStreamReader(input);
        }

        public ITokenStream lex(ITokenStreamBuilder tokenStream,
                IOuterLangParseArgument outerArg) 
        {
            throw new UnsupportedOperationException();
        }

        public ITokenStream incLex(ITokenStream oldTokenStream,
                ITokenStreamBuilder newTokenStreamBuilder, int startingOffset,
                int deletedSize, int insertedSize) 
        {
            return null;
        }

        public IAst parse(IAst ast, ILanguageParseEnvironment env, 
                           IOuterLangParseArgument outerLangArg)
        {
            throw new UnsupportedOperationException();
        }

        public ILocator check(IAst ast, ILanguageEnvironment env,
                IOuterLangCheckArgument outerLangArg) 
        {
            throw new UnsupportedOperationException();
        }

        public ILocator codeGen(IAst ast, ILocator Locator,
                ILanguageEnvironment env) 
        {
            throw new UnsupportedOperationException();
        }

        public Object getExtraInfo(ILanguageEnvironment env, Object key, Object[] params) {
            return null;
        }

        public void fileToBeDeleted() {
        }

        /**
         * Creates a new helper per call, built over the given AST.
         */
        public StructureHelper createStructureHelper(IAst ast) {
            return new XmlStructureHelper(ast);
        }

        private String getLexeme(int bufferOffset, int length) {
            return _textBuffer.getText(bufferOffset, length);
        }

        private boolean nextToken() {
            return false;
        }

        public Object getExtraInfo(IExtraInfoLanguageEnvironment env, Object key,
                Object[] params) 
        {
            throw new UnsupportedOperationException();
        }
    }


    public XmlLanguage(IJavelin javelin) {
        super("xml", new String[] {"xml", "xsd", "xsdconfig"}, javelin);
    }

    /**
     * The compilation context and file are not used; each call returns a fresh Analyzer with its
     * own fields.
     */
    public final IAnalyzer createAnalyzer(ICPL cpl, IFile sourceFile) {
        return new Analyzer();
    }

    /**
     * Same two-step lookup as toTokenClass followed by the name table, so out-of-range types
     * throw.
     */
    public String getTokenClass(int type) {
        return S_tokenClasses[tokenTypeToClass[type]];
    }

    /**
     * Returns the shared array in ITC_ order rather than a copy.
     */
    public String[] getTokenClasses() {
        return S_tokenClasses;
    }

    ////////////////////////////////////////////////////////////////
    // IXmlLanguage methods

    /**
     * @param strXML  An string of well-formed XML.
     */
    public IAst parse(String strXML) {
        throw new UnsupportedOperationException("NYI");
    }

    /**
     * @param tokens  A token stream of well-formed XML.
     */
    public IAst parse(ITokenStream tokens) {
        throw new UnsupportedOperationException("NYI");
    }

    /**
     * @param strXML  An XML element.
     */
    public IAst parseElement(String strXML) {
        throw new UnsupportedOperationException("NYI");
    }

    /**
     * @param tokens  A token stream of a well-formed XML element.
     */
    public IAst parseElement(ITokenStream tokens) {
        throw new UnsupportedOperationException("NYI");
    }

    public ITokenStream tokenize(String strXML) {
        throw new UnsupportedOperationException("NYI");
    }

    public ITokenStream tokenize(String strText, ILineInfo lineInfo,
            int relativeOffset, int absoluteOffset) 
    {
        throw new UnsupportedOperationException("NYI");
    }

    ////////////////////////////////////////////////////////////////
    // Language methods

    public IJavelinFile createFile(IFile file, ICPL cpl,
            Language xmlBasedLanguage) {
        assert xmlBasedLanguage.isXmlBased();
        // An XML extension language gets an XmlSourceFile bound to itself, so that checking the
        // file runs the extension's processor.
        return new XmlSourceFile(file, cpl, (IXmlLanguage)xmlBasedLanguage);
    }

    /**
     * Without an XML-based language, the framework's default file is created.
     */
    public IJavelinFile createFile(IFile file, ICPL cpl) {
        return super.createFile(file, cpl);
    }

    /**
     * Creates a new options object on each call, built from this language's diagnostic resources.
     */
    public IOptions getFormattingOptions() {
        return new XmlFormattingOptions(getDiagnosticResources());
    }

    /**
     * Returns true, so passing this language to createFile satisfies that method's assertion.
     */
    public boolean isXmlBased() {
        return true;
    }
}
