package javelin.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.Diagnostic;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import javelin.CPL;
import javelin.java.JavaSourceFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TypeSystemFactoryTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private XmlTestProject _project;

    @After
    public void close() {
        if (_project != null)
            _project.close();
    }

    /**
     * J38: compiling a CPL holding an XSD and an xsdconfig gives the CPL a schema type loader and
     * binding sources in the package the xsdconfig names.
     */
    @Test
    public void compilesSchemaAndGeneratesBindings() throws Exception {
        _project = new XmlTestProject(dir.getRoot(), "po.xsd", XmlTestProject.PO_XSD, "po.xsdconfig",
            "<xb:config xmlns:xb=\"http://xml.apache.org/xmlbeans/2004/02/xbean/config\">\n"
            + "  <xb:namespace uri=\"urn:po\"><xb:package>com.acme.po</xb:package></xb:namespace>\n"
            + "</xb:config>\n");

        assertNotNull(_project.cpl.getSchemaTypeLoader().findElement(new QName("urn:po", "order")));
        List<String> generated = new ArrayList<String>();
        for (JavaSourceFile f : ((CPL)_project.cpl).getGeneratedSchemaBindingFiles()) {
            String path = f.getIFile().getURI().getPath();
            generated.add(path.substring(path.indexOf("/com/")));
        }
        assertTrue(generated.toString(), generated.contains("/com/acme/po/OrderDocument.java"));
    }

    /** A schema error is reported once, on the attribute that causes it. */
    @Test
    public void schemaErrorAtItsNode() throws Exception {
        String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:a\">\n"
            + "  <xs:element name=\"e\" type=\"xs:nope\"/>\n</xs:schema>\n";
        _project = new XmlTestProject(dir.getRoot(), "a.xsd", xsd);

        List<Diagnostic> errors = _project.check("a.xsd").getDiagnosticList(true).get(true,
            Diagnostic.Severity.IDE_ERROR);

        assertEquals(1, errors.size());
        assertEquals(xsd.indexOf("type="), errors.get(0).getStartingOffset());
        assertEquals(xsd.indexOf("/>"), errors.get(0).getEndingOffset());
    }
}
