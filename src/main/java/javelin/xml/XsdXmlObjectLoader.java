package javelin.xml;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAstNode;
import com.bea.languages.xml.ast.IAttributeNode;
import com.bea.languages.xml.ast.IXmlNode;
import org.apache.xmlbeans.SchemaBookmark;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlSaxHandler;

/**
 * An XmlObjectLoader that loads Xmlbeans XmlObjects that are used as the source
 * objects for codegen for schema.
 */
public class XsdXmlObjectLoader extends XmlObjectLoader {
    /**
     * Returns an XmlObject that can be used for schema codegen.
     *
     * @param file
     *            The XmlSourceFile to load
     * @param diags
     *            The DiagnosticList to populate with any compile errors
     */
    public static XmlObject load(XmlSourceFile file, DiagnosticList diags) {
        // A new loader is made for each call, so no state is carried from one load to the next.
        XsdXmlObjectLoader loader = new XsdXmlObjectLoader(file, diags);
        return loader.loadStore();
    }

    protected XsdXmlObjectLoader(XmlSourceFile file, DiagnosticList diags) {
        super(file, diags);
    }

    protected void bookmarkLastAttribute(XmlSaxHandler xsh, IAttributeNode node) {
        XmlCursor.XmlBookmark mark = createBookmark(node);
        xsh.bookmarkLastAttr(node.getQName(), mark);
    }

    protected void bookmarkLastEvent(XmlSaxHandler xsh, IXmlNode node) {
        XmlCursor.XmlBookmark mark = createBookmark(node);
        xsh.bookmarkLastEvent(mark);
    }

    /**
     * Each bookmark pairs the AST node with this file's IFile. validate() in XmlSourceFile reads
     * BookmarkData from schema user data and records a dependency only when that file is non-null.
     */
    protected SchemaBookmark createBookmark(IXmlNode node) {
        BookmarkData data = new BookmarkData((IAstNode) node, getSourceFile()
            .getIFile());
        return new SchemaBookmark(data);
    }
}
