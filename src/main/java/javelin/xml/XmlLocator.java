package javelin.xml;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.IToken;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.LocatorBase;
import com.bea.languages.xml.IXmlLanguage;
import com.bea.languages.xml.IXmlLocator;
import com.bea.wlw.filesystem.IFile;
import org.apache.xmlbeans.SchemaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An XmlLocator; returned from an XmlLanguage
 */
public class XmlLocator extends LocatorBase implements IXmlLocator
{
  //
  // Constructor
  //
  
  /**
   * Creates an XmlLocator given a file and a supporting ast.
   * 
   */
  public XmlLocator ( IXmlLanguage language, 
                      IAst         ast, 
                      IFile        sourceFile,
                      ICPL         cpl ) {
                        
    super();


    _ast             = ast;
    _language        = language;
    _sourceFile      = sourceFile;
    _cpl             = cpl;
  } // ctor

  /**
   * Each call builds a new helper bound to this locator and the file and cpl given at
   * construction.
   */
  public CodeHelper createCodeHelper(IHelperEnvironment env) {
    return new XmlCodeHelper(this, env, _sourceFile, _cpl);
  }

  //
  // ILocator
  //

  public IAst getAst() {
    return _ast;
  }

  public com.bea.compiler.ICheckResult getCheckResult() {
    // XML has no checkphase 
    return null;
  }

  public Object getCookie(Object key) {
    // Unimplemented!
    throw new UnsupportedOperationException("Not yet implemented");
  }

  public void setCookie(Object key, Object cookie) {
    // Unimplemented!
    throw new UnsupportedOperationException("Not yet implemented");
  }

  public DiagnosticList getDiagnosticList(boolean aggregateUpstream) {
    if (aggregateUpstream) {
      // Merges this locator's own list with the ast's list, including what the ast gathers from
      // upstream. The other branch returns only this locator's list, which stays null until
      // setDiagnosticList is called.
      return new DiagnosticList(_diagnosticList, _ast.getDiagnosticList(true));
    } else {
      return _diagnosticList;
    }
  }

  public ILanguage getLanguage() {
    return _language;
  }

  public org.apache.xmlbeans.XmlObject getXmlStructure () {
    // FIXME: need to be able to select from structure view 
    return null;
  }
  
  /**
   * Provides maximal knowledge that we have about this file as XML
   * 
   * NOTE: the file might actually be some other structure (e.g., WSDL)
   */
  public SchemaType getValidatingSchema() {
    return null;
  }

  /**
   * Associates the given ast node with a validating schema declaration.
   * 
   */
  void setValidatingDecl(IAstNode n, BookmarkData d) {
    // A later call for the same node replaces the earlier decl. getUses scans these entries.
    _nodeDecls.put(n, d);
  }
  
  /**
   * Gets the XML schema-derived decl to use for the given ast node.
   * 
   */
  public BookmarkData getValidatingDecl(IAstNode n) {
    // Returns null for a node that never had a decl set.
    return _nodeDecls.get(n);
  }
  
  /**
   * Associates the given ast node with a validating schema type.
   * 
   */
  void setSchemaType(IAstNode n, SchemaType t) {
    _nodeTypes.put(n, t);
  }
  
  /**
   * Gets the XML schema-derived type to use for the given ast node.
   * 
   */
  public SchemaType getSchemaType(IAstNode n) {
    return _nodeTypes.get(n);
  }

  void setDiagnosticList(DiagnosticList d) {
    _diagnosticList = d;
  }

  //
  // internals
  //
  synchronized CodeHelper.UseInfo getUses(CodeHelper.IdentifierInfo idinfo) {
    // The line info is read before the type check so that even the empty result carries it.
    ILineInfo li = getAst().getTokenStream().getAbsoluteLineInfo();
    if (!(idinfo instanceof XmlCodeHelper.XmlIdentifierInfo)) {
      // Identifier info from other helpers cannot match any stored decl, so it gets no uses.
      return new CodeHelper.UseInfo(li, Collections.emptyList(),-1);
    }
    XmlCodeHelper.XmlIdentifierInfo xidinfo = (XmlCodeHelper.XmlIdentifierInfo)idinfo;
    List<StructureHelper.Range> uses = new ArrayList<StructureHelper.Range>();
    // The uses come out in HashMap iteration order, not document order.
    for (Iterator<Map.Entry<IAstNode,BookmarkData>> i = _nodeDecls.entrySet().iterator(); i.hasNext();) {
      Map.Entry<IAstNode,BookmarkData> e = i.next();
      if (xidinfo.matches(e.getValue())) {
        // Each use covers the local name of the element or attribute, its first name token.
        Iterator tokens = getAst().getTokenStream().getIterator(e.getKey().getStartingOffset(), true);
        IToken name = (IToken)tokens.next();
        while (name.getType() != XmlLanguage.TK_ELMNAME && name.getType() != XmlLanguage.TK_ATTNAME)
          name = (IToken)tokens.next();
        uses.add(new StructureHelper.Range(name.getStartingOffset(),name.getEndingOffset()));
      }
    }
    return new CodeHelper.UseInfo(li, uses,-1);
  }

  private final IAst _ast;

  private final IXmlLanguage _language;

  private DiagnosticList _diagnosticList;
  private IFile                              _sourceFile;
  private ICPL                               _cpl;

  private Map<IAstNode, SchemaType>   _nodeTypes = new HashMap<IAstNode, SchemaType>();
  private Map<IAstNode, BookmarkData> _nodeDecls = new HashMap<IAstNode, BookmarkData>();
} // class XmlLocator
