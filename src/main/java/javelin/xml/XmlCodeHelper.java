/*
 * Resolves what the identifier at a given offset refers to in an XML or schema document, and where
 * Java types generated from a schema are declared. getIdentifierInfo finds the token and the
 * innermost AST node at the offset. Element and attribute names are resolved through the locator's
 * validating declaration. A name attribute value on a schema element or attribute declaration is
 * taken as that declaration. Both paths yield an XmlIdentifierInfo carrying a BookmarkData, and
 * getMirrorStartingOffset follows bookmarks stored as schema type user data.
 */
package javelin.xml;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.ILocator;
import com.bea.compiler.IToken;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IHelperEnvironment;
import com.bea.wlw.filesystem.IFile;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeLoader;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import javelin.xml.ast.AttributeNode;
import javelin.xml.ast.ElementNode;
import javelin.xml.ast.XmlNode;

/**
 * This class implements CodeHelper, providing whatever functionality it can.
 */
public class XmlCodeHelper extends CodeHelper {
    /**
     * Field initializers run after the superclass constructor returns, so this reads _locator as
     * CodeHelper's constructor leaves it; the AST is captured once, at construction.
     */
    private final IAst       _ast  = _locator.getAst();
    private final IFile      _sourceFile;
    private final ICPL       _cpl;

    /**
     * QName equality compares namespace URI and local part but not prefix, so xs:element and
     * xsd:element both match.
     */
    private static final QName ELEMENT_TYPE =
        new QName("http://www.w3.org/2001/XMLSchema", "element");
    private static final QName ATTRIBUTE_TYPE =
        new QName("http://www.w3.org/2001/XMLSchema", "attribute");
    private static final QName NAME_ATTRIBUTE =
        new QName("", "name");

    public XmlCodeHelper(ILocator locator, IHelperEnvironment env, 
            IFile sourceFile, ICPL cpl)
    {
        super(locator, env);
        _sourceFile = sourceFile;
        _cpl = cpl;
    }

    public IdentifierInfo getIdentifierInfo(int offset) {
        IAstNode root = _ast.getRoot();
        // The root's end offset is exclusive: with a root spanning 0 to 100, offset 100 returns
        // null. This check also keeps findLeafmostNode's precondition.
        if (offset < root.getStartingOffset() || root.getEndingOffset() <= offset)
            return null;
        IToken token = _ast.getTokenStream().getTokenAtOffset(offset, false);
        // This is the innermost node containing the offset; for name tokens the assertion below
        // expects an element or attribute node.
        IAstNode node = findLeafmostNode(root, offset);
        assert token != null : "If it's in the AST, there must be a token for it.";
        switch (token.getType()) {
        case XmlLanguage.TK_ELMNAME:
        case XmlLanguage.TK_ATTNAME:
            if (node == null) return null;
            // node type 1 is an element, 2 an attribute
            assert node.getNodeType() == 1 ||
                node.getNodeType() == 2:
                "Why would TK_ELMNAME or TK_ATTNAME belong to an XmlNode of type "
                + node.getNodeType()+"?";
            // The locator maps the node to the declaration that validated it; with no such
            // declaration or no local name there is nothing to resolve.
            BookmarkData data = ((XmlLocator) _locator).getValidatingDecl(node);
            String name = ((XmlNode)node).getQName().getLocalPart();
            if (data == null || name == null) return null;
            return new XmlIdentifierInfo( this,data, node.getNodeType(), name);
        case XmlLanguage.TK_ATTVALUE: // maybe a schema name
            return makeSchemaTypeIdentifier(offset, token);
        default:
            return null;
        }
    }

    /**
     * Only identifiers built by this helper are passed to the locator; any other kind gives null.
     */
    public UseInfo getUses(IdentifierInfo identifierInfo) {
        if (!(identifierInfo instanceof XmlIdentifierInfo)) return null;
        return ((XmlLocator)_locator).getUses(identifierInfo);
    }

    /**
     * Treats the value of a name attribute on an XML Schema element or attribute declaration as
     * the declaration itself. For <xs:element name="order">, with the offset inside "order", the
     * deepest containing node is the name attribute and its parent is the element node. So
     * nodeType is 1, and the result names "order" and bookmarks that element.
     */
    private IdentifierInfo makeSchemaTypeIdentifier(int offset, IToken token) {
        assert token.getType() == XmlLanguage.TK_ATTVALUE;
        List<IAstNode> nodes = new ArrayList<IAstNode>();
        findContainingNodes(nodes, _ast.getRoot(), offset);
        // The list starts below the root, so three entries means the declaring element has at
        // least one ancestor other than the root.
        if (nodes.size() < 3) return null;
        IAstNode leafNode = nodes.get(nodes.size() - 1);
        if (leafNode.getNodeType() != 2) return null;
        AttributeNode attr = (AttributeNode)leafNode;
        if (!attr.getQName().equals(NAME_ATTRIBUTE)) return null;
        IAstNode parentNode = nodes.get(nodes.size() - 2);
        if (parentNode.getNodeType() != 1) return null;
        ElementNode elem = (ElementNode) parentNode;
        int nodeType;
        if (elem.getQName().equals(ELEMENT_TYPE))
            nodeType = 1;
        else if (elem.getQName().equals(ATTRIBUTE_TYPE))
            nodeType = 2;
        else return null;
        // The bookmark is the declaring element in this file, so the identifier's offset is that
        // element's start, not the attribute value's.
        BookmarkData data = new BookmarkData(elem, _sourceFile);
        String name = ((AttributeNode)leafNode).getValue();
        IdentifierInfo ii = new XmlIdentifierInfo(this, data, nodeType, name);
        return ii;
    }

    public StructureHelper.Range getCompletionRange(int offset) {
        return null;
    }

    public List getCompletions(int offset, char ch) {
        return null;
    }

    public int getStartingOffset(Object typeObj) {
        return 0;
    }

    public int getMirrorStartingOffset(com.sun.mirror.declaration.Declaration mirrorObj) {
        SchemaTypeLoader stl = _cpl.getSchemaTypeLoader();
        if (!(mirrorObj instanceof com.sun.mirror.declaration.TypeDeclaration))
            return 0;
        com.sun.mirror.declaration.TypeDeclaration td = (com.sun.mirror.declaration.TypeDeclaration) mirrorObj;
        // The schema type is looked up by the Java qualified name, and its user data must be
        // BookmarkData or null; a document type maps to the declaration of its document element.
        // Returns 0 when the declaration is not a type, no schema type matches, or no bookmark is
        // attached.
        SchemaType st = stl.typeForClassname(td.getQualifiedName());
        IAstNode astNode = null;
        if (st != null) {
            BookmarkData data = (BookmarkData) (st.isDocumentType()
                ? stl.findElement(st.getDocumentElementName()).getUserData() : st.getUserData());
            if (data != null) {
                astNode = data.getAstNode();
                assert data.getIFile().equals(_sourceFile.getCanonicalIFile()) :
                    "Bookmark points to a different file than declaring file";
            }
        }
        return astNode != null ? astNode.getStartingOffset() : 0;
    }

    /**
     * Descends into the first child whose half-open range holds the offset and returns the deepest
     * such node; the caller must ensure the offset lies within the starting node.
     */
    private IAstNode findLeafmostNode(IAstNode node, int offset) {
        assert node.getStartingOffset() <= offset && offset < node.getEndingOffset();
        List<IAstNode> kids = node.getChildren();
        if (kids != null) {
            for (IAstNode kid : kids) {
                if (kid.getStartingOffset() <= offset && offset < kid.getEndingOffset()) {
                    return findLeafmostNode(kid,offset);
                }
            }
        }
        return node;
    }   

    // Finds all nodes in the tree that contain offset and appends to the
    // list.
    // The list is ordered such that parent nodes always come before
    // child nodes.
    private void findContainingNodes(List<IAstNode> list, IAstNode node, int offset)
    {
        // Children are tested in order and only the first containing one is followed, so each
        // level adds at most one node; the starting node itself is not added.
        List<IAstNode> kids = node.getChildren();
        if (kids != null) {
            for (IAstNode kid : kids) {
                if (kid.getStartingOffset() <= offset && offset < kid.getEndingOffset()) {
                    list.add(kid);
                    findContainingNodes(list, kid, offset);
                    return;
                }
            }
        }
    }
    
    /**
     * Identifies a schema element or attribute declaration by bookmark, name and category;
     * getInfoType reports every one as a type.
     */
    static final class XmlIdentifierInfo implements IdentifierInfo {
        private final XmlCodeHelper _helper;
        private final BookmarkData _data;
        private final int _refType;
        private final int _offset;
        private final String _name;

        XmlIdentifierInfo(XmlCodeHelper helper, BookmarkData data, int refType,
                String name) 
        {
            _refType = refType;
            _helper = helper;
            _data = data;
            _name = name;
            int offset = -1;
            if (data != null) {
                offset = data.getAstNode().getStartingOffset();
            }
            _offset = offset;
        }

        public InfoType getInfoType() {
            return InfoType.TYPE;
        }

        public IFile getFile() {
            if (_data == null) return null;
            return _data.getIFile();
        }

        public String getReferenceName() {
            return _name;
        }

        /**
         * Uses the same codes as node types, 1 for element and 2 for attribute; any other value
         * has no category.
         */
        public String getReferenceCategory() {
            switch (_refType) {
            case 1:
                return "element";
            case 2:
                return "attribute";
            default: return null;
            }
        }

        public Object getIDObject() {
            return null;
        }

        public List getIDObjects() {
            return null;
        }

        public int getOffset() {
            return _offset;
        }

        public boolean isDefinite() {
            return true;
        }

        public boolean isInCurrentFile() {
            IFile declFile = _data.getIFile();
            IFile instanceFile = _helper._sourceFile.getCanonicalIFile();
            return declFile != null && declFile.equals(instanceFile);
        }

        public boolean hasExactlyOneMatch() {
            return true;
        }

        /**
         * Two bookmarks match when they name the same file and their AST nodes start at the same
         * offset, so the nodes need not be the same object.
         */
        public boolean matches(BookmarkData mark) {
            if (mark == null) return false;
            // we already have the IFile of the definition
            if (!mark.getIFile().equals(_data.getIFile())) return false;
            if (mark.getAstNode().getStartingOffset() != _data.getAstNode().getStartingOffset())
                return false;
            return true;
        }
    }

}
