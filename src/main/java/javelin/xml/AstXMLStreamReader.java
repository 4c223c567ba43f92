package javelin.xml;

import com.bea.compiler.IAstNode;
import com.bea.languages.xml.ast.IAttributeNode;
import com.bea.languages.xml.ast.ITextNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import javelin.xml.ast.AttributeNode;
import javelin.xml.ast.ElementNode;
import javelin.xml.ast.EntityRefNode;
import javelin.xml.ast.SimpleTextNode;
import javelin.xml.ast.TextNode;
import javelin.xml.ast.XmlNode;

/**
 * An XMLStreamReader implementation that iterates across an XML AST, starting
 * at its document node, and its descendents.
 * 
 * This class will not check to ensure that the AST is well-formed.
 */
class AstXMLStreamReader implements XMLStreamReader
{
	/** AST node type codes as returned by getNodeType() */
	private static final int NODE_ELEMENT = 1;
	private static final int NODE_ATTRIBUTE = 2;
	private static final int NODE_CHARACTER_DATA = 3;
	private static final int NODE_PROCESSING_INSTRUCTION = 4;
	private static final int NODE_COMMENT = 5;
	private static final int NODE_DOCUMENT = 6;
	private static final int NODE_CDATA = 7;
	private static final int NODE_DTD = 8;
	private static final int NODE_ENTITY_REFERENCE = 9;
	private static final int NODE_NAMESPACE = 10;

	/**
	 * An enumeration used to record whether or not we've started reading,
	 * are inside an XML node, or at the end of an XML node.
	 */
	private enum ElementState
	{
		/** Indicates no event has been read yet */
		NOT_STARTED,

		/** Indicates we're positioned inside the bounds of a node */
		STARTED,

		/** Indicates we're positioned at the end of a node */
		ENDED
	};

	/**
	 * Records all of the state required for traversing down the AST hierarchy.
	 */
	private class NavState
	{
		public final XmlNode _currentNode;

		private final List<AttributeNode> _attribs;

		private final List<XmlNode> _kids;

		public final ListIterator<XmlNode> _kidIter;

		NavState(final XmlNode node)
		{
			_currentNode = node;

			_kids = new ArrayList<XmlNode>();
			_attribs = new ArrayList<AttributeNode>();							

			for(final IAstNode n: node.getChildren())
			{
				if(n.getNodeType() == NODE_ATTRIBUTE)
				{
					_attribs.add((AttributeNode)n);
				}
				else
				{
					_kids.add((XmlNode)n);
				}
			}

			_kidIter = _kids.listIterator();
		}
	}

	private XmlNode _currentNode;

	private final XmlNode _root;

	private boolean _hasNext;

	private int _event;

	private ElementState _state;

	private static final boolean _debug = false;

	private final Stack<NavState> _stack;

	public AstXMLStreamReader(final XmlNode root)
	{
		assert (root != null) : "Attempting to create an AstXMLStreamReader on an empty AST!";

		_root = root;
		_stack = new Stack<NavState>();

		// Assume DocumentNode always exists, so there's always a next element
		// to be found
		_hasNext = true;

		_state = ElementState.NOT_STARTED;
	}

	/**
	 * No properties are supported; always throws an IllegalArgumentException.
	 */
	public Object getProperty(final String name) throws IllegalArgumentException
	{
		throw new IllegalArgumentException();
	}

	/**
	 * Get the next state of the stream.
	 * 
	 * @return the event type of the new current event
	 * @throws XMLStreamException
	 *             if there are no more events
	 */
	public int next() throws XMLStreamException
	{
		if(!hasNext())
			throw new XMLStreamException();

		if(_state == ElementState.NOT_STARTED)
		{
			_currentNode = _root;

			if(_currentNode.getNodeType() != NODE_DOCUMENT)
			{
				throw new java.lang.IllegalStateException(
						"XML AST root must be a document node");
			}

			_stack.push(new NavState(_currentNode));
			_event = XMLStreamConstants.START_DOCUMENT;
			_state = ElementState.STARTED;
			return _event;
		}

		NavState ns = _stack.peek();

		// Keep traversing down the AST
		if(ns._kidIter.hasNext())
		{
			_currentNode = ns._kidIter.next();
			_event = eventFromNodeType(_currentNode);

			assert _event != XMLStreamConstants.START_DOCUMENT : "Found a nested document node within the XML AST";

			// Need to handle the case of an Element node since we have to push
			// a new navigation state
			if(_event == XMLStreamConstants.START_ELEMENT)
			{
				ns = new NavState(_currentNode);
				_stack.push(ns);
				_state = ElementState.STARTED;
			}
		}

		else
		{
			_currentNode = ns._currentNode;
			_stack.pop();

			int nodeType = _currentNode.getNodeType();
			switch(nodeType)
			{
			case NODE_ELEMENT:
				_event = XMLStreamConstants.END_ELEMENT;
				_state = ElementState.ENDED;
				break;
			case NODE_DOCUMENT:
				_event = XMLStreamConstants.END_DOCUMENT;
				_state = ElementState.ENDED;
				_hasNext = false;
				assert _stack.empty() : "XML AST navigation stack wasn't fully popped";
				break;
			default:
				assert nodeType != NODE_ATTRIBUTE : "Shouldn't be navigating "
						+ "to attribute nodes";
				_event = eventFromNodeType(_currentNode);
			}
		}

		return _event;
	}

	/**
	 * Determine the type of XMLStream event corresponding to the given XML
	 * node type. Character data maps to SPACE when it is all whitespace and
	 * to CHARACTERS otherwise; a reference is CHARACTERS too, its text the
	 * characters it stands for.
	 */
	private int eventFromNodeType(final XmlNode node)
	{
		switch(node.getNodeType())
		{
		case NODE_ATTRIBUTE:
			return XMLStreamConstants.ATTRIBUTE;
		case NODE_COMMENT:
			return XMLStreamConstants.COMMENT;
		case NODE_DOCUMENT:
			return XMLStreamConstants.START_DOCUMENT;
		case NODE_ELEMENT:
			return XMLStreamConstants.START_ELEMENT;
		case NODE_PROCESSING_INSTRUCTION:
			return XMLStreamConstants.PROCESSING_INSTRUCTION;
		case NODE_ENTITY_REFERENCE:
			return XMLStreamConstants.CHARACTERS;
		case NODE_CDATA:
			return XMLStreamConstants.CDATA;
		case NODE_CHARACTER_DATA:
			if(((ITextNode)node).isWhiteSpace())
			{
				return XMLStreamConstants.SPACE;
			}
			return XMLStreamConstants.CHARACTERS;
		case NODE_DTD:
			return XMLStreamConstants.DTD;
		case NODE_NAMESPACE:
			return XMLStreamConstants.NAMESPACE;
		default:
			throw new IllegalArgumentException("Unrecognized node type");
		}
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public void require(final int type, final String namespaceURI, final String localName) throws XMLStreamException
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Returns the string form of the current node.
	 * 
	 * @return the current node's toString() value
	 */
	public String getElementText() throws XMLStreamException
	{
		return _currentNode.toString();
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public int nextTag() throws XMLStreamException
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * @return true if there are more parsing events and false if there are no
	 *         more events.
	 */
	public boolean hasNext() throws XMLStreamException
	{
		return _hasNext;
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public void close() throws XMLStreamException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Scans the navigation stack to find the most-deeply nested ElementNode
	 * that contains the current node.
	 * 
	 * This method should be used whenever NamespaceContext lookups need to be
	 * done to get the "context" of the current node
	 * 
	 * @return The ElementNode that contains the current node
	 */
	private ElementNode nearestElement()
	{
		if(_currentNode.getNodeType() == NODE_ELEMENT)
			return (ElementNode)_currentNode;
		else
		{
			int idx = _stack.size() - 1;
			while(idx >= 0)
			{
				XmlNode n = _stack.get(idx)._currentNode;
				if(n.getNodeType() == NODE_ELEMENT)
					return (ElementNode)n;
				idx--;
			}
			throw new IllegalStateException(
					"Current node does not belong to any element");
		}
	}

	/*
	 * Get the uri for the specified prefix, as seen from the nearest element
	 * containing the current node.
	 * 
	 * @param prefix The prefix to lookup
	 * 
	 * @return the uri bound to the prefix
	 * 
	 * @throws IllegalStateException if the current node does not belong to
	 * any element
	 */
	public String getNamespaceURI(final String prefix)
	{
		return nearestElement().getURIForPrefix(prefix).toString();
	}

	/**
	 * @return true if the cursor points to a start tag (otherwise false)
	 */
	public boolean isStartElement()
	{
		return (_currentNode.getNodeType() == NODE_ELEMENT) && _state == ElementState.STARTED;
	}

	/**
	 * @return true if the cursor points to an end tag (otherwise false)
	 */
	public boolean isEndElement()
	{
		return (_currentNode.getNodeType() == NODE_ELEMENT) && _state == ElementState.ENDED;
	}

	/**
	 * Returns true if the cursor points to a character data event
	 * 
	 * @return true if the cursor points to character data, otherwise false
	 */

	public boolean isCharacters()
	{
		return _currentNode.getNodeType() == NODE_CHARACTER_DATA || _currentNode.getNodeType() == NODE_ENTITY_REFERENCE;
	}

	/*
	 * Returns true if the cursor points to a character data event that consists
	 * of all whitespace
	 * 
	 * @return true if the cursor points to all whitespace, otherwise false
	 */
	public boolean isWhiteSpace()
	{
		return _currentNode.getNodeType() == NODE_CHARACTER_DATA && ((TextNode)_currentNode).isWhiteSpace();
	}

	/**
	 * Returns the value of the attribute of the current element with the given
	 * local name and, if namespaceURI is not null, the given namespace.
	 * 
	 * @param namespaceURI the namespace of the attribute, or null for any
	 * @param localName the local name of the attribute
	 * @return the value of the attribute, or null if there is none
	 **/
	public String getAttributeValue(final String namespaceURI, final String localName)
	{
		if(_event != XMLStreamConstants.START_ELEMENT)
		{
			throw new IllegalStateException(
					"Current node is not an element node");
		}

		Iterator iterator = _stack.peek()._attribs.iterator();

		while(iterator.hasNext())
		{
			IAttributeNode attribute = (AttributeNode)iterator.next();
			if(attribute.getQName().getLocalPart().equals(localName) && 
					(namespaceURI == null || attribute.getQName().getNamespaceURI().equals(namespaceURI)))
			{
				return EntityRefNode.decode(attribute.getValue());
			}
		}
		return null;
	}

	/*
	 * Returns the count of attributes on the current element. Attribute
	 * indices are zero-based.
	 * 
	 * @return returns the number of attributes
	 * 
	 * @throws IllegalStateException if the current node is not an element
	 */
	public int getAttributeCount()
	{
		if(_event != XMLStreamConstants.START_ELEMENT)
		{
			throw new IllegalStateException(
					"Current node is not an element node");
		}
		return _stack.peek()._attribs.size();

	}

	/*
	 * Returns the qname of the attribute at the provided index
	 * 
	 * @param index the position of the attribute
	 * 
	 * @return the QName of the attribute
	 */
	public QName getAttributeName(final int index)
	{
		if(_event != XMLStreamConstants.START_ELEMENT)
		{
			throw new IllegalStateException(
					"Current node is not an element node");
		}

		return ((AttributeNode)_stack.peek()._attribs.get(index)).getQName();

	}

	/*
	 * Returns the namespace of the attribute at the provided index
	 * 
	 * @param index the position of the attribute
	 * 
	 * @return the namespace URI (can be null)
	 */
	public String getAttributeNamespace(final int index)
	{
		if(_event != XMLStreamConstants.START_ELEMENT)
		{
			throw new IllegalStateException(
					"Current node is not an element node");
		}

		return ((AttributeNode)_stack.peek()._attribs.get(index)).getQName().getNamespaceURI();
	}

	/**
	 * Returns the localName of the attribute at the provided index
	 * 
	 * @param index the position of the attribute
	 * @return the localName of the attribute
	 */
	public String getAttributeLocalName(final int index)
	{
		if(_event != XMLStreamConstants.START_ELEMENT)
		{
			throw new IllegalStateException(
					"Current node is not an element node");
		}
		return ((AttributeNode)_stack.peek()._attribs.get(index)).getQName().getLocalPart();
	}

	/**
	 * @param index the position of the attribute
	 * @return returns the prefix of the attribute at the index
	 */
	public String getAttributePrefix(final int index)
	{
		if(_event != XMLStreamConstants.START_ELEMENT)
		{
			throw new IllegalStateException(
					"Current node is not an element node");
		}
		return ((AttributeNode)_stack.peek()._attribs.get(index)).getQName().getPrefix();
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public String getAttributeType(final int index)
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Returns the value of the attribute at the index
	 * 
	 * @param index the position of the attribute
	 * @return the value of the attribute
	 */
	public String getAttributeValue(final int index)
	{
		if(_event != XMLStreamConstants.START_ELEMENT)
		{
			throw new IllegalStateException(
					"Current node is not an element node");
		}
		return EntityRefNode.decode(((AttributeNode)_stack.peek()._attribs.get(index)).getValue());
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public boolean isAttributeSpecified(final int index)
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public int getNamespaceCount()
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */

	public String getNamespacePrefix(final int index)
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public String getNamespaceURI(final int index)
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public NamespaceContext getNamespaceContext()
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * @return returns the event type of the current event
	 */
	public int getEventType()
	{
		return _event;
	}

	/**
	 * Returns true if the node is of a type which represents text
	 * 
	 * @param n The node to check
	 * @return Whether or not n represents text
	 */
	private static boolean isTextType(final XmlNode n)
	{
		switch(n.getNodeType())
		{
		case NODE_CHARACTER_DATA:
		case NODE_COMMENT:
		case NODE_CDATA:
		case NODE_DTD:
		case NODE_ENTITY_REFERENCE:
			return true;
		default:
			return false;
		}
	}

	/*
	 * Returns the text content of the current node.
	 * 
	 * @return the current text
	 * 
	 * @throws IllegalStateException if the current node does not represent
	 * text
	 */
	public String getText()
	{
		if(!isTextType(_currentNode))
		{
			throw new IllegalStateException(
					"getText() is not valid on this node type");
		}

		String text = ((SimpleTextNode)_currentNode).getText();
		return _currentNode.getNodeType() == NODE_ENTITY_REFERENCE ? EntityRefNode.decode(text) : text;
	}

	/**
	 * Returns a new array which contains the characters of the current text
	 * node.
	 * 
	 * @return an array of chars
	 */
	public char[] getTextCharacters()
	{
		return getText().toCharArray();
	}

	/*
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */

	public int getTextCharacters(final int sourceStart, final char[] target, final int targetStart, final int length) throws XMLStreamException
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Returns the offset into the text character array where the first
	 * character (of this text event) is stored; always 0.
	 * 
	 * @return the offset from which the text data starts in the character array
	 */
	public int getTextStart()
	{
		if(!isTextType(_currentNode))
		{
			throw new IllegalStateException(
					"getTextLength() is not valid on this node type");
		}
		return 0;
	}

	/**
	 * Returns the length of the text of the current node.
	 * 
	 * @return the length of the char sequence
	 * @throws IllegalStateException if the current node does not represent
	 *         text
	 */
	public int getTextLength()
	{
		if(!isTextType(_currentNode))
		{
			throw new IllegalStateException(
					"getTextLength() is not valid on this node type");
		}
		return getText().length();
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public String getEncoding()
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Returns true if the current node has text
	 * 
	 * @return true
	 * if the current event has text, false otherwise
	 */
	public boolean hasText()
	{
		return isTextType(_currentNode);
	}

	/**
	 * Location is not tracked.
	 * 
	 * @return null
	 */
	public Location getLocation()
	{
		return null;
	}

	/**
	 * Returns a QName for the current node if the current event has a name
	 * 
	 * @return the QName of the current node, or null
	 */
	public QName getName()
	{
		if(!hasName())
			return null;
		return _currentNode.getQName();
	}

	/**
	 * Returns the (local) name of the current event. For ENTITY_REFERENCE it
	 * returns the entity name, otherwise the local part of the current node's
	 * QName. Returns null if the current event has no name.
	 * 
	 * @return the localName
	 */
	public String getLocalName()
	{
		if(!hasName())
			return null;
		if(_currentNode.getNodeType() == NODE_ENTITY_REFERENCE)
		{
			return ((EntityRefNode)_currentNode).getName();
		}
		return _currentNode.getQName().getLocalPart();
	}

	/**
	 * returns true if the current event has a name (is a start element, end
	 * element, processing instruction or entity reference)
	 * 
	 * @return true if the current event has a name
	 */
	public boolean hasName()
	{
		switch(_event)
		{
		case XMLStreamConstants.START_ELEMENT:
		case XMLStreamConstants.END_ELEMENT:
		case XMLStreamConstants.PROCESSING_INSTRUCTION:
		case XMLStreamConstants.ENTITY_REFERENCE:
			return true;
		}

		return false;
	}

	/**
	 * Returns the namespace of the current event. For START_ELEMENT or
	 * END_ELEMENT returns the namespace of the current element.
	 * 
	 * @return the namespaceURI
	 */
	public String getNamespaceURI()
	{
		if(_currentNode.getNodeType() != NODE_ELEMENT)
		{
			throw new IllegalStateException(
					"getNamespaceURI() is only valid on an element node");
		}
		return _currentNode.getQName().getNamespaceURI();
	}

	/*
	 * Returns the prefix of the current element
	 * 
	 * @return the prefix
	 * 
	 * @throws IllegalStateException if the current node is not an element
	 */
	public String getPrefix()
	{
		if(_currentNode.getNodeType() != NODE_ELEMENT)
		{
			throw new IllegalStateException(
					"getLocalName() is only valid on an element node");
		}
		return _currentNode.getQName().getPrefix();
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public String getVersion()
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/*
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public boolean isStandalone()
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public boolean standaloneSet()
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public String getCharacterEncodingScheme()
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public String getPITarget()
	{
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public String getPIData()
	{
		throw new java.lang.UnsupportedOperationException();
	}

	public IAstNode getCurrentNode()
	{
		return _currentNode;
	}

	/** Start and end source offsets of an attribute */
	public final class AttrLoc
	{
		final int start;

		final int end;

		public AttrLoc(int start, int end)
		{
			this.start = start;
			this.end = end;
		}

	}

	/**
	 * Returns the source offsets of the named attribute on the current
	 * element; a null name yields the location (0, 1).
	 */
	public AttrLoc getAttributeOffset(QName qname)
	{
		if(qname == null)
		{
			return new AttrLoc(0, 1);
		}

		if(_currentNode.getNodeType() != NODE_ELEMENT)
		{
			throw new IllegalStateException();
		}

		for(AttributeNode attr : _stack.peek()._attribs)

		{
			if(attr.getQName().equals(qname))
			{
				return new AttrLoc(attr.getStartingOffset(), attr
						.getEndingOffset());
			}
		}
		throw new IllegalArgumentException("Attribute" + qname + "not found");
	}
}
