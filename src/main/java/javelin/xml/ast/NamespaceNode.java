/*
 * A namespace declaration attribute whose value is kept as text and, when it parses, as a URI.
 */
package javelin.xml.ast;

import com.bea.languages.xml.ast.INamespaceNode;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.namespace.QName;

public class NamespaceNode extends AttributeNode implements INamespaceNode
{
  @Override
  public int getNodeType()
  {
    return 10;
  }
  
  public void setQName(String localPart) 
  {
    QName name = new QName("http://www.w3.org/2000/xmlns/", localPart, "xmlns");
    setQName(name);
  }
  
  public URI getValueURI()
  {
    return _uri;
  }
  
  public void setValue(String value)
  {
    super.setValue(value);
    // On a syntax error the text is still stored, but the previous URI, initially null, is kept.
    try {
      _uri = new URI(value);
    } catch (URISyntaxException e) {
      // ignore
    }
  }
  
  // ------ fields ---------
  private URI _uri;
}
