/*
 * Builds a read-only Ast for an XML text buffer by driving a namespace-aware pull parser over it
 * and turning each parse event into a node in a tree rooted at a DocumentNode. parse(ITextBuffer)
 * calls lexAndParse, which appends each non-empty token the parser reports to a TokenStream in
 * buffer order. Along the way it widens the spans of the current node and its open ancestors and
 * records offsets, attributes, namespaces and text on the nodes. Errors are first collected as
 * DiagnosticInfo records and only turned into ranges by addDiagnostics after tokenizing has
 * finished, when node spans are complete. _rootNode is instance state written by lexAndParse and
 * read back by parse, so one adapter must not parse two buffers at once.
 */
package javelin.xml.ast;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.languages.xml.IXmlLanguage;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.xml.namespace.QName;

import javelin.Ast;
import javelin.tokens.TokenStream;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.mxp1.MXParserFactory;

/**
 * Adapts the pull parser's event and token output to the compiler's Ast, token stream and
 * diagnostic types.
 */
public class XmlParserAdapter
{
    /**
     * The language is passed to each TokenStream this adapter creates.
     */
    public XmlParserAdapter(com.bea.languages.xml.IXmlLanguage language) 
    {
        _language = language;
    }
 
    public IAst parse(com.bea.compiler.ITokenStream tokenStream)
    {
        throw new UnsupportedOperationException("not yet implemented");
    }             
            
    /**
     * Order matters: diagnostics are added before the diagnostic list is frozen, and the root is
     * set before the Ast itself is made read-only.
     */
    public IAst parse(com.bea.compiler.ITextBuffer buf)
    {
        // Errors found while parsing are gathered here, because their ranges can only be computed
        // once node spans stop growing.
        List<DiagnosticInfo> diags = new ArrayList<DiagnosticInfo>();
        ITokenStream tokenStream = lexAndParse(buf, diags);
        // The Ast is built over the finished token stream, which lexAndParse has already made
        // read-only.
        Ast ast = new Ast(tokenStream, tokenStream.getAbsoluteLineInfo());     
        addDiagnostics(ast, diags);        
        ast.getDiagnosticList(false).setReadOnly();
        ast.setRoot(_rootNode);
        ast.setReadOnly();
        return ast;
    }
    
    /**
     * Runs the parser to the end of the document and returns the token stream it filled; as a side
     * effect it replaces _rootNode with a new tree and appends error records to diagList.
     */
    private com.bea.compiler.ITokenStream 
    lexAndParse(com.bea.compiler.ITextBuffer buf, List<DiagnosticInfo> diagList)
    {
        com.bea.compiler.ITokenStream tokenStream = 
                new TokenStream(_language, buf);  
        // The parser reads the buffer's characters through this reader, while token text is taken
        // straight from the buffer at bufOffset.
        BufferReader reader = new BufferReader(buf);
        MXParserFactory factory = new MXParserFactory();
        // With namespace awareness on, getNamespace and getAttributeNamespace return the resolved
        // URIs used in the QNames.
        factory.setNamespaceAware(true);
        // Running character offset of the next token; it always equals the total length of the
        // tokens appended so far.
        int bufOffset = 0;
        _rootNode = new DocumentNode();
        
        XmlNode currentNode = null;
        // Holds the root at the bottom and then each open element, innermost on top; new children
        // are attached to the top entry.
        Stack<DocumentNode> nodeStack = new Stack<DocumentNode>();
        nodeStack.push(_rootNode);
        
        try {
            MXParser parser = (MXParser)factory.newPullParser();
            parser.setFeature("http://bea.com/xml/parser#recover", true); 
            parser.setInput(reader);
            // The first event is 0, the start of the document, which the loop skips.
            int eventType = parser.getEventType();
            // event 1 is the end of the document
            while (eventType != 1) {
                // currentNode is not reset for events 0 and 11, so their tokens extend the span
                // of the previous event's node and errors in them are attached to it.
                switch (eventType) {                  
                    case 7 :   // ignorable whitespace
                        // White space outside the root element belongs to no node: the formatter
                        // takes it as the white space before the next node.
                        currentNode = null;
                        break;
                    case 0 :   // start of document
                    case 11 :
                        break;
                    // Top-level elements get a null parent element because their stack parent is
                    // the DocumentNode, not an element.
                    case 2 : { // start tag
                        QName qname = makeQName(parser.getNamespace(),
                            parser.getName(), parser.getPrefix());
                        DocumentNode parent = nodeStack.peek();                        
                        ElementNode en = null;
                        // node type 1 is an element
                        if (parent.getNodeType() == 1) 
                            en = (ElementNode)parent; 
                        // The element is pushed before its tokens are processed, so its span is
                        // widened both as currentNode and as a stack member.
                        currentNode = new ElementNode(qname, en);
                        parent.addChild(currentNode);
                        nodeStack.push((ElementNode)currentNode);
                        break; }                    
                    case 3 : { // end tag
                        // Popping before the tokens run means the closing tag's tokens widen the
                        // element through currentNode and its ancestors through the stack.
                        currentNode = nodeStack.pop(); 
                        break; }
                    case 4 : { // text
                        // The parser's whitespace flag is kept on the node so that whitespace-only
                        // text can be told apart from content.
                        currentNode = new TextNode(parser.isWhitespace());                
                        nodeStack.peek().addChild(currentNode);
                        break; }
                     case 5 : { // CDATA section
                         currentNode = new CDataNode();
                         nodeStack.peek().addChild(currentNode);
                         break; }  
                    case 6 : { // entity reference
                        currentNode = new EntityRefNode();
                        nodeStack.peek().addChild(currentNode);
                        break; }
                    case 8 : { // processing instruction
                        currentNode = new PINode();
                        nodeStack.peek().addChild(currentNode);
                        break; }
                    case 9 : { // comment
                        currentNode = new CommentNode();
                        nodeStack.peek().addChild(currentNode);
                        break; }
                    case 10 : { // doctype declaration
                        currentNode = new DocTypeDeclNode();
                        nodeStack.peek().addChild(currentNode);
                        break; }
                    default : 
                        assert(false) : "unexpectedly got to default in switch.  eventType = " 
                            + eventType;
                        break;
                }
                // Tokens are reported per event; tkTypes and tkLens are parallel arrays of length
                // tkCount.
                int tkCount = parser.getTkCount();
                if (tkCount > 0) { 
                    // These locals track one attribute or namespace declaration across the tokens
                    // of a single start tag and are reset at each event.
                    boolean expectingAttrClosingQuote = false;
                    int currentAttrIndex = 0;
                    String currentAttrPrefix = null;
                    AttributeNode currentAttrNode = null;
                    NamespaceNode currentNsNode = null;                    
                    int[] tkTypes = parser.getTkTypes();
                    int[] tkLens = parser.getTkLens();
                    for (int i = 0; i < tkCount; i++) {
                        // Zero-length tokens are skipped entirely, so they neither enter the
                        // stream nor move bufOffset.
                        if (tkLens[i] > 0 ) {
                            String tokText = buf.getText(bufOffset, tkLens[i]);
                            IToken javelinTok = 
                                    tokenStream.appendAndGet(tkLens[i], tkTypes[i], tokText);    
                            // Only the first and last token of an event widen spans, since a span
                            // is a contiguous range and the middle tokens lie between those two.
                            if (i == 0 || i == (tkCount-1)) { 
                                if (currentNode != null)
                                    currentNode.updateTokenSpan(javelinTok);
                                for (DocumentNode node : nodeStack) 
                                    node.updateTokenSpan(javelinTok);
                            }
                            // token types are the indices of tkNames
                            switch(tkTypes[i]) {
                                // For a start tag, attributes are inserted before the '>' and the
                                // first child just after it; for "<a>" at offset 0,
                                // attrInsertOffset is 2 and child0InsertOffset is 3.
                                case 2 : { // TK_GT
                                    if (eventType == 2) { 
                                        ElementNode en = (ElementNode)currentNode;
                                        en.setChild0InsertOffset(bufOffset + tkLens[i]);
                                        en.setAttrInsertOffset(bufOffset);
                                    }
                                    break; }
                                // The closing tag offset is where "</" starts.
                                case 3 : { // TK_LTS
                                    if (eventType == 3) {
                                        ElementNode en = (ElementNode)currentNode;
                                        en.setClosingTagOffset(bufOffset);
                                    }
                                    break; }
                                // Marks a "/>" start tag, recording where the "/>" begins.
                                case 4 : { // TK_SGT
                                    if (eventType == 2) {
                                        ElementNode en = (ElementNode)currentNode;
                                        en.setSingleTag(bufOffset);
                                    }
                                    break; }
                                // The prefix is held until TK_ATTNAME arrives, which consumes it
                                // and then clears it so the next attribute does not inherit it.
                                case 8 : { // TK_ATTPREFIX
                                    //if the attribute has a prefix, we keep this prefix and 
                                    //use it for the qname creation below.
                                    currentAttrPrefix = javelinTok.getLexeme();
                                    currentAttrNode = new AttributeNode();
                                    currentAttrNode.updateTokenSpan(javelinTok); 

                                    break; }
                                // currentAttrIndex counts attributes already closed, so it matches
                                // the parser's attribute order when looking up the namespace.
                                case 10 : { // TK_ATTNAME
                                    if (currentAttrNode == null) { 
                                        currentAttrNode = new AttributeNode();
                                    }
                                    currentAttrNode.updateTokenSpan(javelinTok);
                                    String ns = parser.getAttributeNamespace(currentAttrIndex);
                                    currentAttrNode.setQName(
                                        makeQName(ns, javelinTok.getLexeme(),  currentAttrPrefix));
                                    currentAttrPrefix = null;
                                    break; }
                                // These declaration tokens only extend a namespace node that
                                // TK_XMLNS, TK_NSPREFIX or TK_NSURI has already opened.
                                case 12 :  // TK_NSCOLON
                                case 32 :  // TK_NSEQUAL
                                case 33 : { // TK_NSQUOT
                                    if (currentNsNode != null) 
                                        currentNsNode.updateTokenSpan(javelinTok); 
                                    break; }
                                case 11 : { // TK_XMLNS
                                    currentNsNode = new NamespaceNode();
                                    currentNsNode.updateTokenSpan(javelinTok);
                                    // A default declaration has no TK_NSPREFIX; it binds "".
                                    currentNsNode.setQName("");
                                    break; }
                                case 13 : { // TK_NSPREFIX
                                    if (currentNsNode == null)
                                        currentNsNode = new NamespaceNode();
                                    currentNsNode.updateTokenSpan(javelinTok);
                                    currentNsNode.setQName(javelinTok.getLexeme());                                                                           
                                    break; }
                                // Quotes alternate: the first opens the value and the second
                                // closes the attribute, adds it to the element, sets its append
                                // offset to the closing quote's position and advances the
                                // attribute index.
                                case 16 : { // TK_QUOT
                                    if (currentAttrNode != null) { 
                                        currentAttrNode.updateTokenSpan(javelinTok);                                        
                                        if (expectingAttrClosingQuote) {
                                            ((ElementNode)currentNode).addAttribute(currentAttrNode);
                                            currentAttrNode.setAppendOffset(bufOffset);
                                            currentAttrNode = null; 
                                            currentAttrIndex++;
                                            expectingAttrClosingQuote = false;
                                        }
                                    else { 
                                        expectingAttrClosingQuote = true; 
                                        }
                                    }
                                    break; }
                                // The value always follows an attribute name, so an attribute node
                                // is expected to exist here.
                                case 17 : { // TK_ATTVALUE
                                    currentAttrNode.setValue(javelinTok.getLexeme());
                                    currentAttrNode.updateTokenSpan(javelinTok); 
                                    break; }
                                // The URI completes the declaration, so the namespace node is
                                // attached here. It stays open so that the closing TK_NSQUOT ends
                                // its span, as TK_QUOT ends an attribute's.
                                case 18 : { // TK_NSURI
                                    if (currentNsNode == null) 
                                        currentNsNode= new NamespaceNode();
                                    currentNsNode.updateTokenSpan(javelinTok); 
                                    // The value first: addNamespace maps the prefix to its URI.
                                    currentNsNode.setValue(javelinTok.getLexeme());
                                    ((ElementNode)currentNode).addNamespace(currentNsNode);
                                                                 
                                    break; }
                                // Each text-bearing token is stored only when the current node has
                                // the matching node type, which keeps the cast valid.
                                case 20 : { // TK_PIVALUE
                                    if (currentNode.getNodeType() == 4) {
                                        PINode pin = (PINode)currentNode;
                                        pin.setText(javelinTok.getLexeme());
                                    }
                                    break; }
                                case 28 : { // TK_CDATATEXT
                                    if (currentNode.getNodeType() == 7) {
                                        CDataNode cn = (CDataNode)currentNode;
                                        cn.setText(javelinTok.getLexeme());
                                    }
                                    break; }
                                case 23 : { // TK_COMMENTVALUE
                                    if (currentNode.getNodeType() == 5) {
                                        CommentNode cn = (CommentNode)currentNode;
                                        cn.setText(javelinTok.getLexeme());
                                    }
                                    break; }
                                // A text event is expected to carry its characters in TK_TEXT
                                // tokens only.
                                case 26 : { // TK_TEXT
                                    if (currentNode.getNodeType() == 3) {
                                        TextNode tn = (TextNode)currentNode;
                                        tn.setText(javelinTok.getLexeme());
                                    }
                                    else assert(false) : "expected TextNode.  currentNode is " +
                                    currentNode.getClass().getName();    
                                    break; }
                                case 30 : { // TK_DOCDECL
                                    if (currentNode.getNodeType() == 8) {
                                        DocTypeDeclNode docType = (DocTypeDeclNode)currentNode;
                                        docType.setText(javelinTok.getLexeme());
                                    }
                                    break; }
                                case 25 : { // TK_ENTITYREF
                                    if (currentNode.getNodeType() == 9) {
                                        EntityRefNode entityRef = (EntityRefNode)currentNode;
                                        entityRef.setText(javelinTok.getLexeme());
                                    }
                                    break; }
                                    //diagnostics:
                                case 34 : { // TK_ERROR
                                    DiagnosticInfo di = new DiagnosticInfo();
                                    if (currentNode != null) { 
                                        di._node = currentNode;
                                    }
                                    else { 
                                        di._token = javelinTok;
                                    }
                                    // getTkDiags is indexed like the token arrays, so entry i
                                    // describes this error token.
                                    MXParser.DiagnosticInfo di2 = parser.getTkDiags()[i];
                                    di._key = di2.getKey();
                                    di._args = di2.getArgs();
                                    di._bundle = di2.getBundle();
                                    diagList.add(di);
                                    break; }
                                default :
                                    break;
                            }
                            // For an end tag this is set after every token, so it ends up just
                            // past the last one; for "</a>" at offset 10 it becomes 14.
                            if (eventType == 3) { 
                                currentNode.setAppendOffset(bufOffset + tkLens[i]);
                            }
                            bufOffset += tkLens[i];
                        }//if token length > 0
                    }//for each token
                }//if tkCount > 0           
            
            // nextToken rather than next is used so that comments, whitespace and other lexical
            // events are reported and their tokens kept.
            eventType = parser.nextToken();      
        }//while there are more events
        }//try
        catch(Exception ex) {
            System.err.println(ex);
        	ex.printStackTrace();
        }
        tokenStream.setReadOnly();
        return tokenStream;
    }

    
    /**
     * With no namespace URI the prefix is dropped as well, so ("", "b", "x") gives a QName with
     * empty URI and empty prefix.
     */
    private static QName makeQName(String nsURI, String localName, String prefix) {
        if (nsURI == null || "".equals(nsURI)) { 
            nsURI = ""; 
            prefix="";
        }
        // Null and empty prefixes are both turned into "", the form QName expects for no prefix.
        if (prefix == null || "".equals(prefix)) { 
            prefix = "";
        }
        // A missing local name becomes "???" so that the QName can still be built.
        if (localName == null || "".equals(localName))  {  
            localName = "???";
        }           
        return new javax.xml.namespace.QName(nsURI, localName , prefix);    
    }
     
    /**
     * Converts the collected records into diagnostics, each covering its node's span or, lacking a
     * node, its token's range.
     */
    private void addDiagnostics(Ast ast, List<DiagnosticInfo> diags)
    {
        DiagnosticList dl = ast.getDiagnosticList(false);
        Iterator it = diags.iterator();
        while (it.hasNext()) {
            DiagnosticInfo d = (DiagnosticInfo)it.next();
            // Both stay 0 only when a record has neither node nor token.
            int start = 0;
            int end = 0;
            if (d._node != null) { 
                start = (d._node.getStartingOffset());
                end = d._node.getEndingOffset();
            }
            else if (d._token != null) { 
                start = (d._token.getStartingOffset());
                end = d._token.getEndingOffset();
            }
            else { 
                assert(false): "diagnostic exists without ast node or token";
            }                
            // Severity comes from the record, which is ERROR unless set otherwise.
            dl.add(start, end, d._key, d._args, d._severity, d._bundle);           
        }
    }
        
    /**
     * Prints a token's name, looked up in tkNames by its type code, together with its lexeme to
     * standard error.
     */
    private void printToken(int tk, IToken tok)
    {
        System.err.println("got token " + tkNames[tk] + ".  lexeme = " + tok.getLexeme());            
    }
    
    
    
    /**
     * Indexed by token type code, matching the numbers used in the token switch of lexAndParse.
     */
    String[] tkNames = new String[] {
        "TK_UNDEFINED", //0     
        "TK_LT",        //1
        "TK_GT",        //2
        "TK_LTS",       //3
        "TK_SGT",       //4
        "TK_ELMPREFIX", //5
        "TK_ELMCOLON",  //6
        "TK_ELMNAME",   //7
        "TK_ATTPREFIX", //8
        "TK_ATTCOLON",  //9
        "TK_ATTNAME ",  //10
        "TK_XMLNS ",    //11
        "TK_NSCOLON ",  //12
        "TK_NSPREFIX ", //13
        "TK_SPACE ",    //14
        "TK_EQUAL ",    //15
        "TK_QUOT ",     //16
        "TK_ATTVALUE ", //17
        "TK_NSURI ",    //18
        "TK_PISTART ",  //19
        "TK_PIVALUE ",  //20
        "TK_PIEND ",    //21
        "TK_COMMENTSTART ", //22
        "TK_COMMENTVALUE ", //23
        "TK_COMMENTEND ",   //24
        "TK_ENTITYREF ",    //25
        "TK_TEXT ",         //26
        "TK_CDATASTART ",   //27
        "TK_CDATATEXT ",    //28
        "TK_CDATAEND ",     //29
        "TK_DOCDECL ",      //30
        "TK_IGWSPAGE ",     //31
        "TK_NSEQUAL ",      //32
        "TK_NSQUOT ",       //33
        "TK_ERROR "};       //34
    
    /**
     * Supplies the text buffer to the parser as a Reader, copying straight from the buffer on each
     * read without buffering of its own.
     */
    private final class BufferReader extends Reader 
    {
        private final ITextBuffer _textBuffer;
        private final int _bufSize;                
        private int _streamPos = 0;
        public BufferReader(ITextBuffer text) {
            _textBuffer = text;
            // The size is fixed when the reader is made, so reads cover the buffer as it was at
            // that moment.
            _bufSize = _textBuffer.getSize(); 
        }
        public void close() { }                
        public int read (char[] buf, int bufOffset, int length) {
            if (_streamPos >= _bufSize) {
                return -1;
            }
            // Returns at most what remains; with size 10, position 8 and length 4, it copies 2
            // characters and the next call returns -1.
            int readLength = _bufSize - _streamPos;
            if (length < readLength) { 
                readLength = length;
            }
            _textBuffer.getText(_streamPos, readLength, buf, bufOffset);          
            _streamPos += readLength;
            return readLength;
        }        
    }
    
    /**
     * Holds an error until its range can be computed; exactly one of _node or _token is set by
     * lexAndParse.
     */
    private static class DiagnosticInfo
    {
        IToken _token;
        XmlNode _node;
        String _key;
        Object[] _args;
        Diagnostic.Severity _severity = Diagnostic.Severity.ERROR;
        ResourceBundle _bundle;
    }
    
    /**
     * Written by lexAndParse and read by parse.
     */
    private DocumentNode _rootNode = null;
    private final IXmlLanguage _language;
}
