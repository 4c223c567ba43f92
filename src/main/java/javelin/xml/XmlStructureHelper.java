package javelin.xml;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.client.IAuthorNode;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.client.StructureHelper;
import com.bea.wlw.lang.StructureCode;
import com.bea.wlw.lang.XmlConstants;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import javelin.xml.ast.AttributeNode;
import javelin.xml.ast.DocumentNode;
import javelin.xml.ast.ElementNode;
import javelin.xml.ast.TextNode;
import javelin.xml.ast.XmlNode;

/**
 * Builds a structure tree from an XML AST. Each structure node's cookie is its AST node, and edits
 * are returned as offset, text and removed-length triples.
 */
public final class XmlStructureHelper extends StructureHelper {
    /**
     * Indexed by node type, so only types 0 to 10 fit. A null entry, including every unset slot,
     * makes makeStruct drop that node together with its whole subtree.
     */
    public static StructureCode[] nodeTypeToStructCode;
    
    public static XmlStructureHelper INSTANCE;
    
    final IAst _xmlAst;
    
    static {
        nodeTypeToStructCode = new StructureCode[11];
        
        // indexed by XML node type
        nodeTypeToStructCode[6] = XmlConstants.DOCUMENT;
        nodeTypeToStructCode[1] = XmlConstants.ELEMENT;
        nodeTypeToStructCode[5] = null;  // no structure code
        nodeTypeToStructCode[3] = XmlConstants.TEXT;
        nodeTypeToStructCode[2] = XmlConstants.ATTRIBUTE;
        nodeTypeToStructCode[4] = null;  // no structure code
        
        // INSTANCE holds no AST, so it suits only the methods that work from node cookies.
        // createStructure needs an instance built with an AST.
        INSTANCE = new XmlStructureHelper(null);
    }
    
    public XmlStructureHelper(IAst ast) {
        _xmlAst = ast;
    }
    
    public IStructureNode createStructure(IStructureBuilder builder) {
        return makeStruct(builder, (XmlNode)_xmlAst.getRoot());
    }
    
    /**
     * Map a structure node to a source file range.
     */
    public Range[] getRangeInSource(IStructureNode node) {
        // structure default for XML...
        IAstNode astNode = (IAstNode) node.getCookie();
        
        // structure default is AST node
        return new Range[] {new Range(astNode.getStartingOffset(),
             astNode.getEndingOffset())};
    }

    public Range[] getRangeInSource(IStructureNode node, StructureCode nodeType) {
        // structure default for XML...
        IAstNode astNode = (IAstNode) node.getCookie();
        
        // structure default is AST node
        return new Range[] {new Range(astNode.getStartingOffset(),
             astNode.getEndingOffset())};
    }
    
    public Object getSourceValue(IStructureNode node, StructureCode propCode) {
        // The values makeStruct gives: the name of an element or attribute, the text of a text
        // node or the value of an attribute; null for other codes.
        XmlNode xmlNode = (XmlNode) node.getCookie();
        if(propCode == XmlConstants.NAMEPROP)
            return xmlNode.getQName();
        if(propCode == XmlConstants.TEXTPROP && xmlNode.getNodeType() == 2)
            return ((AttributeNode) xmlNode).getValue();
        if(propCode == XmlConstants.TEXTPROP && xmlNode.getNodeType() == 3)
            return ((TextNode) xmlNode).getText();
        return null;
    }
    
    public EditInfo addChild(IStructureNode parent, IAuthorNode child, int indentLevel,
        String indentString) {
        
        // verify proper use and unwrap
        XmlNode parentXmlNode = (XmlNode) parent.getCookie();
        // Only DocumentNode parents are accepted. An attribute child is further restricted to a
        // parent of node type 1.
        if(!(parentXmlNode instanceof DocumentNode)) {
            throw new IllegalArgumentException("Add child: parent node must be a container");
        }
        int parentNodeType = parentXmlNode.getNodeType();
        StructureCode childNodeType = child.getTypeCode();
        if(childNodeType == XmlConstants.ATTRIBUTE
            && parentNodeType!= 1) {
            throw new IllegalArgumentException(
                "Add attribute: parent must be element node");
        }
        
        // now compute insertion point
        int startingOffset;
        // A parent of node type 1 is handled as an ElementNode and any other as a container.
        if(parentNodeType == 1) {
            startingOffset = getStartingOffsetWithinElement(
                (ElementNode) parentXmlNode, child);
        } else {
            startingOffset = getStartingOffsetWithinContainer(
                (DocumentNode) parentXmlNode, child);
        }
        
        // now serialize the author node subtree
        XmlPrinter formatter = new XmlPrinter(indentLevel,indentString);
        serializeChild(child, formatter);
        
        // A pure insertion, so zero characters are removed.
        return new EditInfo(startingOffset, formatter.getFormattedText(), 0);
    }
    
    public EditInfo removeChild(IAuthorNode child) {
        IAstNode astNode = (IAstNode) child.getCookie();
        // Removes the node's whole range. A node spanning offsets 10 to 25 gives EditInfo(10, "",
        // 15).
        return new EditInfo(astNode.getStartingOffset(), "",
            astNode.getEndingOffset() - astNode.getStartingOffset());
    }
    
    /** Only use to replace property of a text node. */
    public EditInfo replaceProperty(IAuthorNode oldNode, StructureCode propCode, Object newValue) {
        IAstNode astNode = (IAstNode) oldNode.getCookie();
        // Only a text node's TEXTPROP can be replaced, and the new string replaces the node's
        // whole range.
        if(astNode.getNodeType() == 3 && propCode == XmlConstants.TEXTPROP) {
            astNode.getFirstToken().getLexeme();
            String newString = (String) newValue;
            
            return new EditInfo(astNode.getStartingOffset(),
                newString, astNode.getEndingOffset() - astNode.getStartingOffset());
        }
        
        throw new UnsupportedOperationException("replaceProperty() only valid for TEXTPROP");
    }
    
    public EditInfo replaceNode(IStructureNode oldNode, IAuthorNode newNode) {
        throw new UnsupportedOperationException();
    }
    
    private IStructureNode makeStruct(IStructureBuilder builder, XmlNode xmlNode) {
        // could null parse...
        if(xmlNode == null) {
            return null;
        }
        
        int xmlNodeType = xmlNode.getNodeType();
        // fill hole...
        if(nodeTypeToStructCode[xmlNodeType] == null) {
            return null;
        }
        
        // create a structure node
        IStructureNode structNode = builder.createNode(
            nodeTypeToStructCode[xmlNodeType], xmlNode);

        // get node name
        QName name = xmlNode.getQName();
        if(name != null) {
            builder.setProperty(structNode, XmlConstants.NAMEPROP, name);
        }

        // add some node-specific data
        switch(xmlNodeType) {
        // Attributes and text nodes also carry their content as TEXTPROP.
        case 2: // attribute
            {
                builder.setProperty(structNode, XmlConstants.TEXTPROP,
                    ((AttributeNode) xmlNode).getValue());
            }
            break;
        case 3: // text
            {
                TextNode tn = (TextNode) xmlNode;
                builder.setProperty(structNode, XmlConstants.TEXTPROP, tn.getText());
            }
            break;
        }

        // now create all the children...
        Iterator it = xmlNode.getChildren().iterator();
        while(it.hasNext()) {
            XmlNode xmlChild = (XmlNode) it.next();
            IStructureNode newNode = makeStruct(builder, xmlChild);
            if(newNode != null) {
                builder.addChild(structNode, newNode);
            }
        }

        return structNode;
    }

    private void serializeChild(    IAuthorNode child, XmlPrinter formatter) {
        QName qName = (QName)child.getPropertySourceValue(XmlConstants.NAMEPROP);
        String text = (String)child.getPropertySourceValue(XmlConstants.TEXTPROP);
        
        // Attributes are written inline and never have children.
        if(child.getTypeCode() == XmlConstants.ATTRIBUTE) {
            formatter.addAttribute(qName, text);
            return;
        }
            
        // start with the start tag
        if(qName != null) {
            formatter.startElement(qName.getPrefix().length() == 0 ? null : qName.getPrefix(),
                qName.getLocalPart());
        }

        // the attributes first: the printer takes them only before any text or child
        List children = child.getChildren();

        for(Iterator it = children.iterator();it.hasNext();) {
            IAuthorNode c = (IAuthorNode)it.next();
            if(c.getTypeCode() == XmlConstants.ATTRIBUTE)
                serializeChild(c, formatter);
        }

        // now any text
        if(text != null) {
            formatter.addText(text);
        }

        // now the other children
        for(Iterator it = children.iterator();it.hasNext();) {
            IAuthorNode c = (IAuthorNode)it.next();
            if(c.getTypeCode() != XmlConstants.ATTRIBUTE)
                serializeChild(c, formatter);
        }
        
        // finally the end tag
        if(qName != null) {
            formatter.endElement();
        }
    }
    
    private int getStartingOffsetWithinElement(ElementNode parentElement,
        IAuthorNode child) {
        // if it's an attribute, that's easy
        if(child.getTypeCode() == XmlConstants.ATTRIBUTE) {
            return parentElement.getAttrInsertOffset();
        }
                
        // now it's an element, has to be within the body of the element, does
        // the element have a body?
        if(parentElement.isSingletonTag()) {
            // A singleton tag has no body, so the child goes in before its closing slash.
            return parentElement.getSingleTagSlashOffset();
        }

        // get legal index
        int childrenInParent = parentElement.howManyChildren();
        int targetIndex = getTargetIndex(child,childrenInParent);

        // the easy cases
        if(targetIndex == 0) {
            return parentElement.getChild0InsertOffset();
        }

        // The index counts the children the outline shows: namespace declarations, comments and
        // the like are passed over.
        for(int i = 0; i <= targetIndex && i < childrenInParent; i++) {
            if(nodeTypeToStructCode[parentElement.getChild(i).getNodeType()] == null)
                targetIndex++;
        }

        // append at the end
        if(targetIndex == childrenInParent) {
            return parentElement.getClosingTagOffset();
        }

        // one of the interior ones
        XmlNode targetNode = parentElement.getChild(targetIndex);
        if(targetNode.getNodeType() == 2) {
            throw new IllegalArgumentException("adding non-attribute artifact in attribute area");
        }
        return targetNode.getStartingOffset();
    }

    private int getStartingOffsetWithinContainer(DocumentNode parent,
        IAuthorNode child) {

        // get legal index
        int targetIndex = getTargetIndex(child,parent.howManyChildren());

        // the easy cases
        if(targetIndex == 0) {
            return parent.getChild0InsertOffset();
        }

        // append at the end, after the last child
        if(targetIndex == parent.howManyChildren()) {
            return parent.getChild(targetIndex - 1).getEndingOffset();
        }

        // target index
        return parent.getChild(targetIndex).getStartingOffset();
    }
    
    /**
     * A valid index runs from 0 to childrenInParent inclusive, and a missing INDEX means 0. With 3
     * children, 0 to 3 are accepted and 3 appends.
     */
    private int getTargetIndex(IAuthorNode child, int childrenInParent) {
        // compute index from child, defaulting to the first position
        Integer in = (Integer)child.getPropertySourceValue(IAuthorNode.INDEX);
        if(in != null) {
            int targetIndex = in.intValue();
            if(targetIndex > childrenInParent || targetIndex < 0) {
                throw new IllegalArgumentException("Add child: invalid index");
            }
                
            return targetIndex;
        } else {
            return 0;
        }
    }
}
