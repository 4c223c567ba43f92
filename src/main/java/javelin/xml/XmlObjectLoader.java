package javelin.xml;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.languages.xml.ast.IAttributeNode;
import com.bea.languages.xml.ast.IDocumentNode;
import com.bea.languages.xml.ast.IElementNode;
import com.bea.languages.xml.ast.INamespaceNode;
import com.bea.languages.xml.ast.IXmlNode;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlSaxHandler;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import javelin.xml.ast.EntityRefNode;
import javelin.xml.ast.SimpleTextNode;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Loads XmlObject stores out of XmlAst nodes, replaying the
 * syntax tree as SAX events into an XmlSaxHandler.
 */
public class XmlObjectLoader {

  //
  // constructors
  //

  public static XmlObject load(XmlSourceFile file, DiagnosticList diags) {
    // A plain loader is used here, so the bookmark hooks do nothing on this path.
    XmlObjectLoader loader = new XmlObjectLoader(file,diags);
    return loader.loadStore();
  }

  protected XmlObjectLoader(XmlSourceFile file, DiagnosticList diags) {
    _sourceFile = file; _diags = diags;

  }

  //
  // bookmarking for location
  //

  /** Used by subclasses for bookmarking within generated structure */
  protected XmlSourceFile getSourceFile() {
    return _sourceFile;
  }

  /** Used by subclasses for bookmarking within generated structure */
  protected void bookmarkLastAttribute(XmlSaxHandler xsh, IAttributeNode node) {
    // nothing to do!
  }
  
  /** Used by subclasses for bookmarking within generated structure */
  protected void bookmarkLastEvent(XmlSaxHandler xsh, IXmlNode node) {
    // nothing to do!
  }

  //
  // loading
  //
  
  /**
   * This will attempt to generate an XmlObject store from
   * the backing javelin document.  It can fail, in which
   * case it'll add error messages to the diagnostic list
   * and return null.
   *
   * On the other hand, it can produce a valid XmlObject instance,
   * to which additional errors may be added.  Its source-name
   * will be set up to indicate what file it came from.
   */
  protected XmlObject loadStore() {
    XmlObject xmlObject = null;
    ArrayList<XmlError> errorList = new ArrayList<XmlError>();
    XmlOptions options     = new XmlOptions();

    // Errors gathered here reach the diagnostics at the end whether or not the load produced a
    // store.
    options.setErrorListener(errorList);
    options.setLoadLineNumbers();        // get token offsets if possible

    XmlSaxHandler xsh = XmlObject.Factory.newXmlSaxHandler(options);
    IAst ast = _sourceFile.getAst();

    // This cast assumes the ast root is always a document node.
    IDocumentNode root = (IDocumentNode)ast.getRoot();
    try {
      processNode(root, xsh);
      // This is only reached if every event was replayed without an exception, so a failed load
      // returns null.
      xmlObject = xsh.getObject();
    } catch (SAXException saxe) {
      // On a SAX failure the store stays null, and errors gathered so far are still appended.
      saxe.printStackTrace();
      errorList.add(XmlError.forMessage(saxe.toString()));
    } catch (XmlException xmle) {
      XmlErrorUtil.addErrors(xmle,errorList,_diags);
    }
    XmlErrorUtil.appendErrors(_diags,errorList);

    if (xmlObject != null) {
      // set up the document source-name (to indicate what file
      // it came from
      String path = _sourceFile.getIFile().getURI().toString();
      xmlObject.documentProperties().setSourceName(path);
    }

    return xmlObject;
  }

  /**
   * Recursively processes nodes inside of the tree
   */
  private void processNode(IXmlNode node,
    XmlSaxHandler xsh) throws SAXException {

    ContentHandler ch = xsh.getContentHandler();
    // This index carries past the leading attribute and namespace children, so the child loop
    // below never replays them as nodes.
    int currChild = 0;

    // node types: 1 element, 2 attribute, 3 text, 6 document, 7 CDATA, 9 reference, 10 namespace
    int nodeType = node.getNodeType();
    switch (nodeType) {
      case 6:
        ch.startDocument();
        bookmarkLastEvent(xsh,node);
        break;

      case 1:
        IElementNode en = (IElementNode)node;

        // collect attributes
        AttributesImpl attrs = new AttributesImpl();
        int i;
        // Attributes and namespace declarations must come before all other children, because the
        // first other child ends collection. An attribute after it would reach processNode and hit
        // the attribute assertion.
        for (i=currChild; i<en.howManyChildren(); i++) {
          IXmlNode child = en.getXmlChild(i);
          if (child.getNodeType() == 2
            || child.getNodeType() == 10) {
            IAttributeNode an = (IAttributeNode)child;
            QName q = an.getQName();
            String qname = qname2String(q);
            attrs.addAttribute(q.getNamespaceURI(),
              q.getLocalPart(), qname, "", EntityRefNode.decode(an.getValue()));
            if (child.getNodeType() == 10) {
              INamespaceNode nn = (INamespaceNode)child;
              // Prefix mappings are issued before startElement, as SAX requires.
              ch.startPrefixMapping(q.getLocalPart(), nn.getValue());
            }
          } else {
            break;
          }
        }
        currChild = i;

        // issue the startElement
        QName q = en.getQName();
        String qname = qname2String(q);
        ch.startElement(q.getNamespaceURI(),
          q.getLocalPart(), qname, attrs);

        // issue bookmarks as necessary
        for (i=0; i<currChild; i++) {
          IAttributeNode an = (IAttributeNode)en.getXmlChild(i);
          bookmarkLastAttribute(xsh,an);
        }
        bookmarkLastEvent(xsh,node);
        break;

      case 2:
        assert(false): "unexpected attribute found!";
        break;

      case 3:
      case 7:
      case 9:
        // A CDATA section gives its text as written, a reference the characters it stands for.
        String text = ((SimpleTextNode)node).getText();
        if (nodeType == 9)
          text = EntityRefNode.decode(text);
        // characters() takes a char array, so the whole text is copied and sent as one event.
        char[] chars = new char[text.length()];
        text.getChars(0,chars.length,chars,0);
        ch.characters(chars,0,chars.length);
        bookmarkLastEvent(xsh,node);
        break;

      default:
        // what in the world?!
        break;
    }

    // process all the children of docs/elements
    IXmlNode curr = node;
    if (nodeType==1
      || nodeType==6) {
      // Element nodes are cast to IDocumentNode as well, so they must implement it.
      IDocumentNode dn = (IDocumentNode)node;
      for (; currChild < dn.howManyChildren(); currChild++) {
        curr = dn.getXmlChild(currChild);
        processNode(curr,xsh);
      }
    }

    switch (nodeType) {
      case 6:
        ch.endDocument();
        break;

      case 1:
        IElementNode en = (IElementNode)node;
        QName q = en.getQName();
        String qname = qname2String(q);
        ch.endElement(q.getNamespaceURI(),
          q.getLocalPart(),qname);
        // endPrefixMapping follows endElement for every namespace child, in child order.
        for (int i=0; i<en.howManyChildren(); i++) {
          IXmlNode child = en.getXmlChild(i);
          if (child.getNodeType() == 10) {
            INamespaceNode nn = (INamespaceNode)child;
            ch.endPrefixMapping(nn.getQName().getLocalPart());
          }
        }
        break;

      default:
        // nothing? -- already finished!
        break;
    }
  }

  private static String qname2String(QName q) {
    String prefix = q.getPrefix();
    String qname = null;
    // With no prefix, only the local part is used. For example, prefix x and local part a give
    // "x:a".
    if (prefix==null || "".equals(prefix)) {
      qname = q.getLocalPart();
    } else if ("".equals(q.getLocalPart())) {
      // a default namespace declaration (prefix xmlns, empty local part) is "xmlns"
      qname = prefix;
    } else {
      qname = q.getPrefix()+":"+q.getLocalPart();
    }
    return qname;
  }

  //
  // fields
  //
  private XmlSourceFile _sourceFile;
  private DiagnosticList _diags;
} // class XmlObjectLoader
