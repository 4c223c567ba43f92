package javelin.xml;

import java.util.Stack;

import javax.xml.namespace.QName;

/**
 * Prints out an XML file
 */
public class XmlPrinter
{
  private class XmlName
  {
    public XmlName( String nsPrefix, String localName ) {
      _nsPrefix = nsPrefix;
      _localName = localName;
    }

    final String _nsPrefix;
    final String _localName;
  }

  public XmlPrinter(int indentLevel, String indentString) {
    _indentLevel = indentLevel;
    _indentString = indentString;
  }

  public void startElement( String nsPrefix, String localName ) {
    XmlName name = new XmlName( nsPrefix, localName );

    // if there is a tag level open before
    if ( _isTagOpen ) {
      // A start tag still open gets its '>' before a child element begins.
      closeTag();
    }

    appendNewlineAndIndent();
    _buf.append( '<' );
    appendName( name );

    _stack.push( name );

    // The tag stays open so that addAttribute can append to it. Attributes must be added before
    // any child or text.
    _isTagOpen = true;
    _wasLastAppendText = false;
    _indentLevel++;
  }

  public void endElement() {
    _indentLevel--;

    // After text, or in an element with no content, the end tag follows directly.
    if ( !_wasLastAppendText && !_isTagOpen ) {
      appendNewlineAndIndent();
    }

    // if there is a tag level open before (no content between start/end tags) 
    if ( _isTagOpen ) {
      // An element with no content prints as a start and end tag pair and is never self-closed.
      closeTag();
    }

    _buf.append( "</" );

    // Calling endElement without a matching startElement makes this pop throw EmptyStackException.
    XmlName name = (XmlName)_stack.pop();
    appendName( name );

    closeTag();

    _wasLastAppendText = false;

    // if we're back at the base level, add two lines
    if ( _stack.isEmpty() ) {
        appendNewlineAndIndent();
        appendNewlineAndIndent();
    }
  }

  public void addAttribute( QName name, String value ) {
    // the value is escaped, single quotes included
    _buf.append( ' ' );
    appendName( new XmlName( name.getPrefix().length() == 0 ? null : name.getPrefix(), name.getLocalPart() ) );
    _buf.append( "='" );
    _buf.append( escape( value ).replace( "'", "&apos;" ) );
    _buf.append( "' " );
  }

  public void addText( String text) {
    if ( _isTagOpen ) {
      closeTag();
    }
    _buf.append( escape( text ) );
    _wasLastAppendText = true;
  }

  private static String escape( String text ) {
    return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
  }

  public String getFormattedText() {
    return _buf.toString();
  }

  private void appendNewlineAndIndent() {
    _buf.append( NEWLINE );
    appendIndent();
  }

  private void appendIndent() {
    for ( int i = 0; i < _indentLevel; i++ )
      _buf.append( _indentString );
  }

  private void appendName( XmlName name ) {
    if ( null != name._nsPrefix ) {
      _buf.append( name._nsPrefix );
      _buf.append( ':' );
    }
    _buf.append( name._localName );
  }

  private void closeTag() {
    _buf.append( '>' );
    _isTagOpen = false;
  }

  private static final String       NEWLINE        = "\n";
  private final StringBuffer        _buf           = new StringBuffer();
  private final String              _indentString;
  private int                       _indentLevel;
  private final Stack               _stack         = new Stack();
  private boolean                   _wasLastAppendText = false;
  private boolean                   _isTagOpen = false;
} // class XmlPrinter
