package javelin.xml;

import static org.junit.Assert.assertEquals;

import com.bea.compiler.DiagnosticList;

import org.apache.xmlbeans.XmlObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlObjectLoaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private XmlTestProject _project;

    @After
    public void close() {
        if (_project != null)
            _project.close();
    }

    /**
     * J39: the AST of a document with a default and a prefixed namespace declaration loads into
     * an XmlObject holding the same infoset.
     */
    @Test
    public void loadsAstIntoXmlObject() throws Exception {
        _project = new XmlTestProject(dir.getRoot(), "a.xml",
            "<?xml version=\"1.0\"?>\n<a xmlns=\"urn:d\" xmlns:p=\"urn:p\" p:x=\"1\"><!-- c --><p:b>t</p:b></a>\n");
        XmlSourceFile file = _project.file("a.xml");
        DiagnosticList diags = new DiagnosticList(file.getLanguage(), file.getAst().getTokenStream().getAbsoluteLineInfo());

        XmlObject xo = XmlObjectLoader.load(file, diags);

        assertEquals("<a p:x=\"1\" xmlns=\"urn:d\" xmlns:p=\"urn:p\"><p:b>t</p:b></a>", xo.xmlText());
        assertEquals(file.getIFile().getURI().toString(), xo.documentProperties().getSourceName());
    }
}
