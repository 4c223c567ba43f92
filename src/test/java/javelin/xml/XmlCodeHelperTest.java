package javelin.xml;

import static org.junit.Assert.assertEquals;

import com.bea.compiler.ILocator;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlCodeHelperTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private XmlTestProject _project;

    @After
    public void close() {
        if (_project != null)
            _project.close();
    }

    /**
     * J40: the name of a validated element leads to its declaration in the schema, and that
     * declaration to the uses of the element in the instance.
     */
    @Test
    public void elementNameLeadsToSchemaDeclaration() throws Exception {
        String order = "<order xmlns=\"urn:po\">\n  <qty>1</qty>\n  <qty>2</qty>\n</order>\n";
        _project = new XmlTestProject(dir.getRoot(), "po.xsd", XmlTestProject.PO_XSD, "order.xml", order);
        ILocator locator = _project.check("order.xml");
        CodeHelper helper = _project.client.getCodeHelper(locator, _project.cpl);

        CodeHelper.IdentifierInfo info = helper.getIdentifierInfo(order.indexOf("qty") + 1);

        assertEquals("qty", info.getReferenceName());
        assertEquals("element", info.getReferenceCategory());
        assertEquals(_project.file("po.xsd").getIFile(), info.getFile());
        assertEquals(XmlTestProject.PO_XSD.indexOf("<xs:element name=\"qty\""), info.getOffset());
        List<StructureHelper.Range> uses = helper.getUses(info).getRanges();
        assertEquals(2, uses.size());
    }
}
