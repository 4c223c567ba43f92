package javelin.xml;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;

import javelin.xml.ast.XmlNode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AstXMLStreamReaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private XmlTestProject _project;

    @After
    public void close() {
        if (_project != null)
            _project.close();
    }

    /**
     * J42: the AST reads as StAX events; names carry their namespaces, prefixes (the default one
     * included) resolve through the declarations in scope, and an element's text is its markup.
     */
    @Test
    public void readsAstAsStaxEvents() throws Exception {
        String text = "<p:a xmlns:p=\"urn:p\" xmlns=\"urn:d\" x=\"1\">t<b/></p:a>";
        _project = new XmlTestProject(dir.getRoot(), "a.xml", text);
        AstXMLStreamReader reader =
            new AstXMLStreamReader((XmlNode)_project.file("a.xml").getAst().getRoot());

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
}
