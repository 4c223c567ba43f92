package javelin.xml.pointer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.languages.xml.ast.IDocumentNode;
import com.bea.languages.xml.pointer.XmlPointer;
import com.bea.languages.xml.pointer.XmlPointer.TokenType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import javelin.xml.XmlTestProject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlPointerROTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private XmlTestProject _project;

    @After
    public void close() {
        if (_project != null)
            _project.close();
    }

    /**
     * J41: a pointer walks a namespaced document token by token, namespace declarations
     * included, and moves by elements and attributes.
     */
    @Test
    public void walksNamespacedDocument() throws Exception {
        _project = new XmlTestProject(dir.getRoot(), "a.xml",
            "<p:a xmlns:p=\"urn:p\" x=\"1\"><p:b>t</p:b><!--c--></p:a>");
        IDocumentNode root = (IDocumentNode)_project.file("a.xml").getAst().getRoot();
        XmlPointer pointer = XmlPointerRO.newInstance(root);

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
}
