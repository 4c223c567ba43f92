package javelin.xml;

import static org.junit.Assert.assertEquals;

import com.bea.compiler.IAstNode;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.wlw.lang.StructureCode;
import com.bea.wlw.lang.XmlConstants;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlStructureHelperTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private XmlTestProject _project;

    @After
    public void close() {
        if (_project != null)
            _project.close();
    }

    /**
     * The outline of a document: elements with their names, attributes and text with their
     * values; namespace declarations, comments and processing instructions are left out.
     */
    @Test
    public void buildsOutline() throws Exception {
        _project = new XmlTestProject(dir.getRoot(), "a.xml",
            "<?xml version=\"1.0\"?>\n<p:a xmlns:p=\"urn:p\" x=\"1\"><!--c--><?pi d?><b>t</b></p:a>\n");
        OutlineBuilder outline = new OutlineBuilder();

        _project.client.getStructureHelper((ISourceFile)_project.file("a.xml")).createStructure(outline);

        assertEquals("(DOCUMENT (ELEMENT {urn:p}a (ATTRIBUTE x=1) (ELEMENT b (TEXT=t))))",
            outline._root.toString());
    }

    /** Prints the outline as nested lists. */
    static final class OutlineBuilder implements IStructureBuilder {
        Node _root;
        public IStructureNode createNode(StructureCode typeCode, IAstNode cookie) {
            Node n = new Node(typeCode, cookie);
            if (_root == null)
                _root = n;
            return n;
        }
        public void setProperty(IStructureNode node, StructureCode code, Object value) {
            if (code == XmlConstants.NAMEPROP)
                ((Node)node)._text.append(" ").append(value);
            else if (code == XmlConstants.TEXTPROP)
                ((Node)node)._text.append("=").append(value);
        }
        public void addChild(IStructureNode parent, IStructureNode child) {
            ((Node)parent)._text.append(" ").append(child);
        }
    }

    static final class Node implements IStructureNode {
        final StructureCode _code;
        final IAstNode _cookie;
        final StringBuilder _text = new StringBuilder();
        Node(StructureCode code, IAstNode cookie) {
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
