package javelin.xml.pointer;

import com.bea.languages.xml.ast.IAttributeNode;
import com.bea.languages.xml.ast.ICommentNode;
import com.bea.languages.xml.ast.IDocumentNode;
import com.bea.languages.xml.ast.IElementNode;
import com.bea.languages.xml.ast.IProcessingInstructionNode;
import com.bea.languages.xml.ast.ITextNode;
import com.bea.languages.xml.ast.IXmlNode;
import com.bea.languages.xml.pointer.XmlPointer;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

import javelin.xml.ast.EntityRefNode;
import javelin.xml.ast.SimpleTextNode;

/**
 * Provides cursor-like functionality for the Xml AST. This class represents a read-only method of navigating through the document.
 */
public class XmlPointerRO implements XmlPointer
{
  // The position of the pointer is kept as a stack of (node, position) items. The document root is at
  // the bottom of the stack, the current node is at the top. For a container (document or element) the
  // position is POS_START when the pointer is at its start token, POS_END when it is at its end token,
  // and otherwise the index of the child that is on the stack above it.
  //
  // Node type codes used below:
  //   1 element, 2 attribute, 3 text, 4 processing instruction, 5 comment, 6 document,
  //   7 CDATA and 9 reference (text tokens), 8 doctype (no token: moves step over it),
  //   10 namespace declaration (an attribute node, handled as 2)

  private IDocumentNode _root;
  /**
   * State abstraction for a pointer.
   */
  protected class State
  {
    State()
    {
    }
    State makeFullCopy()
    {
      // Items are copied one by one because positions are changed in place through setPosition.
      // Shared items would let two cursors move each other. Stack iterates bottom to top, so
      // pushing in that order keeps the root at the bottom. The nodes themselves are shared.
      State newCopy = new State();
      for (StateItem si : _stack)
        newCopy._stack.push(si.makeCopy());
      return newCopy;
    }
    public void push(IXmlNode node)
    {
      _stack.push(new StateItem(node));
    }
    public void pop()
    {
      _stack.pop();
    }
    public IXmlNode topNode()
    {
      return _stack.peek().getNode();
    }
    public int topPosition()
    {
      return _stack.peek().getPosition();
    }
    public void setTopPosition(int position)
    {
      _stack.peek().setPosition(position);
    }
    public int depth()
    {
      // The root pushed in the constructor is only ever popped away by pops that keep depth at
      // least 1. An empty stack therefore means the state is broken.
      assert _stack.size() > 0 : "Empty stack.";
      return _stack.size();
    }
    /**
     * Depths are 1-based: 1 is the document root and depth() is the current node.
     */
    IXmlNode getNodeAtDepth(int depth)
    {
      assert 0 < depth && depth <= depth() : "Depth out of range. 0 < " + depth + " <= " + depth();
      return _stack.get(depth-1).getNode();
    }
    int getPositionAtDepth(int depth)
    {
      assert 0 < depth && depth <= depth() : "Depth out of range. 0 < " + depth + " <= " + depth();
      return _stack.get(depth-1).getPosition();
    }
    void setPositionAtDepth(int depth, int position)
    {
      assert 0 < depth && depth <= depth() : "Depth out of range. 0 < " + depth + " <= " + depth();
      _stack.get(depth-1).setPosition(position);
    }
    // Procedures that take the position in their parent
    // The root has no parent so wont work
    public IDocumentNode getParentContainer()
    {
      assert depth() > 1 : "Parent not available on stack." ;
      return (IDocumentNode)getNodeAtDepth(depth()-1);
    }
    public int getPositionInParentContainer()
    {
      assert depth() > 1 : "Parent not available on stack." ;
      return getPositionAtDepth(depth()-1);
    }
    public void setPositionInParentContainer(int position)
    {
      assert depth() > 1 : "Parent not available on stack." ;
      setPositionAtDepth(depth()-1, position);
    }
    @Override
    public String toString()
    {
      String res = "Stack  depth="+depth();
      for (StateItem item : _stack)
      {
        res += "\n    " + item;
      }
      return res;
    }

    private Stack<StateItem> _stack = new Stack<StateItem>();
  }
  /**
   * A specific item on the stack.
   */
  protected class StateItem
  {
    StateItem(IXmlNode node)
    {
      // A new item starts at its start token. Leaf nodes keep this value, because their token type
      // ignores the position.
      this(node, POS_START);
    }
    StateItem(IXmlNode node, int position)
    {
      _node = node;
      _position = position;
    }
    StateItem makeCopy()
    {
      return new StateItem(_node, _position);
    }
    IXmlNode getNode()
    {
      return _node;
    }
    int getPosition()
    {
      return _position;
    }
    void setPosition(int position)
    {
      _position = position;
    }
    @Override
    public String toString()
    {
      return (_position==POS_END ? "END" : ""+_position) + "  " + debugNode(_node);
    }

    private IXmlNode _node;
    /**
     * Both markers are negative, so they can never clash with a child index. A container on the
     * stack holds exactly one of these or the index of the child above it.
     */
    public static final int POS_START = -1; // At the start token of the node.
    public static final int POS_END = -2; // At the end token of the node.
    private int _position;
  }
  protected State _state = new State();

  /** Creates and returns a new XmlPointerRO positioned at the STARTDOC.
  */
  static public XmlPointer newInstance(IDocumentNode root)
  {
    return new XmlPointerRO(root);
  }
  /** Creates a XmlPointerRO positioned at the start of the given document.
   */
  protected XmlPointerRO(IDocumentNode root)
  {
    _root = root;
    _state.push(_root);
  }
  protected IXmlNode getCurrentNode()
  {
      return _state.topNode();
  }
  protected int getCurrentPosition()
  {
      return _state.topPosition();
  }
  protected IDocumentNode getRoot()
  {
      return _root;
  }
  /**
   * Called first by every public navigation and query method, so use after dispose fails with a
   * clear message.
   */
  protected void preCheck()
  {
    if (getRoot() == null )
    {
      throw new IllegalStateException( "This cursor has been disposed" );
    }
  }
  /**
   * Instructs this cursor to release its resources.
   * Any further use of this cursor fails.
   */
  public void dispose()
  {
    // After this call, preCheck makes every public operation that calls it throw
    // IllegalStateException.
    _root = null;
    _state = null;
  }
  /**
   * Moves this cursor to the location of the given cursor, if both are in the same document.
   */
  public boolean toCursor(XmlPointer moveTo)
  {
    preCheck();
    // A pointer of another class, or one over a different root, is ignored rather than rejected.
    if ( !(moveTo instanceof XmlPointerRO) )
    {
      return false;
    }
    XmlPointerRO moveToImpl = (XmlPointerRO)moveTo;
    if (getRoot() != moveToImpl.getRoot())
    {
      return false;
    }
    // The copy keeps the two cursors independent after the move.
    _state = moveToImpl._state.makeFullCopy();
    return true;
  }

  protected static boolean isNamespaceAttribute(IAttributeNode att)
  {
    String prefix = att.getQName().getPrefix();
    String local = att.getQName().getLocalPart();
    // Matches a default declaration (xmlns with no prefix) and any prefixed declaration xmlns:p.
    // Such attributes are reported as NAMESPACE tokens and skipped by the attribute navigation
    // methods.
    if ( ( (prefix == null || "".equals(prefix)) && "xmlns".equals(local) ) || "xmlns".equals(prefix) )
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  private QName getQNameForNsOrAttr(IAttributeNode att)
  {
    preCheck();
    String prefix = att.getQName().getPrefix();
    String local = att.getQName().getLocalPart();
    if ( (prefix == null || "".equals(prefix)) && "xmlns".equals(local) )
    {
      return new QName( att.getValue(), "", "" );
    }
    else if ( "xmlns".equals(prefix) )
    {
      // namespace URI and declared prefix, the prefix as local part
      return new QName( att.getValue(), local );
    }
    else
    {
      return att.getQName();
    }
  }
  /**
   * Gets the Qualified Name of the current Element or Attribute; null for other tokens.
   */
  public QName getName()
  {
    preCheck();
    IXmlNode node = getCurrentNode();
    switch ( node.getNodeType() )
    {
      case 1:
        IElementNode elem = (IElementNode)node;
        return elem.getQName();
      case 2: case 10:
        IAttributeNode att = (IAttributeNode)node;
        return getQNameForNsOrAttr( att );
      case 6:
      case 3:
      case 5:
      case 4:
      case 7: case 8: case 9:
        return null;
      default :
        throw new IllegalStateException( "Unknown node type.");
    }
  }
  public void setName(QName name)
  {
    throw new UnsupportedOperationException( "Change requested on read-only implementation." );
  }
  /**
   * Returns the namespace corresponding to the given prefix. Not yet implemented.
   */
  public String namespaceForPrefix(String prefix)
  {
    preCheck();
    throw new RuntimeException("NYI");
  }
  /**
   * Returns the prefix corresponding to the given namespace. Not yet implemented.
   */
  public String prefixForNamespace(String namespaceURI)
  {
    preCheck();
    throw new RuntimeException("NYI");
  }
  /**
   * Gets all the namespaces in the current context. Not yet implemented.
   */
  public void getAllNamespaces(Map addToThis)
  {
    preCheck();
    throw new RuntimeException("NYI");
  }

  /** Determines which token the cursor is currently at, from the current node and its position.
  */
  public XmlPointer.TokenType currentTokenType()
  {
    preCheck();
    IXmlNode node = getCurrentNode();
    int pos = getCurrentPosition();
    switch ( node.getNodeType() )
    {
      case 6:
        if ( pos == StateItem.POS_START )
        {
          return XmlPointer.TokenType.STARTDOC;
        }
        else if ( pos == StateItem.POS_END )
        {
          return XmlPointer.TokenType.ENDDOC;
        }
        else
        {
          throw new IllegalStateException();
        }
      case 1:
        if ( pos == StateItem.POS_START )
        {
          return XmlPointer.TokenType.START;
        }
        else if ( pos == StateItem.POS_END )
        {
          return XmlPointer.TokenType.END;
        }
        else
        {
          throw new IllegalStateException();
        }
      case 2: case 10:
        IAttributeNode att = (IAttributeNode)node;
        if ( isNamespaceAttribute(att) )
        {
          return XmlPointer.TokenType.NAMESPACE;
        }
        else
        {
          return XmlPointer.TokenType.ATTR;
        }
      case 3:
      case 7: case 9:
        return XmlPointer.TokenType.TEXT;
      case 5:
        return XmlPointer.TokenType.COMMENT;
      case 4:
        return XmlPointer.TokenType.PROCINST;
      default :
        throw new IllegalStateException( "Unknown node type.");
    }
  }
  public boolean isStartdoc()
  {
    preCheck();
    return ( currentTokenType() == XmlPointer.TokenType.STARTDOC );
  }
  public boolean isEnddoc()
  {
    preCheck();
    return ( currentTokenType() == XmlPointer.TokenType.ENDDOC );
  }
  public boolean isStart()
  {
    preCheck();
    return ( currentTokenType() == XmlPointer.TokenType.START );
  }
  public boolean isEnd()
  {
    preCheck();
    return ( currentTokenType() == XmlPointer.TokenType.END );
  }
  public boolean isText()
  {
    preCheck();
    return ( currentTokenType() == XmlPointer.TokenType.TEXT );
  }
  public boolean isAttr()
  {
    preCheck();
    return ( currentTokenType() == XmlPointer.TokenType.ATTR );
  }
  public boolean isNamespace()
  {
    preCheck();
    return ( currentTokenType() == XmlPointer.TokenType.NAMESPACE );
  }
  public boolean isComment()
  {
    preCheck();
    return ( currentTokenType() == XmlPointer.TokenType.COMMENT );
  }
  public boolean isProcinst()
  {
    preCheck();
    return ( currentTokenType() == XmlPointer.TokenType.PROCINST );
  }
  /**
   * Returns true if this token is a start token.
   * Specifically, if this token is the start token of a document or an element.
   */
  public boolean isContainer()
  {
    preCheck();
    // START and STARTDOC are the only tokens whose children can be entered.
    return ( currentTokenType() == XmlPointer.TokenType.START ) ||
           ( currentTokenType() == XmlPointer.TokenType.STARTDOC );
  }
  /**
   * Returns true if this token is a finish token.
   * Specifically, if this token is the finish token of a document or an element.
   */
  public boolean isFinish()
  {
    preCheck();
    return ( currentTokenType() == XmlPointer.TokenType.END ) ||
           ( currentTokenType() == XmlPointer.TokenType.ENDDOC );
  }
  /**
   * Returns true if this cursor is currently positioned at an attribute (regular or namespace).
   */
  public boolean isAnyAttr()
  {
    preCheck();
    // Unlike isAttr and isNamespace, this checks the node type only. It is true for both regular
    // and namespace attributes.
    return getCurrentNode().getNodeType() == 2 || getCurrentNode().getNodeType() == 10;
  }
  /**
   * Returns false if the cursor is at the end of the document.
   */
  public boolean hasNextToken()
  {
    preCheck();
    // Only the document's end token, at depth 1, has no following token. Every other position has
    // at least the root's end after it.
    if ( _state.depth()==1 && _state.topPosition()==StateItem.POS_END )
    {
      // End of document
      return false;
    }
    return true;
  }
  public boolean hasPrevToken()
  {
    preCheck();
    // Only the document's start token, at depth 1, has no preceding token.
    if ( _state.depth()==1 && _state.topPosition()==StateItem.POS_START )
    {
      // Start of document
      return false;
    }
    return true;
  }
  private boolean isRoot()
  {
    return getCurrentNode() == _root;
  }
  /** Leaves the current node and moves to the parent's next child, or to the parent's end token
  * if there is no next child.
  */
  private void moveToNextSibbling()
  {
    assert !isRoot() : "Can't move to root's next sibbling." ;
    _state.pop();
    IDocumentNode parent = (IDocumentNode)getCurrentNode();
    int parentPosition = getCurrentPosition();
    // Normally the parent holds the index of the child just popped. A POS_START parent is treated
    // as "before index 0". Example: with 3 children and the cursor on index 2, the next index is
    // 3, which is not below 3, so the parent moves to its end token.
    parentPosition = parentPosition == StateItem.POS_START ? 0 : parentPosition+1;
    if ( parentPosition >= parent.howManyChildren() )
    {
      _state.setTopPosition(StateItem.POS_END);
    }
    else
    {
      _state.setTopPosition(parentPosition);
      _state.push( parent.getXmlChild(parentPosition) );
    }
  }
  /** Leaves the current node and moves to the end of the parent's previous child, or to the parent's
  * start token if there is no previous child.
  */
  private void moveToPrevSibbling()
  {
    assert !isRoot() : "Can't move to root's next sibbling." ;
    _state.pop();
    IDocumentNode parent = (IDocumentNode)getCurrentNode();
    int parentPosition = getCurrentPosition();
    --parentPosition;
    // The index just left was 0, so the previous token is the parent's own start token.
    if ( parentPosition < 0 )
    {
      _state.setTopPosition(StateItem.POS_START);
    }
    else
    {
      // The previous child is entered at its end. For an element this yields its END token, which
      // is the right token when walking backwards. Leaf nodes keep POS_START, however they are reached.
      _state.setTopPosition(parentPosition);
      _state.push( parent.getXmlChild(parentPosition) );
      if ( getCurrentNode().getNodeType() == 1 )
        _state.setTopPosition(StateItem.POS_END);
    }
  }
  /** Moves this cursor to the next token.
  * If there is no next token, the cursor does not move and NONE is returned.
  */
  public XmlPointer.TokenType toNextToken()
  {
    preCheck();
    if ( !hasNextToken() )
    {
      return XmlPointer.TokenType.NONE;
    }
    IXmlNode node = getCurrentNode();
    int position = getCurrentPosition();
    switch ( node.getNodeType() )
    {
      case 1:
      case 6:
        IDocumentNode container = (IDocumentNode)node;
        if ( position == StateItem.POS_END )
        {
          moveToNextSibbling();
        }
        else if ( position == StateItem.POS_START )
        {
          position = 0;
          // A container with no children goes straight from its start token to its end token.
          if ( position >= container.howManyChildren() )
          {
            _state.setTopPosition(StateItem.POS_END);
          }
          else
          {
            _state.setTopPosition(position);
            _state.push( container.getXmlChild(position) );
          }
        }
        return stepOverDocType(true);
      case 2: case 10:
      case 3:
      case 4:
      case 5:
      case 7: case 8: case 9:
        moveToNextSibbling();
        return stepOverDocType(true);
      default :
        throw new IllegalStateException( "Unknown node type.");
    }
  }
  /** A doctype has no token: a move that lands on one goes on in the same direction.
  */
  private XmlPointer.TokenType stepOverDocType(boolean forward)
  {
    if ( getCurrentNode().getNodeType() != 8 )
    {
      return currentTokenType();
    }
    return forward ? toNextToken() : toPrevToken();
  }
  /** Moves this cursor to the previous token.
  * If there is no previous token, the cursor does not move and NONE is returned.
  */
  public XmlPointer.TokenType toPrevToken()
  {
    preCheck();
    if ( !hasPrevToken() )
    {
      return XmlPointer.TokenType.NONE;
    }
    IXmlNode node = getCurrentNode();
    int position = getCurrentPosition();
    switch ( node.getNodeType() )
    {
      case 1:
      case 6:
        IDocumentNode container = (IDocumentNode)node;
        if ( position == StateItem.POS_START )
        {
          moveToPrevSibbling();
        }
        else if ( position == StateItem.POS_END )
        {
          // Walking backwards from an end token enters the last child at its end. With no
          // children, the previous token is the container's own start.
          int childrenNo = container.howManyChildren();
          if ( childrenNo == 0 )
          {
            _state.setTopPosition(StateItem.POS_START);
          }
          else
          {
            _state.setTopPosition(childrenNo-1);
            _state.push(container.getXmlChild(childrenNo-1));
            if ( getCurrentNode().getNodeType() == 1 )
              _state.setTopPosition(StateItem.POS_END);
          }
        }
        return stepOverDocType(false);
      case 2: case 10:
      case 3:
      case 4:
      case 5:
      case 7: case 8: case 9:
        moveToPrevSibbling();
        return stepOverDocType(false);
      default :
        throw new IllegalStateException( "Unknown node type.");
    }
  }
  /**
   * If the cursor is at a start or start doc token,
   * moves this cursor to point at the first token inside the container.
   * If the container is non-empty, this will be one of TEXT, START, COMMENT, or PROC_INST.
   * Otherwise, the next token will be the container's end token.
   * If the cursor is not at a start or start doc token, does nothing and returns NONE.
   */
  public XmlPointer.TokenType toFirstContentToken()
  {
    preCheck();
    if ( !isContainer() )
    {
      return XmlPointer.TokenType.NONE;
    }
    assert isStart() || isStartdoc();
    IDocumentNode container = (IDocumentNode)getCurrentNode();
    // Attributes, including namespace attributes, are children too. They are passed over here, so
    // the first content token follows them. With only attributes, the cursor ends on the
    // container's end token.
    for ( int i=0 ; i<container.howManyChildren() ; ++i )
    {
      IXmlNode child = container.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
        case 3:
        case 4:
        case 5:
        case 7: case 9:
          _state.setTopPosition(i);
          _state.push( child );
          return currentTokenType();
        case 2: case 10:
        case 8:
          continue;
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    _state.setTopPosition(StateItem.POS_END);
    return currentTokenType();
  }
  /**
   * If the cursor is at a start or start doc token, moves this cursor to the matching end or end doc token.
   * Otherwise, does nothing and returns NONE.
   */
  public XmlPointer.TokenType toEndToken()
  {
    preCheck();
    if ( !isContainer() )
    {
      return XmlPointer.TokenType.NONE;
    }
    assert isStart() || isStartdoc();
    // The end token is reached directly, without visiting any children.
    _state.setTopPosition(StateItem.POS_END);
    return currentTokenType();
  }
  /**
   * Moves the cursor to the start token of the next sibling element, if there is one.
   * @return True if the cursor moved to the next sibling element, and false if the cursor was not moved.
   */
  public boolean toNextSibling()
  {
    preCheck();
    int depth = _state.depth();
    // The root has no siblings.
    if ( depth <= 1 )
      return false;  // No parent
    IDocumentNode parent = _state.getParentContainer();
    // Non-element siblings are skipped. The cursor may start on any token type, including text or
    // an attribute, and ends on an element's start token.
    for ( int i=_state.getPositionInParentContainer()+1 ; i<parent.howManyChildren() ; ++i )
    {
      IXmlNode child = parent.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
          _state.pop();
          _state.setTopPosition(i);
          _state.push( child );
          _state.setTopPosition(StateItem.POS_START);
          return true;
        case 3:
        case 4:
        case 5:
        case 2: case 10:
        case 7: case 8: case 9:
          continue;
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    return false;
  }
  public boolean toPrevSibling()
  {
    preCheck();
    int depth = _state.depth();
    if ( depth <= 1 )
      return false;  // No parent
    IDocumentNode parent = _state.getParentContainer();
    // Scans backwards from the child just before the current one. Text, comments, processing
    // instructions and attributes are skipped.
    for ( int i=_state.getPositionInParentContainer()-1 ; i>=0 ; --i )
    {
      IXmlNode child = parent.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
          _state.pop();
          _state.setTopPosition(i);
          _state.push( child );
          _state.setTopPosition(StateItem.POS_START);
          return true;
        case 3:
        case 4:
        case 5:
        case 2: case 10:
        case 7: case 8: case 9:
          continue;
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    return false;
  }
  /**
   * At an end token, moves this cursor to the start token of the same element or document.
   * Otherwise moves to the start token of the enclosing container; returns false at the document level.
   */
  public boolean toParent()
  {
    preCheck();
    // At the document start there is no enclosing container. At the document end the call still
    // succeeds and moves to the document start.
    if ( ( _state.depth()<=1 ) && !isFinish() )
    {
      return false;
    }
    // At an end token the cursor stays on the same container and only moves to its start.
    // Otherwise the current node is left for its parent's start.
    if ( !isFinish() )
    {
      _state.pop();
    }
    _state.setTopPosition(StateItem.POS_START);
    return true;
  }
  /** If this cursor is at a start or end token of a container, it is moved to the start of the first child element,
  * if there is one.
  *
  * Otherwise the first element at or after the current token in the parent is looked up, and the cursor is moved to
  * the start of that element's first child element, if any. Returns false if the cursor was not moved.
  */
  public boolean toFirstChild()
  {
    preCheck();
    // Stays POS_START unless an element at or after the current token is found. This makes it
    // double as the "not found" marker.
    int positionIfNotStart = StateItem.POS_START;
    IDocumentNode parentContainer = null;
    if ( !isContainer() && !isFinish() )
    {
      IDocumentNode parent = _state.getParentContainer();
      // The search starts at the current token's own index, so a cursor sitting on an
      // element-typed node would count itself. Only START/END tokens are element-typed, though,
      // and those take the other branch.
      for ( int i=_state.getPositionInParentContainer() ; i<parent.howManyChildren() ; ++i )
      {
        IXmlNode child = parent.getXmlChild(i);
        switch ( child.getNodeType() )
        {
          case 1:
            parentContainer = (IElementNode)child;
            positionIfNotStart = i;
            break;
          case 2: case 10:
          case 3:
          case 4:
          case 5:
          case 7: case 8: case 9:
            continue;
          case 6:
            throw new IllegalStateException( "Illegal doc node inside container." );
          default :
            throw new IllegalStateException( "Unknown node type.");
        }
        // Reached only after case 1; the continues in the other cases skip it. This ends the
        // search at the first element found.
        break;
      }
      if ( positionIfNotStart == StateItem.POS_START )
      {
        // No following element
        return false;
      }
    }
    else
    {
      parentContainer = (IDocumentNode)getCurrentNode();
    }
    for ( int i=0 ; i<parentContainer.howManyChildren() ; ++i )
    {
      IXmlNode child = parentContainer.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
          // The cursor was on a non-container token, so it first steps onto the element found in
          // the parent. Only then does it push that element's child.
          if ( positionIfNotStart != StateItem.POS_START )
          {
            // Step onto the element found above first
            _state.pop();
            _state.setTopPosition(positionIfNotStart);
            _state.push( parentContainer );
          }
          _state.setTopPosition(i);
          _state.push( child );
          _state.setTopPosition(StateItem.POS_START);
          return true;
        case 2: case 10:
        case 3:
        case 4:
        case 5:
        case 7: case 8: case 9:
          continue;
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    return false;
  }
  /**
   * If this cursor is at a start or end token of a container, moves it to the start of the last child element,
   * if there is one.
   */
  public boolean toLastChild()
  {
    preCheck();
    // At an end token the container's children are still searched, and the end position is
    // overwritten by the chosen child's index.
    if ( !isContainer() && !isFinish() )
    {
      return false;
    }
    IDocumentNode parent = (IDocumentNode)getCurrentNode();
    for ( int i=parent.howManyChildren()-1 ; i>=0 ; --i )
    {
      IXmlNode child = parent.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
          _state.setTopPosition(i);
          _state.push( child );
          _state.setTopPosition(StateItem.POS_START);
          return true;
        case 2: case 10:
        case 3:
        case 4:
        case 5:
        case 7: case 8: case 9:
          continue;
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    return false;
  }
  /**
   * If this cursor is at a start token, moves this cursor to the first child start token which matches the name provided.
   * If the cursor is not at a start token, then does nothing and returns false.
   * If the cursor successfully moves to a child start token, returns true.
   * If no child start token matches the name provided, does nothing and returns false.
   */
  public boolean toChild(String name)
  {
    // An empty namespace matches only elements that are in no namespace.
    return toChild("", name);
  }
  public boolean toChild(String namespace, String name)
  {
    return toChild( new QName(namespace, name) );
  }
  public boolean toChild(QName name)
  {
    preCheck();
    if ( !isContainer() )
    {
      return false;
    }
    IDocumentNode parent = (IDocumentNode)getCurrentNode();
    for ( int i=0 ; i<parent.howManyChildren() ; ++i )
    {
      IXmlNode child = parent.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
          IElementNode childElem = (IElementNode)child;
          // QName.equals compares namespace URI and local part and ignores the prefix.
          if ( name.equals(childElem.getQName()) )
          {
            _state.setTopPosition(i);
            _state.push( child );
            _state.setTopPosition(StateItem.POS_START);
            return true;
          }
          else
          {
            break;
          }
        case 2: case 10:
        case 3:
        case 4:
        case 5:
        case 7: case 8: case 9:
          continue;
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    return false;
  }
  /**
   * If this cursor is at a start token, moves this cursor to the start token of the ith (indexed from zero) child element,
   * if there is one.
   * If the cursor is not at a start token, or if there aren't enough elements, returns false.
   * If the cursor is successfully moved to the specified element, returns true.
   */
  public boolean toChild(int index)
  {
    preCheck();
    if ( !isContainer() )
    {
      return false;
    }
    // Counts element children only, so index 0 is the first element even when attributes or text
    // come first. A negative index never matches and yields false.
    int childIndex = 0;
    IDocumentNode parent = (IDocumentNode)getCurrentNode();
    for ( int i=0 ; i<parent.howManyChildren() ; ++i )
    {
      IXmlNode child = parent.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
           if ( childIndex == index )
          {
            _state.setTopPosition(i);
            _state.push( child );
            _state.setTopPosition(StateItem.POS_START);
            return true;
          }
          else
          {
            ++childIndex;
            break;
          }
        case 2: case 10:
        case 3:
        case 4:
        case 5:
        case 7: case 8: case 9:
          continue;
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    return false;
  }
  /**
   * Like toChild(QName name), but moves to the index-th (indexed from zero) child element with that name.
   * Does nothing and returns false if there is no such child or if it is called while not on a start token.
   */
  public boolean toChild(QName name, int index)
  {
    preCheck();
    if ( !isContainer() )
    {
      return false;
    }
    int childIndex = 0;
    IDocumentNode parent = (IDocumentNode)getCurrentNode();
    for ( int i=0 ; i<parent.howManyChildren() ; ++i )
    {
      IXmlNode child = parent.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
          IElementNode childElem = (IElementNode)child;
          if ( name.equals(childElem.getQName()) )
          {
            // childIndex counts only elements with the requested name; other elements do not
            // advance it.
            if ( childIndex == index )
            {
              _state.setTopPosition(i);
              _state.push( child );
              _state.setTopPosition(StateItem.POS_START);
              return true;
            }
            else
            {
              ++childIndex;
            }
          }
          else
          {
            break;
          }
        case 2: case 10:
        case 3:
        case 4:
        case 5:
        case 7: case 8: case 9:
          continue;
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    return false;
  }
  /**
   * If the cursor is at a start token, moves the cursor to the next sibling element with the given name.
   * If the cursor is not at a start token, does nothing and returns false.
   * If no such next sibling matches the name provided, does nothing and returns false.
   */
   public boolean toNextSibling(String name)
  {
    return toNextSibling("", name);
  }
  public boolean toNextSibling(String namespace, String name)
  {
    return toNextSibling( new QName(namespace, name) );
  }
  public boolean toNextSibling(QName name)
  {
    preCheck();
    if ( !isContainer() || _state.depth() <= 1 )
    {
      return false;
    }
    // The enclosing container is read from the stack, so the current node must be below the root.
    IDocumentNode parent = _state.getParentContainer();
    for ( int i=_state.getPositionInParentContainer()+1 ; i<parent.howManyChildren() ; ++i )
    {
      IXmlNode child = parent.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
          IElementNode childElem = (IElementNode)child;
          if ( name.equals(childElem.getQName()) )
          {
            _state.pop();
            _state.setTopPosition(i);
            _state.push( child );
            _state.setTopPosition(StateItem.POS_START);
            return true;
          }
          else
          {
            break;
          }
        case 2: case 10:
        case 3:
        case 4:
        case 5:
        case 7: case 8: case 9:
          continue;
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    return false;
  }
  /**
   * If this cursor is at a start token, moves this cursor to the first attribute inside the container,
   * if any. Otherwise, does nothing and returns false.
   */
  public boolean toFirstAttribute()
  {
    preCheck();
    if ( !isContainer() )
    {
      return false;
    }
    IDocumentNode parent = (IDocumentNode)getCurrentNode();
    for ( int i=0 ; i<parent.howManyChildren() ; ++i )
    {
      IXmlNode child = parent.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
        case 3:
        case 4:
        case 5:
        case 7: case 8: case 9:
          // Stops at the first content child. Only attributes that come before all text, elements,
          // comments and processing instructions are found. Namespace attributes are passed over.
          return false;
        case 2: case 10:
          IAttributeNode att = (IAttributeNode)child;
          if ( !isNamespaceAttribute(att) )
          {
            _state.setTopPosition(i);
            _state.push(child);
            _state.setTopPosition(StateItem.POS_START);
            return true;
          }
          else
          {
            continue;
          }
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    return false;
  }
  /**
   * If this cursor is at a start token, moves this cursor to the last attribute inside the container,
   * if any. Otherwise, does nothing and returns false.
   */
  public boolean toLastAttribute()
  {
    preCheck();
    if ( !isContainer() )
    {
      return false;
    }
    IDocumentNode parent = (IDocumentNode)getCurrentNode();
    // Unlike toFirstAttribute, this scans the whole child list from the end. It skips over content
    // until it reaches a non-namespace attribute.
    for ( int i=parent.howManyChildren()-1 ; i>=0 ; --i )
    {
      IXmlNode child = parent.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
        case 3:
        case 4:
        case 5:
        case 7: case 8: case 9:
          continue;
        case 2: case 10:
          IAttributeNode att = (IAttributeNode)child;
          if ( !isNamespaceAttribute(att) )
          {
            _state.setTopPosition(i);
            _state.push(child);
            _state.setTopPosition(StateItem.POS_START);
            return true;
          }
          else
          {
            continue;
          }
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    return false;
  }
  /**
   * If this cursor is at an attribute and a (non-namespace) attribute follows it, moves this cursor
   * to that attribute; otherwise, does nothing and returns false.
   */
  public boolean toNextAttribute()
  {
    preCheck();
    if ( !isAttr() )
    {
      return false;
    }
    IDocumentNode parent = _state.getParentContainer();
    // Namespace attributes in between are passed over; a content node ends the walk.
    for ( int i=_state.getPositionInParentContainer()+1 ; i<parent.howManyChildren() ; ++i )
    {
      IXmlNode child = parent.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
        case 3:
        case 4:
        case 5:
        case 7: case 8: case 9:
          return false;
        case 2: case 10:
          IAttributeNode att = (IAttributeNode)child;
          if ( !isNamespaceAttribute(att) )
          {
            _state.pop();
            _state.setTopPosition(i);
            _state.push(child);
            _state.setTopPosition(StateItem.POS_START);
            return true;
          }
          else
          {
            continue;
          }
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    return false;
  }
  /**
   * If this cursor is at an attribute and a (non-namespace) attribute precedes it, moves this
   * cursor to that attribute; otherwise, does nothing and returns false.
   */
  public boolean toPrevAttribute()
  {
    preCheck();
    if ( !isAttr() )
    {
      return false;
    }
    IDocumentNode parent = _state.getParentContainer();
    // Namespace attributes in between are passed over.
    for ( int i=_state.getPositionInParentContainer()-1 ; i>=0 ; --i )
    {
      IXmlNode child = parent.getXmlChild(i);
      switch ( child.getNodeType() )
      {
        case 1:
        case 3:
        case 4:
        case 5:
        case 7: case 8: case 9:
          return false;
        case 2: case 10:
          IAttributeNode att = (IAttributeNode)child;
          if ( !isNamespaceAttribute(att) )
          {
            _state.pop();
            _state.setTopPosition(i);
            _state.push(child);
            _state.setTopPosition(StateItem.POS_START);
            return true;
          }
          else
          {
            continue;
          }
        case 6:
          throw new IllegalStateException( "Illegal doc node inside container." );
        default :
          throw new IllegalStateException( "Unknown node type.");
      }
    }
    return false;
  }
  /**
   * Returns the token type for the immediately previous token
   */
  public XmlPointer.TokenType prevTokenType()
  {
    preCheck();
    if ( !hasPrevToken() )
    {
      return XmlPointer.TokenType.NONE;
    }
    IXmlNode node = getCurrentNode();
    int position = getCurrentPosition();
    switch ( node.getNodeType() )
    {
      case 1:
      case 6:
        IDocumentNode container = (IDocumentNode)node;
        if ( position == StateItem.POS_END )
        {
          if ( container.howManyChildren() == 0 )
          {
            // With no children, the previous token is the container's own start. It is STARTDOC
            // for the document and START for an element.
            return isEnddoc() ? XmlPointer.TokenType.STARTDOC : XmlPointer.TokenType.START;
          }
          else
          {
            // The last child's token comes just before the end token. For an element child this is
            // the child's END, because stepping back enters it at its end.
            return tokenTypeAt(_state.depth(), container.howManyChildren()-1);
          }
        }
        else if ( position == StateItem.POS_START )
        {
          int depth = _state.depth();
          assert depth>1 : "if ( !hasPrevToken() ) should work!";
          // The current child's index in its parent, minus one, is the previous sibling. For a
          // first child this gives -1, which equals POS_START, so tokenTypeAt reports the parent's
          // start token.
          return tokenTypeAt(depth-1, _state.getPositionAtDepth(depth-1)-1);
        }
        // fall through
      case 2: case 10:
      case 3:
      case 4:
      case 5:
      case 7: case 8: case 9:
        int depth = _state.depth();
        assert depth>1;
        int parentPosition = _state.getPositionAtDepth(depth-1);
        return tokenTypeAt(depth-1, parentPosition-1);
      default :
        throw new IllegalStateException( "Unknown node type.");
    }
  }
  /**
   * Determines the token type at a particular depth in the current stack.
   */
  private XmlPointer.TokenType tokenTypeAt(int depth, int position)
  {
    assert 0 < depth && depth <= _state.depth() : "Depth out of range. 0 < " + depth + " <= " + _state.depth();
    IDocumentNode parent = (IDocumentNode)_state.getNodeAtDepth(depth);
    assert position != StateItem.POS_END;
    // Here a position of -1 means "before the first child", which is the same value as POS_START.
    if ( position == StateItem.POS_START )
    {
      return parent.getNodeType() == 6 ? XmlPointer.TokenType.STARTDOC : XmlPointer.TokenType.START;
    }
    IXmlNode prevNode = parent.getXmlChild(position);
    switch ( prevNode.getNodeType() )
    {
      // Stepping back onto an element child lands on its end token, not its start.
      case 1:
        return XmlPointer.TokenType.END;
      case 2: case 10:
        IAttributeNode att = (IAttributeNode)prevNode;
        return isNamespaceAttribute(att) ? XmlPointer.TokenType.NAMESPACE : XmlPointer.TokenType.ATTR;
      case 3:
      case 7: case 9:
        return XmlPointer.TokenType.TEXT;
      case 4:
        return XmlPointer.TokenType.PROCINST;
      case 5:
        return XmlPointer.TokenType.COMMENT;
      case 8:
        // a doctype has no token; the one before it is meant
        return tokenTypeAt(depth, position-1);
      case 6:
        throw new IllegalStateException( "Doc node inside element." );
      default :
        throw new IllegalStateException( "Unknown node type.");
    }
  }
  /**
   * Iterates over the children of a container node.
   */
  private static class ChildrenIterator implements Iterator<IXmlNode>, Iterable<IXmlNode>
  {
    ChildrenIterator(IDocumentNode containerNode)
    {
      _containerNode = containerNode;
      _index = 0;
    }
    public boolean hasNext()
    {
      // The child count is read on every call instead of being cached at construction.
      return _index < _containerNode.howManyChildren();
    }
    public IXmlNode next()
    {
      if ( hasNext() )
      {
        return _containerNode.getXmlChild(_index++);
      }
      else
      {
       // Unlike the Iterator contract's NoSuchElementException, an exhausted iterator throws
       // IndexOutOfBoundsException here.
       throw new IndexOutOfBoundsException();
      }
    }
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
    public Iterator<IXmlNode> iterator()
    {
      // Returns itself, so each instance can be iterated only once. getChildrenIterable therefore
      // builds a fresh one per loop.
      return this;
    }
    IDocumentNode _containerNode;
    int _index;
  }
  /**
   * Utility function for getting an iterable from an XML doc node.
   */
  static private Iterable<IXmlNode> getChildrenIterable(IDocumentNode containerNode)
  {
    return new ChildrenIterator(containerNode);
  }
  /**
   * If the cursor is at a start token or at the STARTDOC token,
   * searches the present container for a (non-namespace) attribute which matches the name provided
   * and returns its value.
   * Returns null if the cursor is not at a start token or STARTDOC, or no such attribute exists.
   */
  public String getAttributeText(QName attrName)
  {
    preCheck();
    if ( !(isStart() || isStartdoc()) )
    {
      return null;
    }
    // A null name matches nothing.
    if ( attrName == null )
    {
      return null;
    }
    IDocumentNode container = (IDocumentNode)getCurrentNode();
    for ( IXmlNode child: getChildrenIterable(container) )
    {
      if ( child.getNodeType() == 2 )
      {
        IAttributeNode attChild = (IAttributeNode)child;
        // The first matching non-namespace attribute wins. A namespace declaration with the same
        // name is passed over and the search goes on.
        if ( attrName.equals(attChild.getQName()) )
        {
          if ( !isNamespaceAttribute(attChild) )
          {
            return EntityRefNode.decode(attChild.getValue());
          }
        }
      }
    }
    return null;
  }
  /**
   * Not supported by this read-only implementation.
   */
  public boolean setAttributeText(QName attrName, String value)
  {
    throw new UnsupportedOperationException( "Change requested on read-only implementation." );
  }
  /**
   * Not supported by this read-only implementation.
   */
  public boolean removeAttribute(QName attrName)
  {
    throw new UnsupportedOperationException( "Change requested on read-only implementation." );
  }

  /**
  * Appends the text of all text nodes found below the container, in document order, to sb.
  */
  static private void getTextValueForContainer(IDocumentNode container, StringBuilder sb)
  {
    assert container != null && sb != null;
    for ( IXmlNode child : getChildrenIterable(container) )
    {
      // Each case ends by falling through into the next continue. Text is appended and then
      // skipped past, and containers are recursed into and then skipped past. For
      // <a>x<b>y</b>z</a> the result is "xyz". Comments, processing instructions, the doctype
      // and attributes add nothing; CDATA sections and references add their characters.
      switch ( child.getNodeType() )
      {
        case 3:
          sb.append(((ITextNode)child).getText());
        case 5:
          continue;
        case 7: case 9:
          sb.append(getCharacters(child));
        case 8:
          continue;
        case 4:
          continue;
        case 6:
        case 1:
          getTextValueForContainer( (IDocumentNode)child, sb);
        case 2: case 10:
          continue;
        default :
          throw new IllegalStateException("Unknown node type.");
      }
    }
  }
  /**
   * The characters of a CDATA section (its text) or of a reference (the characters it stands for).
   */
  static private String getCharacters(IXmlNode node)
  {
    String text = ((SimpleTextNode)node).getText();
    return node.getNodeType() == 9 ? EntityRefNode.decode(text) : text;
  }
  /**
   * Returns the text value of the current token: for an attribute, comment or processing instruction its text,
   * for a namespace declaration its URI, for the start of an element or document the concatenated text of all
   * text nodes below it. Returns null at end tokens.
   */
  public String getTextValue()
  {
    preCheck();
    IXmlNode node = getCurrentNode();
    int pos = getCurrentPosition();
    switch ( node.getNodeType() )
    {
      case 6:
      case 1:
        if ( pos == StateItem.POS_START )
        {
          StringBuilder sb = new StringBuilder();
          getTextValueForContainer( (IDocumentNode)node, sb );
          return sb.toString();
        }
        else if ( pos == StateItem.POS_END )
        {
          return null;
        }
        else
        {
          throw new IllegalStateException();
        }
      case 2: case 10:
        return EntityRefNode.decode(((IAttributeNode)node).getValue());
      case 3:
        return ((ITextNode)node).getText();
      case 7: case 9:
        return getCharacters(node);
      case 4:
        return ((IProcessingInstructionNode)node).getText();
      case 5:
        return ((ICommentNode)node).getText();
      default :
        throw new IllegalStateException( "Unknown node type.");
    }
  }
  /**
   * Not supported by this read-only implementation.
   */
  public void setTextValue(String text)
  {
    throw new UnsupportedOperationException( "Change requested on read-only implementation." );
  }
  public void setTextValue(char[] sourceChars, int offset, int length)
  {
    throw new UnsupportedOperationException( "Change requested on read-only implementation." );
  }
  /**
   * Moves this cursor to the start token of the document.
   */
  public void toStartDoc()
  {
    preCheck();
    // empty the document stack:
    while ( _state.depth() > 1 )
      _state.pop();
    // Mark ourselves as being at the start token:
    _state.setTopPosition(StateItem.POS_START);
  }
  /**
   * Moves this cursor to the end token of the document.
   */
  public void toEndDoc()
  {
    preCheck();
    // Same as toStartDoc, but leaves the root at its end token.
    while ( _state.depth() > 1 )
      _state.pop();
    _state.setTopPosition(StateItem.POS_END);
  }

  public boolean isInSameDocument(XmlPointer cursor)
  {
    preCheck();
    // The argument must be an XmlPointerRO; any other XmlPointer fails this cast with
    // ClassCastException.
    return _root == ((XmlPointerRO)cursor)._root;
  }
  /**
   * Compares the position of the given cursor with this cursor.
   * @return a negative value if this cursor is before the given one, a positive value if it is after it,
   * and 0 if no difference is found.
   */
  public int comparePosition(XmlPointer cursor)
  {
    preCheck();
    // Cursors over different roots have no common stack to compare, so they are rejected.
    if ( !isInSameDocument(cursor) )
    {
      throw new IllegalArgumentException("Cursors not in the same document.");
    }
    XmlPointerRO.State cstate = ((XmlPointerRO)cursor)._state;
    // Walks both stacks from the root downwards and decides at the first depth where the positions
    // differ. POS_END is checked explicitly because its value (-2) would otherwise sort before
    // every child index. POS_START (-1) already sorts before child index 0 by plain comparison.
    // Example: this cursor at [1, END] and the other at [1, 0, START] differ at depth 2, where
    // this one is at END, so the result is 1.
    for ( int i=1 ; i<=_state.depth() && i<=cstate.depth() ; ++i )
    {
      if ( _state.getPositionAtDepth(i) != cstate.getPositionAtDepth(i) )
      {
        if ( _state.getPositionAtDepth(i) == StateItem.POS_END )
        {
          return 1;
        }
        else if ( cstate.getPositionAtDepth(i) == StateItem.POS_END )
        {
          return -1;
        }
        else
        {
          if ( _state.getPositionAtDepth(i) < cstate.getPositionAtDepth(i) )
          {
            return -1;
          }
          else if ( _state.getPositionAtDepth(i) > cstate.getPositionAtDepth(i) )
          {
            return 1;
          }
        }
      }
    }
    // Also reached when one stack is a prefix of the other and all shared depths match.
    return 0;
  }

  /**
   * @see #comparePosition(XmlPointer)
   */
  public boolean isLeftOf(XmlPointer cursor)
  {
    preCheck();
    return comparePosition(cursor) < 0;
  }
   /**
   * @see #comparePosition(XmlPointer)
   */
  public boolean isAtSamePositionAs(XmlPointer cursor)
  {
    preCheck();
    return comparePosition(cursor) == 0;
  }

  /**
   * @see #comparePosition(XmlPointer)
   */
  public boolean isRightOf(XmlPointer cursor)
  {
    preCheck();
    return comparePosition(cursor) > 0;
  }
  protected long _stamp = 0;
  protected static class ChangeStampImpl implements XmlPointer.ChangeStamp
  {
    private ChangeStampImpl(long stamp, XmlPointerRO xmlPointer)
    {
      assert xmlPointer != null : "xmlPointer cannot be null." ;
      _stamp = stamp;
      _xmlPointer = xmlPointer;
    }
    public boolean hasChanged()
    {
      // Reports a change only if some code has changed _stamp since the stamp was taken. Nothing
      // in this class changes it.
      return _stamp != _xmlPointer._stamp;
    }
    long _stamp;
    XmlPointerRO _xmlPointer;
  }

    /**
     * Returns an object that can be used later in hasChanged().
     */
  public XmlPointer.ChangeStamp getDocChangeStamp()
  {
    preCheck();
    return new ChangeStampImpl(_stamp, this);
  }

  // Modifications are not supported by this read-only implementation.

  public boolean removeXml() { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public boolean moveXml(XmlPointer toHere) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public boolean copyXml(XmlPointer toHere) { throw new UnsupportedOperationException("Copy requested on read-only implementation."); }

  public boolean removeXmlContents() { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public boolean moveXmlContents(XmlPointer toHere) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public boolean copyXmlContents(XmlPointer toHere) { throw new UnsupportedOperationException("Copy requested on read-only implementation."); }

  public void insertElement(QName name) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertElement(String localName) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertElement(String localName, String uri) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void beginElement(QName name) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void beginElement(String localName) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void beginElement(String localName, String uri) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertElementWithText(QName name, String text) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertElementWithText(String localName, String text) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertElementWithText(String localName, String uri, String text) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertAttribute(String localName) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertAttribute(String localName, String uri) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertAttribute(QName name) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertAttributeWithValue(String Name, String value) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertAttributeWithValue(String name, String uri, String value) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertAttributeWithValue(QName name, String value) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertNamespace(String prefix, String namespace) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertComment(String text) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  public void insertProcInst(String target, String text) { throw new UnsupportedOperationException("Change requested on read-only implementation."); }

  /*
   * Debugging
   */
  public String debug()
  {
    return "XmlPointerRO: " + " _stamp=" + _stamp + " _root:\n" + debug(_root)+ "\n     _stack=\n" + _state;
  }

  public String debugState()
  {
    return "XmlPointerRO: " + " _stamp=" + _stamp + " _stack=\n" + _state;
  }

  public static String debug(IXmlNode node)
  {
    return debug(node, "");
  }

  protected static String debug(IXmlNode node, String pre)
  {
    switch ( node.getNodeType() )
    {
      case 6:
      case 1:
        String res = pre + debugNode(node);
        IDocumentNode container = (IDocumentNode)node;
        for ( int i=0 ; i<container.howManyChildren() ; ++i )
        {
          IXmlNode child = container.getXmlChild(i);
          // Each nesting level adds four spaces of indentation in front of the node's line.
          res += "\n" + debug(child, "    " + pre);
        }
        return res;
      case 2: case 10:
      case 3:
      case 4:
      case 5:
      case 7: case 8: case 9:
        return pre + debugNode(node);
      default :
        throw new IllegalStateException( "Unknown node type.");
    }
  }
  protected static String debugNode(IXmlNode node)
  {
    switch ( node.getNodeType() )
    {
      case 1:
        return "NODE_ELEMENT " + ((IElementNode)node).getQName() + " children#" +
                    ((IDocumentNode)node).howManyChildren();
      case 6:
        return "NODE_DOCUMENT    children#" + ((IDocumentNode)node).howManyChildren();
      case 2: case 10:
        IAttributeNode att = (IAttributeNode)node;
        if (isNamespaceAttribute(att))
        {
          return "NODE_ATT NS " + att.getQName() + "='" + att.getValue() + "'";
        }
        else
        {
          return "NODE_ATTRIBUTE " + att.getQName() + "='" + att.getValue() + "'";
        }
      case 3:
        return "NODE_TEXT '" + ((ITextNode)node).getText() + "'";
      case 4:
        return "NODE_PI '" + ((IProcessingInstructionNode)node).getText() + "'";
      case 5:
        return "NODE_COMMENT '" + ((ICommentNode)node).getText() + "'";
      case 7:
        return "NODE_CDATA '" + ((SimpleTextNode)node).getText() + "'";
      case 8:
        return "NODE_DOCTYPE '" + ((SimpleTextNode)node).getText() + "'";
      case 9:
        return "NODE_ENTITY_REF '" + ((SimpleTextNode)node).getText() + "'";
      default :
        throw new IllegalStateException( "Unknown node type.");
    }
  }
}
