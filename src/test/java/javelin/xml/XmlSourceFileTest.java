package javelin.xml;

import static org.junit.Assert.assertEquals;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAst;
import com.bea.compiler.ILocator;
import com.bea.compiler.IToken;

import java.util.Iterator;
import java.util.List;

import javelin.xml.ast.ElementNode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlSourceFileTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private XmlTestProject _project;

    @After
    public void close() {
        if (_project != null)
            _project.close();
    }

    /**
     * J37: an instance whose root declares the schema's namespace (as the default namespace) is
     * validated; the bad int is reported on its element, and the element leads to its
     * declaration in the schema.
     */
    @Test
    public void validatesInstanceAgainstSchema() throws Exception {
        String order = "<order xmlns=\"urn:po\" id=\"7\">\n  <qty>1</qty>\n  <qty>abc</qty>\n</order>\n";
        _project = new XmlTestProject(dir.getRoot(), "po.xsd", XmlTestProject.PO_XSD, "order.xml", order);

        XmlLocator locator = (XmlLocator)_project.check("order.xml");

        List<Diagnostic> diags = locator.getDiagnosticList(true).get(true);
        assertEquals(1, diags.size());
        assertEquals(order.indexOf("<qty>abc"), diags.get(0).getStartingOffset());
        assertEquals(order.indexOf("\n</order>"), diags.get(0).getEndingOffset());
        ElementNode root = (ElementNode)locator.getAst().getRoot().getChildren().get(0);
        // children: the namespace declaration, id, white space, the first qty
        ElementNode qty = (ElementNode)root.getChild(3);
        BookmarkData decl = locator.getValidatingDecl(qty);
        assertEquals(_project.file("po.xsd").getIFile(), decl.getIFile());
        assertEquals(XmlTestProject.PO_XSD.indexOf("<xs:element name=\"qty\""),
            decl.getAstNode().getStartingOffset());
    }

    /**
     * A malformed document gives parser diagnostics and no exception; its tokens still cover the
     * whole text, in order.
     */
    @Test
    public void malformedDocumentGivesDiagnostics() throws Exception {
        String text = "<order>\n  <qty id>1</qty>\n  <qty>2\n";
        _project = new XmlTestProject(dir.getRoot(), "order.xml", text);

        ILocator locator = _project.check("order.xml");

        List<Diagnostic> diags = locator.getDiagnosticList(true).get(true);
        assertEquals(3, diags.size());
        assertEquals("The element <order> is not closed.", diags.get(0).getMessage());
        assertEquals("The attribute id has no value.", diags.get(1).getMessage());
        assertEquals(text.indexOf("<qty id"), diags.get(1).getStartingOffset());
        assertEquals("The element <qty> is not closed.", diags.get(2).getMessage());
        assertEquals(text.lastIndexOf("<qty>"), diags.get(2).getStartingOffset());
        IAst ast = locator.getAst();
        StringBuilder tokens = new StringBuilder();
        for (Iterator it = ast.getTokenStream().getIterator(0, false); it.hasNext();)
            tokens.append(((IToken)it.next()).getLexeme());
        assertEquals(text, tokens.toString());
    }
}
