package javelin.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IApplication;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.client.ClientUtils;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.IAuthorNode;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.formatting.IColumnCounter;
import com.bea.compiler.formatting.ISourceFormatter;
import com.bea.compiler.options.IOptions;
import com.bea.languages.formatting.SourceFormatter;
import com.bea.languages.xml.IXmlProcessor;
import com.bea.languages.xml.XmlExtensionLanguage;
import com.bea.languages.xml.ast.IDocumentNode;
import com.bea.languages.xml.pointer.XmlPointer;
import com.bea.languages.xml.pointer.XmlPointer.TokenType;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.lang.StructureCode;
import com.bea.wlw.lang.XmlConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;

import javelin.CPL;
import javelin.java.JavaSourceFile;
import javelin.xml.ast.ElementNode;
import javelin.xml.ast.XmlNode;
import javelin.xml.pointer.XmlPointerRO;

import org.apache.xmlbeans.XmlObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import workshop.util.filesystem.FS;

public class XmlLanguageTest {

    /** A schema for the namespace urn:po: order (attribute id) holding qty elements of type int. */
    private static final String PO_XSD =
        "<?xml version=\"1.0\"?>\n"
        + "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:po\"\n"
        + "    xmlns=\"urn:po\" elementFormDefault=\"qualified\">\n"
        + "  <xs:element name=\"order\">\n"
        + "    <xs:complexType>\n"
        + "      <xs:sequence><xs:element name=\"qty\" type=\"xs:int\" maxOccurs=\"unbounded\"/></xs:sequence>\n"
        + "      <xs:attribute name=\"id\" type=\"xs:string\"/>\n"
        + "    </xs:complexType>\n"
        + "  </xs:element>\n"
        + "</xs:schema>\n";

    /**
     * A schema for the namespace urn:test:shop: item (attribute sku, required, of the pattern
     * ABC-123) holding label elements and a qty of 0 to 100.
     */
    private static final String SHOP_XSD =
        "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:test:shop\"\n"
        + "    xmlns=\"urn:test:shop\" elementFormDefault=\"qualified\">\n"
        + "  <xs:element name=\"item\" type=\"ItemType\"/>\n"
        + "  <xs:complexType name=\"ItemType\">\n"
        + "    <xs:sequence>\n"
        + "      <xs:element name=\"label\" type=\"xs:string\" maxOccurs=\"unbounded\"/>\n"
        + "      <xs:element name=\"qty\"><xs:simpleType><xs:restriction base=\"xs:int\">\n"
        + "        <xs:minInclusive value=\"0\"/><xs:maxInclusive value=\"100\"/></xs:restriction></xs:simpleType></xs:element>\n"
        + "    </xs:sequence>\n"
        + "    <xs:attribute name=\"sku\" use=\"required\"><xs:simpleType><xs:restriction base=\"xs:string\">\n"
        + "      <xs:pattern value=\"[A-Z]{3}-[0-9]{3}\"/></xs:restriction></xs:simpleType></xs:attribute>\n"
        + "  </xs:complexType>\n"
        + "</xs:schema>\n";

    /**
     * A schema for the namespace urn:stock: stock (of the named type StockType) holding sku
     * elements and any element of another namespace, validated if it is declared.
     */
    private static final String STOCK_XSD =
        "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:stock\"\n"
        + "    xmlns=\"urn:stock\" elementFormDefault=\"qualified\">\n"
        + "  <xs:element name=\"stock\" type=\"StockType\"/>\n"
        + "  <xs:complexType name=\"StockType\">\n"
        + "    <xs:sequence>\n"
        + "      <xs:element name=\"sku\" type=\"xs:string\" maxOccurs=\"unbounded\"/>\n"
        + "      <xs:any namespace=\"##other\" processContents=\"lax\"/>\n"
        + "    </xs:sequence>\n"
        + "  </xs:complexType>\n"
        + "</xs:schema>\n";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private ICPL _cpl;
    private ClientUtils.I _client;

    @After
    public void close() {
        if (_client != null)
            _client.closeAndWait();
    }

    /**
     * Compiles a CPL over the temporary folder holding the files (name, text, name, text, ...) in a
     * command-line Javelin (XML autoloaded), once, as a client compiles it (schemas first).
     */
    private void compile(String... namesAndTexts) throws Exception {
        compile(ClientUtils.createCommandLineJavelin(true), namesAndTexts);
    }

    /** The same in the given Javelin. */
    private void compile(IJavelin javelin, String... namesAndTexts) throws Exception {
        IApplication app = javelin.createApplication("xmltest");
        _cpl = app.createCPL("xml");
        _cpl.initializeBinaryPaths(new ArrayList());
        _cpl.setSourcePaths(new IFile[] { FS.getIFile(dir.getRoot()) });
        Set<IFile> files = new HashSet<IFile>();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            File f = new File(dir.getRoot(), namesAndTexts[i]);
            Files.write(f.toPath(), namesAndTexts[i + 1].getBytes("UTF-8"));
            files.add(FS.getIFile(f));
        }
        _cpl.addSourceFiles(files);
        _client = ClientUtils.get(app);
        _client.compile(_cpl, null);
        _client.synchronize();
    }

    private XmlSourceFile file(String name) {
        return (XmlSourceFile)_cpl.getSourceFile(FS.getIFile(new File(dir.getRoot(), name)));
    }

    private ILocator check(String name) {
        return _client.checkSourceFile((ISourceFile)file(name), null);
    }

    /**
     * A namespaced document with prefixed element names is re-indented, its attribute quotes
     * (namespace declarations included) follow the quote option, and its prolog (declaration,
     * doctype, comment, each on its own line) stays as it is.
     */
    @Test
    public void reformatsNamespacedDocument() throws Exception {
        compile("a.xml",
            "<?xml version=\"1.0\"?>\n<!DOCTYPE p:a>\n<!-- c -->\n<p:a xmlns:p=\"urn:p\" b=\"1\">\n<p:c>\n<d/>\n</p:c>\n</p:a>\n");
        XmlSourceFile file = file("a.xml");
        IOptions options = _cpl.getApplication().getJavelin().getFormattingOptions();
        options.getOption("xml.inside.quotes").setValue("xml.inside.single");
        ColumnCounter document = new ColumnCounter(file.getText());

        SourceFormatter formatter = (SourceFormatter)file.reformatDocument(0, document._text.getSize(), options,
            document);

        assertFalse(formatter.getErrorMessage(), formatter.isAborted());
        document.apply(formatter);
        assertEquals("<?xml version=\"1.0\"?>\n<!DOCTYPE p:a>\n<!-- c -->\n<p:a xmlns:p='urn:p' b='1'>\n    <p:c>\n        <d />\n    </p:c>\n</p:a>\n",
            document._text.getText());
    }

    /**
     * An instance whose root declares the schema's namespace (as the default namespace) is
     * validated; the bad int is reported on its element, and the element leads to its
     * declaration in the schema.
     */
    @Test
    public void validatesInstanceAgainstSchema() throws Exception {
        String order = "<order xmlns=\"urn:po\" id=\"7\">\n  <qty>1</qty>\n  <qty>abc</qty>\n</order>\n";
        compile("po.xsd", PO_XSD, "order.xml", order);

        XmlLocator locator = (XmlLocator)check("order.xml");

        List<Diagnostic> diags = locator.getDiagnosticList(true).get(true);
        assertEquals(1, diags.size());
        assertEquals(order.indexOf("<qty>abc"), diags.get(0).getStartingOffset());
        assertEquals(order.indexOf("\n</order>"), diags.get(0).getEndingOffset());
        ElementNode root = (ElementNode)locator.getAst().getRoot().getChildren().get(0);
        // children: the namespace declaration, id, white space, the first qty
        ElementNode qty = (ElementNode)root.getChild(3);
        BookmarkData decl = locator.getValidatingDecl(qty);
        assertEquals(file("po.xsd").getIFile(), decl.getIFile());
        assertEquals(PO_XSD.indexOf("<xs:element name=\"qty\""), decl.getAstNode().getStartingOffset());
    }

    /**
     * Compiling a CPL holding an XSD and an xsdconfig gives the CPL a schema type loader and
     * binding sources in the package the xsdconfig names.
     */
    @Test
    public void compilesSchemaAndGeneratesBindings() throws Exception {
        compile("po.xsd", PO_XSD, "po.xsdconfig",
            "<xb:config xmlns:xb=\"http://xml.apache.org/xmlbeans/2004/02/xbean/config\">\n"
            + "  <xb:namespace uri=\"urn:po\"><xb:package>com.acme.po</xb:package></xb:namespace>\n"
            + "</xb:config>\n");

        assertNotNull(_cpl.getSchemaTypeLoader().findElement(new QName("urn:po", "order")));
        List<String> generated = new ArrayList<String>();
        for (JavaSourceFile f : ((CPL)_cpl).getGeneratedSchemaBindingFiles()) {
            String path = f.getIFile().getURI().getPath();
            generated.add(path.substring(path.indexOf("/com/")));
        }
        assertTrue(generated.toString(), generated.contains("/com/acme/po/OrderDocument.java"));
    }

    /**
     * The AST of a document with a default and a prefixed namespace declaration loads into
     * an XmlObject holding the same infoset.
     */
    @Test
    public void loadsAstIntoXmlObject() throws Exception {
        compile("a.xml",
            "<?xml version=\"1.0\"?>\n<a xmlns=\"urn:d\" xmlns:p=\"urn:p\" p:x=\"1\"><!-- c --><p:b>t</p:b></a>\n");
        XmlSourceFile file = file("a.xml");
        DiagnosticList diags = new DiagnosticList(file.getLanguage(), file.getAst().getTokenStream().getAbsoluteLineInfo());

        XmlObject xo = XmlObjectLoader.load(file, diags);

        assertEquals("<a p:x=\"1\" xmlns=\"urn:d\" xmlns:p=\"urn:p\"><p:b>t</p:b></a>", xo.xmlText());
        assertEquals(file.getIFile().getURI().toString(), xo.documentProperties().getSourceName());
    }

    /**
     * The name of a validated element leads to its declaration in the schema, and that
     * declaration to the uses of the element in the instance.
     */
    @Test
    public void elementNameLeadsToSchemaDeclaration() throws Exception {
        String order = "<order xmlns=\"urn:po\">\n  <qty>1</qty>\n  <qty>2</qty>\n</order>\n";
        compile("po.xsd", PO_XSD, "order.xml", order);
        CodeHelper helper = _client.getCodeHelper(check("order.xml"), _cpl);

        CodeHelper.IdentifierInfo info = helper.getIdentifierInfo(order.indexOf("qty") + 1);

        assertEquals("qty", info.getReferenceName());
        assertEquals("element", info.getReferenceCategory());
        assertEquals(file("po.xsd").getIFile(), info.getFile());
        assertEquals(PO_XSD.indexOf("<xs:element name=\"qty\""), info.getOffset());
        List<StructureHelper.Range> uses = helper.getUses(info).getRanges();
        assertEquals(2, uses.size());
    }

    /**
     * A pointer walks a namespaced document token by token, namespace declarations
     * included, and moves by elements and attributes.
     */
    @Test
    public void pointerWalksNamespacedDocument() throws Exception {
        compile("a.xml", "<p:a xmlns:p=\"urn:p\" x=\"1\"><p:b>t</p:b><!--c--></p:a>");
        XmlPointer pointer = XmlPointerRO.newInstance((IDocumentNode)file("a.xml").getAst().getRoot());

        List<TokenType> tokens = new ArrayList<TokenType>();
        for (TokenType t = pointer.currentTokenType(); t != TokenType.NONE; t = pointer.toNextToken())
            tokens.add(t);

        assertEquals(Arrays.asList(TokenType.STARTDOC, TokenType.START, TokenType.NAMESPACE, TokenType.ATTR,
            TokenType.START, TokenType.TEXT, TokenType.END, TokenType.COMMENT, TokenType.END,
            TokenType.ENDDOC), tokens);
        pointer.toStartDoc();
        assertEquals("t", pointer.getTextValue());
        assertTrue(pointer.toFirstChild());
        assertEquals(new QName("urn:p", "a"), pointer.getName());
        assertEquals("1", pointer.getAttributeText(new QName("x")));
        assertEquals(TokenType.NAMESPACE, pointer.toNextToken());
        assertEquals(new QName("urn:p", "p"), pointer.getName());
        pointer.toParent();
        assertTrue(pointer.toChild(new QName("urn:p", "b")));
        assertEquals(TokenType.ATTR, pointer.prevTokenType());
    }

    /**
     * The AST reads as StAX events; names carry their namespaces, prefixes (the default one
     * included) resolve through the declarations in scope, and an element's text is its markup.
     */
    @Test
    public void readsAstAsStaxEvents() throws Exception {
        String text = "<p:a xmlns:p=\"urn:p\" xmlns=\"urn:d\" x=\"1\">t<b/></p:a>";
        compile("a.xml", text);
        AstXMLStreamReader reader = new AstXMLStreamReader((XmlNode)file("a.xml").getAst().getRoot());

        List<Integer> events = new ArrayList<Integer>();
        while (reader.hasNext()) {
            events.add(reader.next());
            if (reader.getEventType() == XMLStreamConstants.START_ELEMENT && events.size() == 2) {
                assertEquals(new QName("urn:p", "a"), reader.getName());
                assertEquals("1", reader.getAttributeValue(null, "x"));
                assertEquals(text, reader.getElementText());
            }
            if (reader.getEventType() == XMLStreamConstants.START_ELEMENT && events.size() > 2) {
                assertEquals(new QName("urn:d", "b"), reader.getName());
                assertEquals("urn:p", reader.getNamespaceURI("p"));
                assertEquals("urn:d", reader.getNamespaceURI(""));
            }
        }

        assertEquals(Arrays.asList(XMLStreamConstants.START_DOCUMENT, XMLStreamConstants.START_ELEMENT,
            XMLStreamConstants.NAMESPACE, XMLStreamConstants.NAMESPACE, XMLStreamConstants.CHARACTERS,
            XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT, XMLStreamConstants.END_ELEMENT,
            XMLStreamConstants.END_DOCUMENT), events);
    }

    /**
     * The outline of a document: elements with their names, attributes and text with their
     * values; namespace declarations, comments and processing instructions are left out.
     */
    @Test
    public void buildsOutline() throws Exception {
        compile("a.xml", "<?xml version=\"1.0\"?>\n<p:a xmlns:p=\"urn:p\" x=\"1\"><!--c--><?pi d?><b>t</b></p:a>\n");
        OutlineBuilder outline = new OutlineBuilder();

        _client.getStructureHelper((ISourceFile)file("a.xml")).createStructure(outline);

        assertEquals("(DOCUMENT (ELEMENT {urn:p}a (ATTRIBUTE x=1) (ELEMENT b (TEXT=t))))",
            outline._root.toString());
        StructureHelper helper = _client.getStructureHelper((ISourceFile)file("a.xml"));
        List<OutlineNode> nodes = outline._nodes;
        assertEquals(Arrays.asList(new QName("urn:p", "a"), new QName("x"), "1", "t", null),
            Arrays.asList(helper.getSourceValue(nodes.get(1), XmlConstants.NAMEPROP),
                helper.getSourceValue(nodes.get(2), XmlConstants.NAMEPROP),
                helper.getSourceValue(nodes.get(2), XmlConstants.TEXTPROP),
                helper.getSourceValue(nodes.get(4), XmlConstants.TEXTPROP),
                helper.getSourceValue(nodes.get(1), XmlConstants.TEXTPROP)));
    }

    /**
     * An element holding an element with text and an empty one, added through the
     * outline, is printed with its children on their own lines, one level deeper each.
     */
    @Test
    public void addsChildThroughOutline() throws Exception {
        String text = "<a>\n  <b/>\n</a>\n";
        compile("a.xml", text);
        XmlSourceFile file = file("a.xml");
        XmlNode a = (XmlNode)file.getAst().getRoot().getChildren().get(0);
        AuthorNode c = new AuthorNode(new QName("c"), null, new AuthorNode(new QName("d"), "t"),
            new AuthorNode(new QName("e"), null));

        StructureHelper.EditInfo edit = _client.getStructureHelper((ISourceFile)file)
            .addChild(new OutlineNode(XmlConstants.ELEMENT, a), c, 1, "  ");

        assertEquals(text.indexOf("\n"), edit._offset);
        assertEquals("\n  <c>\n    <d>t</d>\n    <e></e>\n  </c>\n  \n  ", edit._insertText);

        // An index equal to the document's child count appends after its last child.
        compile("b.xml", "<b/>");
        AuthorNode z = new AuthorNode(new QName("z"), null);
        z._props.put(IAuthorNode.INDEX, 1);
        edit = _client.getStructureHelper((ISourceFile)file("b.xml"))
            .addChild(new OutlineNode(XmlConstants.DOCUMENT, (XmlNode)file("b.xml").getAst().getRoot()), z, 0, "");
        assertEquals(4, edit._offset);
    }

    /** A schema error is reported once, on the attribute that causes it, also in a folder with a space. */
    @Test
    public void schemaErrorAtItsNode() throws Exception {
        String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:a\">\n"
            + "  <xs:element name=\"e\" type=\"xs:nope\"/>\n</xs:schema>\n";
        dir.newFolder("sp ace");
        compile("sp ace/a.xsd", xsd);

        List<Diagnostic> errors = check("sp ace/a.xsd").getDiagnosticList(true).get(true, Diagnostic.Severity.IDE_ERROR);

        assertEquals(1, errors.size());
        assertEquals(xsd.indexOf("type="), errors.get(0).getStartingOffset());
        assertEquals(xsd.indexOf("/>"), errors.get(0).getEndingOffset());
    }

    /**
     * A malformed document gives parser diagnostics and no exception, and a compile leaves them
     * with the CPL, where a caller (CmdCompiler -nocompile) reads them; its tokens still cover
     * the whole text, in order.
     */
    @Test
    public void malformedDocumentGivesDiagnostics() throws Exception {
        String text = "<order>\n  <qty id>1]]></qty><!-- a -- b -->\n  <qty>2\n";
        compile("order.xml", text);

        List<Diagnostic> diags = _cpl.getFilesWithDiagnostics().get(file("order.xml")).get(true);
        assertEquals(5, diags.size());
        assertEquals("The element <order> is not closed.", diags.get(0).getMessage());
        assertEquals("The attribute id has no value.", diags.get(1).getMessage());
        assertEquals(text.indexOf("<qty id"), diags.get(1).getStartingOffset());
        assertEquals("']]>' is not allowed in text.", diags.get(2).getMessage());
        assertEquals(text.indexOf("1]]>"), diags.get(2).getStartingOffset());
        assertEquals("A comment may not hold '--' nor end with '-'.", diags.get(3).getMessage());
        assertEquals("The element <qty> is not closed.", diags.get(4).getMessage());
        assertEquals(text.lastIndexOf("<qty>"), diags.get(4).getStartingOffset());
        IAst ast = file("order.xml").getAst();
        StringBuilder tokens = new StringBuilder();
        for (Iterator it = ast.getTokenStream().getIterator(0, false); it.hasNext();)
            tokens.append(((IToken)it.next()).getLexeme());
        assertEquals(text, tokens.toString());
    }

    /**
     * Attribute values are validated, and an attribute's name leads to its declaration; content
     * written with character references is validated as the characters they stand for.
     */
    @Test
    public void validatesAttributesAndReferencedCharacters() throws Exception {
        String item = "<item xmlns=\"urn:test:shop\" sku=\"xyz-9\">\n  <label>a</label>\n  <qty>2&#48;&#48;</qty>\n</item>\n";
        compile("shop.xsd", SHOP_XSD, "item.xml", item);

        ILocator locator = check("item.xml");

        List<Diagnostic> diags = locator.getDiagnosticList(true).get(true);
        assertEquals(2, diags.size());
        assertTrue(diags.get(0).getMessage(), diags.get(0).getMessage().contains("'xyz-9' does not match pattern"));
        assertEquals(item.indexOf("<qty>"), diags.get(1).getStartingOffset());
        CodeHelper.IdentifierInfo info = _client.getCodeHelper(locator, _cpl).getIdentifierInfo(item.indexOf("sku") + 1);
        assertEquals("attribute", info.getReferenceCategory());
        assertEquals(SHOP_XSD.indexOf("<xs:attribute name=\"sku\""), info.getOffset());
    }

    /** An instance of a schema without a target namespace is validated, with no namespace declared. */
    @Test
    public void validatesNoNamespaceInstance() throws Exception {
        compile("config.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
            + "  <xs:element name=\"config\"><xs:complexType><xs:sequence>\n"
            + "    <xs:element name=\"port\" type=\"xs:decimal\"/></xs:sequence></xs:complexType></xs:element>\n"
            + "</xs:schema>\n", "config.xml", "<config><port>eighty</port></config>\n");

        List<Diagnostic> diags = check("config.xml").getDiagnosticList(true).get(true);

        assertEquals(1, diags.size());
        assertTrue(diags.get(0).getMessage(), diags.get(0).getMessage().contains("Invalid decimal value"));
    }

    /**
     * The root element leads to its global declaration, and the uses of a declaration cover the
     * names of its elements; an element that a lax wildcard let pass unvalidated has no schema
     * type and leads nowhere.
     */
    @Test
    public void rootLeadsToElementAndUsesCoverNames() throws Exception {
        String stock = "<stock xmlns=\"urn:stock\" xmlns:l=\"urn:loc\">\n  <sku>a</sku>\n  <sku>b</sku>\n"
            + "  <l:city>c</l:city>\n</stock>\n";
        compile("stock.xsd", STOCK_XSD, "stock.xml", stock);
        XmlLocator locator = (XmlLocator)check("stock.xml");
        CodeHelper helper = _client.getCodeHelper(locator, _cpl);

        assertEquals(STOCK_XSD.indexOf("<xs:element name=\"stock\""), helper.getIdentifierInfo(1).getOffset());
        Set<String> uses = new HashSet<String>();
        List<StructureHelper.Range> ranges = helper.getUses(helper.getIdentifierInfo(stock.indexOf("sku"))).getRanges();
        for (StructureHelper.Range r : ranges)
            uses.add(stock.substring(r.start, r.end) + "@" + r.start);
        assertEquals(new HashSet<String>(Arrays.asList("sku@" + stock.indexOf("sku"),
            "sku@" + stock.indexOf("sku", stock.indexOf("<sku>b")))), uses);
        ElementNode city = (ElementNode)locator.getAst().getRoot().getChildren().get(0).getChildren().get(7);
        assertEquals("city", city.getQName().getLocalPart());
        assertNull(locator.getSchemaType(city));
        assertNull(helper.getIdentifierInfo(stock.indexOf("city")));
    }

    /**
     * A check of a valid schema reports nothing (it writes no binary files), and the generated
     * document class maps to the declaration of its document element.
     */
    @Test
    public void schemaCheckMapsDocumentClassToElement() throws Exception {
        compile("stock.xsd", STOCK_XSD);

        ILocator locator = check("stock.xsd");

        assertEquals(0, locator.getDiagnosticList(true).get(true).size());
        assertEquals(STOCK_XSD.indexOf("<xs:element name=\"stock\""), _client.getCodeHelper(locator, _cpl)
            .getMirrorStartingOffset(_client.getTypeDeclaration("stock.StockDocument", _cpl)));
    }

    /**
     * CDATA sections and references read as the characters they stand for, and attribute values
     * with their references replaced: in the loaded XmlObject, through a pointer (which steps
     * over the doctype both ways) and as StAX events, where every start tag, also one after an
     * end tag, is a start element.
     */
    @Test
    public void readersGiveCharactersOfReferencesAndCData() throws Exception {
        compile("a.xml", "<!DOCTYPE item>\n<item sku=\"ABC&#45;123\"><label>Tom &amp; Jerry &#65;</label>"
            + "<label><![CDATA[<raw>]]></label></item>\n");
        XmlSourceFile file = file("a.xml");
        DiagnosticList diags = new DiagnosticList(file.getLanguage(), file.getAst().getTokenStream().getAbsoluteLineInfo());

        assertEquals("<item sku=\"ABC-123\"><label>Tom &amp; Jerry A</label><label>&lt;raw></label></item>",
            XmlObjectLoader.load(file, diags).xmlText());

        XmlPointer pointer = XmlPointerRO.newInstance((IDocumentNode)file.getAst().getRoot());
        List<TokenType> tokens = new ArrayList<TokenType>();
        for (TokenType t = pointer.currentTokenType(); t != TokenType.NONE; t = pointer.toNextToken())
            tokens.add(t);
        assertEquals(Arrays.asList(TokenType.STARTDOC, TokenType.START, TokenType.ATTR, TokenType.START,
            TokenType.TEXT, TokenType.TEXT, TokenType.TEXT, TokenType.TEXT, TokenType.END, TokenType.START,
            TokenType.TEXT, TokenType.END, TokenType.END, TokenType.ENDDOC), tokens);
        pointer.toStartDoc();
        assertEquals("Tom & Jerry A<raw>", pointer.getTextValue());
        assertTrue(pointer.toFirstChild());
        assertEquals("ABC-123", pointer.getAttributeText(new QName("sku")));
        assertEquals(TokenType.STARTDOC, pointer.toPrevToken());

        AstXMLStreamReader reader = new AstXMLStreamReader((XmlNode)file.getAst().getRoot());
        StringBuilder text = new StringBuilder();
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT)
                text.append(reader.isStartElement() ? "<" + reader.getAttributeValue(null, "sku") + ">" : "!");
            else if (reader.isCharacters() || event == XMLStreamConstants.CDATA)
                text.append(reader.getText());
        }
        assertEquals("<ABC-123><null>Tom & Jerry A<null><raw>", text.toString());
    }

    /**
     * The processor of an XML extension language answers an extra-info request on one of its
     * files.
     */
    @Test
    public void extensionProcessorGivesExtraInfo() throws Exception {
        IJavelin javelin = ClientUtils.createCommandLineJavelin(true);
        ShopLanguage shop = new ShopLanguage(javelin);
        javelin.addLanguage(shop);
        compile(javelin, "a.shop", "<item/>");

        Object info = _client.getExtraInfo((ISourceFile)_cpl.getSourceFile(FS.getIFile(new File(dir.getRoot(), "a.shop"))),
            shop, "price", new Object[] { "x" });

        assertEquals("xml price x", info);
    }

    /** A reformat of a range leaves the elements outside it as they are. */
    @Test
    public void reformatsOnlyTheRange() throws Exception {
        compile("a.xml", "<a>\n<b>\n<c/>\n</b>\n<d/>\n</a>\n");
        XmlSourceFile file = file("a.xml");
        ColumnCounter document = new ColumnCounter(file.getText());
        int d = file.getText().getText().indexOf("<d/>");

        SourceFormatter formatter = (SourceFormatter)file.reformatDocument(d, 4,
            _cpl.getApplication().getJavelin().getFormattingOptions(), document);

        document.apply(formatter);
        assertEquals("<a>\n<b>\n<c/>\n</b>\n    <d />\n</a>\n", document._text.getText());
    }

    /**
     * An element added through the outline after the first outline child of an element with
     * namespace declarations goes after that child; its prefix, its attribute (before its text)
     * and its escaped text and value are written.
     */
    @Test
    public void addsPrefixedChildAfterNamespaces() throws Exception {
        String text = "<notes xmlns=\"urn:notes\" xmlns:m=\"urn:meta\">\n  <a/>\n</notes>\n";
        compile("n.xml", text);
        XmlSourceFile file = file("n.xml");
        XmlNode notes = (XmlNode)file.getAst().getRoot().getChildren().get(0);
        AuthorNode title = new AuthorNode(new QName("title"), "Bob's");
        title._code = XmlConstants.ATTRIBUTE;
        AuthorNode tag = new AuthorNode(new QName("urn:meta", "tag", "m"), "R&D", title);
        tag._props.put(IAuthorNode.INDEX, 1);

        StructureHelper.EditInfo edit = _client.getStructureHelper((ISourceFile)file)
            .addChild(new OutlineNode(XmlConstants.ELEMENT, notes), tag, 1, "  ");

        assertEquals(text.indexOf("<a/>"), edit._offset);
        assertEquals("\n  <m:tag title='Bob&apos;s' >R&amp;D</m:tag>\n  \n  ", edit._insertText);

        // index 0 is the start of the body, also after an attribute
        String second = "<notes xmlns=\"urn:n\" x=\"1\">\n  <a/>\n</notes>\n";
        compile("s.xml", second);
        tag._props.put(IAuthorNode.INDEX, 0);
        edit = _client.getStructureHelper((ISourceFile)file("s.xml")).addChild(
            new OutlineNode(XmlConstants.ELEMENT, (XmlNode)file("s.xml").getAst().getRoot().getChildren().get(0)), tag, 0, "  ");
        assertEquals(second.indexOf(">") + 1, edit._offset);
    }

    /**
     * A pointer moves as an XmlCursor does: to a cursor at its own position, over namespace
     * declarations between attributes both ways, and a namespace declaration's text is its URI.
     */
    @Test
    public void pointerMovesAsXmlCursor() throws Exception {
        compile("a.xml", "<r xmlns=\"urn:a\" x=\"1\" xmlns:p=\"urn:p\" y=\"2\" p:z=\"3\"/>");
        IDocumentNode root = (IDocumentNode)file("a.xml").getAst().getRoot();
        XmlPointer pointer = XmlPointerRO.newInstance(root);

        assertTrue(pointer.toCursor(XmlPointerRO.newInstance(root)));
        pointer.toFirstChild();
        assertEquals(TokenType.NAMESPACE, pointer.toNextToken());
        assertEquals("urn:a", pointer.getTextValue());
        pointer.toParent();
        pointer.toFirstAttribute();
        List<String> names = new ArrayList<String>();
        do
            names.add(pointer.getName().getLocalPart());
        while (pointer.toNextAttribute());
        do
            names.add(pointer.getName().getLocalPart());
        while (pointer.toPrevAttribute());
        assertEquals(Arrays.asList("x", "y", "z", "z", "y", "x"), names);
    }

    /**
     * The document being formatted (without tabs), edited change by change as a client applies
     * them: later changes read their columns from the edited text.
     */
    static final class ColumnCounter implements IColumnCounter {
        ITextBuffer _text;
        ColumnCounter(ITextBuffer text) {
            _text = text;
        }
        void apply(SourceFormatter formatter) {
            for (int i = 0; i < formatter.size(); i++) {
                ISourceFormatter.Change c = formatter.getChange(i);
                _text = _text.createTextBuffer(c.getOffset(), c.getRemovalLength(), c.getInsertionText());
                formatter.reflectChange(i);
            }
        }
        public int columnFromOffset(int offset, int tabWidth) {
            int col = 0;
            while (offset - col > 0 && _text.getChar(offset - col - 1) != '\n')
                col++;
            return col;
        }
        public ITextBuffer getTextBuffer() {
            return _text;
        }
        public String indentString(int targetColumns, int tabUse) {
            return indentString(targetColumns, tabUse, 0);
        }
        public String indentString(int targetColumns, int tabUse, int currentColumn) {
            StringBuilder sb = new StringBuilder();
            for (int i = currentColumn; i < targetColumns; i++)
                sb.append(' ');
            return sb.toString();
        }
        public boolean offsetBeginsOwnLine(int offset) {
            return columnFromOffset(offset, 4) == 0 || _text.getText(offset - columnFromOffset(offset, 4),
                columnFromOffset(offset, 4)).trim().length() == 0;
        }
    }

    /** An element (or attribute) to add: its name, its text (value) or null, and its children. */
    static final class AuthorNode implements IAuthorNode {
        final Map<StructureCode, Object> _props = new HashMap<StructureCode, Object>();
        StructureCode _code = XmlConstants.ELEMENT;
        final List<AuthorNode> _children;
        AuthorNode(QName name, String text, AuthorNode... children) {
            _props.put(XmlConstants.NAMEPROP, name);
            _props.put(XmlConstants.TEXTPROP, text);
            _children = Arrays.asList(children);
        }
        public StructureCode getTypeCode() {
            return _code;
        }
        public Map getPropertySourceValues() {
            return _props;
        }
        public Map getPropertyCompilerValues() {
            return null;
        }
        public Object getPropertySourceValue(StructureCode code) {
            return _props.get(code);
        }
        public Object getPropertyCompilerValue(StructureCode code) {
            return null;
        }
        public List getChildren() {
            return _children;
        }
        public IAstNode getCookie() {
            return null;
        }
    }

    /** An XML extension language whose processor answers a request with its CPL's name, the request and its argument. */
    static final class ShopLanguage extends XmlExtensionLanguage {
        ShopLanguage(IJavelin javelin) {
            super(javelin, "shop");
        }
        public LanguageType getLanguageType() {
            return LanguageType.ROOT_ONLY;
        }
        public IXmlProcessor getProcessor(IFile file, ICPL cpl) {
            return new IXmlProcessor() {
                public ICheckResult check(IXmlEnvironment env) {
                    return null;
                }
                public Object getExtraInfo(IXmlEnvironment env, Object request, Object[] args) {
                    return env.getCPL().getName() + " " + request + " " + args[0];
                }
                public void deleteSource() {
                }
            };
        }
    }

    /** Prints the outline as nested lists. */
    static final class OutlineBuilder implements IStructureBuilder {
        OutlineNode _root;
        final List<OutlineNode> _nodes = new ArrayList<OutlineNode>();
        public IStructureNode createNode(StructureCode typeCode, IAstNode cookie) {
            OutlineNode n = new OutlineNode(typeCode, cookie);
            if (_root == null)
                _root = n;
            _nodes.add(n);
            return n;
        }
        public void setProperty(IStructureNode node, StructureCode code, Object value) {
            if (code == XmlConstants.NAMEPROP)
                ((OutlineNode)node)._text.append(" ").append(value);
            else if (code == XmlConstants.TEXTPROP)
                ((OutlineNode)node)._text.append("=").append(value);
        }
        public void addChild(IStructureNode parent, IStructureNode child) {
            ((OutlineNode)parent)._text.append(" ").append(child);
        }
    }

    static final class OutlineNode implements IStructureNode {
        final StructureCode _code;
        final IAstNode _cookie;
        final StringBuilder _text = new StringBuilder();
        OutlineNode(StructureCode code, IAstNode cookie) {
            _code = code;
            _cookie = cookie;
        }
        public StructureCode getTypeCode() {
            return _code;
        }
        public IAstNode getCookie() {
            return _cookie;
        }
        public String toString() {
            String name = _code.toString();
            return "(" + name.substring(name.lastIndexOf('.') + 1) + _text + ")";
        }
    }
}
