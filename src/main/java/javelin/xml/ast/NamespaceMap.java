/*
 * Stores prefix-to-URI bindings in both directions for one scope. A lookup that finds nothing
 * locally falls back to the parent scope, so inner bindings shadow outer ones.
 */
package javelin.xml.ast;

import java.net.URI;
import java.util.HashMap;

public class NamespaceMap
{
  public NamespaceMap() 
  {}
  
  public NamespaceMap(NamespaceMap parent) 
  {
    _parent = parent;
    _uri2prefix = new HashMap<URI, String>(DEFAULT_MAP_CAPACITY);
  }
  
  public String getPrefixForURI(URI uri)
  {
    String prefix = null;
    if (_uri2prefix != null)
      prefix = _uri2prefix.get(uri);
    if (prefix == null && _parent != null)
      prefix = _parent.getPrefixForURI(uri);
    return prefix;
  }
  
  public URI getURIForPrefix(String prefix)
  {
    URI uri = null;
    if (_prefix2uri != null)
      uri = _prefix2uri.get(prefix);
    if (uri == null && _parent != null)
      return _parent.getURIForPrefix(prefix);
    return uri;
  }

  public void put(String prefix, URI uri)
  {
    if (_prefix2uri == null) {
      _prefix2uri = new HashMap<String, URI>(DEFAULT_MAP_CAPACITY);
      _uri2prefix = new HashMap<URI, String>(DEFAULT_MAP_CAPACITY);
    }
    
    _prefix2uri.put(prefix, uri);
    // Rebinding overwrites both maps: after put(a,U) and then put(b,U), U maps to b while a still
    // maps to U.
    _uri2prefix.put(uri, prefix);
  }

  //--- fields ---
  private NamespaceMap _parent;
  private HashMap<String, URI> _prefix2uri;
  private HashMap<URI, String> _uri2prefix;
  public static final int DEFAULT_MAP_CAPACITY = 7;
}
