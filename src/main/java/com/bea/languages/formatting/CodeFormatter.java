package com.bea.languages.formatting;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.formatting.ISourceFormatter;
import com.bea.compiler.options.IOption;
import com.bea.compiler.options.IOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for doing code formatting of a document.
 */

public abstract class CodeFormatter implements ITextFormattingOptions
{
	// /////////////////////////////////////////////////////////////////////
	// / Members
	// /////////////////////////////////////////////////////////////////////

	/** The formatting options. */
	protected IOptions _options;
	
	/** The formatter we use to tabify the whitespace. */
	protected ISourceFormatter _formatter;

	/** The token stream being reformated. */
	protected ITokenStream _stream;

	/** The start/end offsets for the range we are reformatting. */
	protected int _startReformat, _endReformat;

	// /////////////////////////////////////////////////////////////////////
	// / CONSTRUCTOR
	// /////////////////////////////////////////////////////////////////////

	protected CodeFormatter(IOptions options, ISourceFormatter formatter, int offset, int length)
	{
		_options = options;
		_formatter = formatter;
		_startReformat = offset;
		// A negative length is stored as it is, and reformatDocument resolves only -1 to the end
		// of the document. Otherwise the end is exclusive: offset 10 and length 5 give [10, 15).
		_endReformat = length < 0 ? length : offset + length;
	}

	// /////////////////////////////////////////////////////////////////////
	// / Implementation of CodeFormatter contract.
	// /////////////////////////////////////////////////////////////////////

	/**
	 * Prepares reformatting of the document: remembers its token stream,
	 * resolves the end of the reformat range and sets up tab handling.
	 */
	public void reformatDocument(IAst ast)
	{
		// FlatChild.getChildren and toString read this field, so it has to be set before any walk.
		_stream = ast.getTokenStream();

		// value of -1 means end of document.
		if (_endReformat == -1)
		{
			// The end is the stream's start plus its size, which is exclusive.
			_endReformat = ast.getTokenStream().getStartingOffset() + ast.getTokenStream().getSize();
		}
		
		// give the formatted what it needs to handle tabs properly.
		_formatter.setTabWidth(getInteger(TAB_COLUMNS), getBoolean(USE_TABS));
	}

	// /////////////////////////////////////////////////////////////////////
	// / Helpers
	// /////////////////////////////////////////////////////////////////////

	/**
	 * Get the option stored under the given key.
	 */
	public IOption getOption(String key)
	{
		return _options.getOption(key);
	}
	
	public boolean getBoolean(String key)
	{
		return _options.getBoolean(key);
	}

	public int getInteger(String key)
	{
		return _options.getInteger(key);
	}
	
	public double getDouble(String key)
	{
		return _options.getDouble(key);
	}
	
	public String getString(String key)
	{
		return _options.getString(key);
	}

	// /////////////////////////////////////////////////////////////////////
	// / Tokens and child nodes walking support.
	// /////////////////////////////////////////////////////////////////////

	static public class FakeWhitespaceToken implements IToken
	{
		/**
		 * Holds only a half-open [start, end) offset span of whitespace.
		 */
		private int start;
		private int end;
		
		public FakeWhitespaceToken(int s, int e) {
			start = s;
			end = e;
		}
		
		public int getType()
        {
			// This token has no type or lexeme, so callers must not ask for either.
			throw new UnsupportedOperationException();
        }

		public int getStartingOffset()
        {
			return start;
        }

		public int getEndingOffset()
        {
			return end;
        }

		public int getSize()
        {
			return end - start;
        }

		public String getLexeme()
        {
			throw new UnsupportedOperationException();
        }

		public ITokenStream getNestedLanguageTokens()
        {
			return null;
        }

		public boolean isNestedLanguageMarker()
        {
	        return false;
        }
	}

	/**
	 * Helper to flatten merge nodes and tokens in document order for easier
	 * analysis and operating. This structure does not modify the original nodes
	 * but adds a level of indirection (comment, whitespace).
	 * 
	 * @see #flattenChildren(IAstNode, ITokenStream)
	 */
	public class FlatChild
	{
		protected Object _obj;
		protected FlatChild _comment;
		protected int _whitespaceOffset;
		protected int _start = -1;
		protected int _end = -1;

		public FlatChild(IToken token, FlatChild comment, IToken spaces)
		{
			_obj = token;
			_comment = comment;
			analyzeSpaces(spaces);
		}
		
		public FlatChild(IAstNode node, FlatChild comment, IToken spaces)
		{
			_obj = node;
			_comment = comment;
			analyzeSpaces(spaces);
		}

		protected void analyzeSpaces(IToken spaces)
        {
	        // This runs from the constructor before any overrideRange, so without spaces it uses
	        // the wrapped object's own start.
	        if (spaces == null)
				_whitespaceOffset = getStartOffset();
			else
				_whitespaceOffset = spaces.getStartingOffset();
        }

		public void overrideRange(int start, int end) {
			_start = start;
			_end = end;
		}
		
		public Object getChildObject()
        {
	        return _obj;
        }

		public int getType()
		{
			if (_obj instanceof IToken)
				return ((IToken) _obj).getType();

			return ((IAstNode) _obj).getNodeType();
		}

		public boolean isType(boolean tokenType, int type)
		{
			// Token types and node types are compared only within their own kind, so a token never
			// matches a node type.
			return tokenType == _obj instanceof IToken && type == getType();
		}

		public boolean isNode()
		{
			return _obj instanceof IAstNode;
		}

		public boolean isCommented()
		{
			return _comment != null;
		}

		public FlatChild getComment()
		{
			return _comment;
		}

		public int getStartOffset()
		{
			// A negative _start (the default -1) means no override, so the wrapped object's
			// offsets are used.
			if (_start >= 0) return _start;
			
			if (_obj instanceof IToken)
				return ((IToken) this._obj).getStartingOffset();
			else
				return ((IAstNode) this._obj).getStartingOffset();
		}

		public int getLeadingWhitespaceOffset()
		{
			return _whitespaceOffset;
		}

		public int getLeadingWhitespaceLength()
		{
			return getStartOffset() - _whitespaceOffset;
		}
		
		public int getEndOffset()
		{
			if (_end >= 0) return _end;

			if (_obj instanceof IToken)
				return ((IToken) _obj).getEndingOffset();
			else
				return ((IAstNode) _obj).getEndingOffset();
		}

		public boolean isInReformatRange()
		{
			// Overlap test where leading whitespace counts as part of the child. The range's end is
			// exclusive: with the range ending at 20, a child whose whitespace starts at 20 is
			// outside.
			return _startReformat <= getEndOffset() && _endReformat > getLeadingWhitespaceOffset(); 
		}
		
		public boolean isFullyInReformatRange()
		{
			// Both the leading whitespace and the end must lie inside the reformat range.
			return _startReformat <= getLeadingWhitespaceOffset() && _endReformat >= getEndOffset(); 
		}
		
		/**
		 * If the node was commented, then the comment is not passed as a child.
		 * This means that if they wanted to look inside the comment, they could
		 * not get anything out of this. That is why we provide this method
		 * here.
		 */
		public ArrayList<FlatChild> getChildren()
		{
			if (!isNode())
				return null;

			// The inner walk inherits this child's comment and whitespace, so its first token
			// carries the same context.
			return flattenChildren((IAstNode) getChildObject(), getStartOffset(), getEndOffset(), _stream, getComment(),
			        getLeadingWhitespaceOffset());
		}

		public String toString()
		{
			String description = isNode() ? "Node" : "Token";
			description += ". type:" + getType() + "  [" + getStartOffset() + ", " + getEndOffset() + ")";
			if (isCommented()) description += "  (Commented)";
			if (getLeadingWhitespaceLength() > 0) description += "  (Whitespace starts at " + getLeadingWhitespaceOffset() + ")";
			// Reads text through _stream, so reformatDocument must have run first.
			description += "  \"" + _stream.getTextBuffer().getText(getStartOffset(), getEndOffset() - getStartOffset()) + "\"";
			return description;
		}

	}

	/**
	 * Flatten the child nodes and tokens in document order. The returned
	 * structure is a view of the tree held together by node and token objects
	 * in 'unflattened' form.
	 * 
	 * <p>
	 * We do not consider the node's text without the possibly present comments
	 * that come just before it. These comments are either returned as children
	 * of the node (when we find them inside) or are returned as the comment
	 * context variable of the first child that follows them.
	 * </p>
	 */
	protected ArrayList<FlatChild> flattenChildren(IAstNode node, int nodeStart, int nodeEnd, ITokenStream stream,
	        FlatChild comment, int precedingWhitespaceOffset)
	{
		ArrayList<FlatChild> list = new ArrayList<FlatChild>();

		// Whitespace before the node becomes a synthetic token. Offset 4 with nodeStart 10 gives
		// [4, 10), and the first token or child inherits it.
		IToken whitespace = precedingWhitespaceOffset >= nodeStart ? null
		        : new FakeWhitespaceToken(precedingWhitespaceOffset, nodeStart);
		
		// try to get the first child node and the starting offset of that node.
		// if we are already able to get node children assume we'll be able to
		// find all children with offsets between the start and ending offset of
		// the given node. insure the one we are interested in parsing is within
		// the range - such a check does not need to be done every parsing loop.
		IAstNode nextChild = null;
		List children = getNodeChildren(node, nodeStart, nodeEnd);
		int iChild = 0;
		// Accepts null so an overriding getNodeChildren may return null for no children.
		nextChild = (children != null && iChild < children.size() ? (IAstNode) children.get(iChild) : null);
		// With no child left, nodeEnd acts as the child start, so the token scan runs to the end
		// of the node.
		int startChild = nextChild == null ? nodeEnd : getGreaterNodeStart(nextChild);
		
		assert nodeStart >= 0 && nodeStart <= node.getStartingOffset();
		assert nodeEnd >= node.getEndingOffset();
		assert nodeStart <= startChild;

		// initialize the parse cursor.
		int start = nodeStart;

		// parsing loop
		while (start < nodeEnd)
		{
			// Are we before the start of the next child. As edge cases in the
			// preceding child processing could mess our offset we check to see
			// if we are past the end of the preceding child seeing as this
			// would be an error. We make sure we are but do not want to risk
			// running around in circles due to that potential problem.
			// Note that the expression below evaluates to 'false' if the 
			// child node is NOT null and start > startChild.
			if (startChild > start)
			{
				// go through tokens from start up till we're at the child node.
				Iterator iter = stream.getIterator(start, false);
				assert iter.hasNext();
				while (iter.hasNext())
				{
					IToken token = (IToken) iter.next();
					// Tokens from startChild on belong to the child node and are skipped here.
					if (token.getStartingOffset() >= startChild) break;

					// A token must not run past the next child's start.
					assert token.getEndingOffset() <= startChild;

					// save the token OFFSETS as whitespace or as a comment for
					// later use as the context of the token that follows.
					if (isWhitespace(token))
							whitespace = token;
					else if (isComment(token))
					{
						// the comment gets added when a token follows it. save
						// it as that token's context.
						comment = new FlatChild(token, null, whitespace);
						// A comment takes the pending whitespace as its own. When two comments
						// come before a token, only the last one is kept as that token's context.
						whitespace = null;
					}
					else // normal token
					{
						// A normal token takes whatever comment and whitespace are pending, which
						// are then cleared so nothing attaches twice.
						list.add(new FlatChild(token, comment, whitespace));
						whitespace = null;
						comment = null;
					}
				}
			}

			// we just added all we could as tokens. We have gone past the end
			// of the node we were asked to process, we're done
			if (nextChild == null) break; 

			// found the next child node. Increment the cursor and add it to the
			// list. The child added accounts for any and all preceding tokens
			// AND the comment nodes. Consider this child processed.
			FlatChild fc = makeFlatChild(nextChild, comment, whitespace, startChild);
			assert fc.getEndOffset() > start : "Empty or inverted ast nodes are not supported.";
			// Stops the walk when assertions are off. Otherwise start would not advance on an
			// empty or inverted child.
			if (fc.getEndOffset() <= start) break; // if proper assertion disabled, avoid infinite loop!
												   
			list.add(fc);
			// The child consumed the pending context.
			whitespace = null;
			comment = null;
			// The cursor moves to the child's possibly overridden end, so tokens inside the child
			// are never listed here.
			start = fc.getEndOffset();

			// get ready to process the next node. if we cannot get another one,
			// it is the end of the parse loop. this breaks out of the loop
			iChild++;
			nextChild = (children != null && iChild < children.size() ? (IAstNode) children.get(iChild) : null);
			startChild = nextChild == null ? nodeEnd : getGreaterNodeStart(nextChild);
			assert startChild >= start : "One Ast child starts before the previous one ends."
			        + "   " + nextChild + " starts at " + startChild + " whereas we have already processed everything up to offset " + start;
		}
		
		return list;
	}

	protected ArrayList<FlatChild> flattenChildren(IAstNode node, ITokenStream stream)
	{
		// A top-level walk starts with no comment and no leading whitespace.
		return flattenChildren(node, node.getStartingOffset(), node.getEndingOffset(), stream, null, node.getStartingOffset());
	}

	protected ArrayList<FlatChild> flattenChildren(FlatChild fc, ITokenStream stream)
	{
		// Only node children can be flattened further.
		assert fc.isNode();
		return flattenChildren((IAstNode) fc.getChildObject(), fc.getStartOffset(), fc.getEndOffset(), stream, fc.getComment(), fc.getLeadingWhitespaceOffset());
	}

	protected boolean isWhitespace(IToken tok)
	{
		// By default no token counts as whitespace, so every token is listed as a normal token
		// unless overridden.
		return false;
	}

	protected boolean isComment(IToken tok)
	{
		// By default no token counts as a comment.
		return false;
	}
	
	// /////////////////////////////////////////////////////////////////////
	// / Whacky ast override detecting and compensating magic.
	// /////////////////////////////////////////////////////////////////////

	static protected class Range
	{
		public int start;
		public int end;
		
		public Range(int s, int e)
		{
			start = s;
			end = e;
		}
		
		public String toString() 
		{
			return "[" + start + "," + end + ")";
		}
	}
	
	/**
	 * Method to get the starting offset of an ast node as used when walking
	 * the children. Subclasses may override this to correct node offsets.
	 */
	protected int getGreaterNodeStart(IAstNode node)
	{
		return node.getStartingOffset();
	}

	protected int getGreaterNodeEnd(IAstNode node)
	{
		return node.getEndingOffset();
	}

	protected Range getGreaterNodeRange(IAstNode node)
	{
		return new Range(getGreaterNodeStart(node), getGreaterNodeEnd(node));
	}

	protected boolean isNodeInReformatRange(IAstNode node)
	{
		// The corrected range must not be inverted.
		assert getGreaterNodeStart(node) <= getGreaterNodeEnd(node);
		return _startReformat <= getGreaterNodeEnd(node) && _endReformat >= getGreaterNodeStart(node);
	}

	/**
	 * Return a sorted list of children that do not contain any nodes that are
	 * outside of the bounds of the node itself. Such nodes are taken away by
	 * this method to let the rest of this visitor work properly.
	 */
	protected List getNodeChildren(IAstNode node, int nodeStart, int nodeEnd)
	{
		// validateSortOrder builds a new list, so removing entries here leaves the node's own
		// child list untouched.
		List<IAstNode> children = validateSortOrder(node.getChildren());
		for (int i = 0; i < children.size(); i++)
        {
			IAstNode child = children.get(i);
			// A child reaching outside [nodeStart, nodeEnd] is dropped, and i is stepped back so
			// the entry that shifts into slot i is still checked.
			if (child.getStartingOffset() < nodeStart || child.getEndingOffset() > nodeEnd)
	        {
				 // for those pesky nodes in the wrong place.
				 children.remove(i--);
	        }
        }

		// This call runs only when assertions are enabled, so with them off no overlapping
		// siblings are removed and the list comes back unchecked.
		assert(noOverlappingSiblings(children));
		return children;
	}
	
	/**
	 * Checks that siblings do not overlap, removing offending ones; dumps the
	 * siblings and rethrows when an overlap assertion fails.
	 */
	protected boolean noOverlappingSiblings(List<IAstNode> children)
    {
		// Zero siblings cannot overlap.
		if (children.size() == 0) return true;
		
		IAstNode prev = children.get(0);
		Range prevRange = getGreaterNodeRange(prev);

		try
        {
			for (int i = 1; i < children.size(); i++)
	        {
				IAstNode next = children.get(i);
				Range nextRange = getGreaterNodeRange(next);

				assert prevRange.start <= nextRange.start;

				// We don't accept 'empty' ast nodes - these complicate the walk
				// much.
				assert prevRange.end > prevRange.start : "No support for empty nodes (#" + (i-1) + ")";
				
				// overlapping at all or fully?
				if (prevRange.end > nextRange.start)
				{
					// check for whacky duplicate not starting at same spot.
					// as the previous 'clean' one still survives as point of 
					// comparison for the next, try and get rid of this one.
					if (prevRange.end >= nextRange.end)
					{
						assert false : "#" + i + " is completely enclosed by #" + (i-1) + ".  We should remove it.";
						children.remove(i--);
						continue;
					}
					
					// check for overlap in unmendable way (not just duplicates).
					if (prevRange.start != nextRange.start)
					{
						assert false : "" + (i-1) + " and " + (i) + " overlap in a way " +
								"that we cannot reconcile.  We will remove the " +
								"latter in an attempt to make this valid.";						

						children.remove(i--);
						continue;
					}
					
					// overlap may be composition.
					assert false : "#" + (i-1) + " is completely enclosed by " + (i) + ".  We should remove it.";
					children.remove(--i);
				}
				
				prev = next;
				prevRange = nextRange;
	        }
	        
			return true;
        }
		catch (AssertionError e)
        {
			// Prints every sibling with its raw and corrected range before the assertion error is
			// rethrown.
			System.err.println("IAstNode siblings have unexpected overlaps.  " + 
					"Dumping " + children.size() + " nodes...");
			
			// tell me what the heck these guys were.
			for (int i = 0; i < children.size(); i++)
            {
	            IAstNode node = children.get(i);
	            Range range = getGreaterNodeRange(node);
	            String dump = "\t#" + i + " (" + node.getClass().getName() + ") " +
	            		"[" + node.getStartingOffset() + ", " +	node.getEndingOffset() + ") " +
            			"corrected " + range + "\"" + node.toString() + "\"";
	            System.err.println(dump);
            }
			
			// now throw the assertion error.
			throw e;
        }
    }

	/**
	 * Make a flat child object. Subclasses may override this and return their own sub type.
	 */
	protected FlatChild makeFlatChild(IAstNode node, FlatChild comment, IToken whitespace, int greaterNodeStart)
	{
		FlatChild fc = new FlatChild(node, comment, whitespace);
		// The corrected start and end apply here, so the walk and range checks use them.
		fc.overrideRange(greaterNodeStart, getGreaterNodeEnd(node));
		return fc;
	}
	
	/**
	 * The children of a node must be sorted in the order of their starting
	 * offset. Returns a fresh list sorted accordingly.
	 * 
	 * @param list	An ordered list of ast nodes. Should be clean with no overlap.
	 * @return		Ordered by starting offset and length.
	 */
	protected List<IAstNode> validateSortOrder(List list)
	{
		// Insertion sort by start, then by end for equal starts. Input [10,20) [0,5) [10,15)
		// becomes [0,5) [10,15) [10,20). A later node with an identical range is placed before the
		// earlier one.
		ArrayList<IAstNode> sorted = new ArrayList<IAstNode>(list.size());
		for (int i = 0; i < list.size(); i++)
		{
			// get next item to sort in position; insert into location of array.
			IAstNode node = (IAstNode) list.get(i);
			int at = i;
			for (; at > 0; at--)
			{
				// if the previous one starts before us we are sorted, if the
				// previous one starts exactly at the same place but is shorter
				// then we will also be put after it
				IAstNode prev = sorted.get(at - 1);
				if (prev.getStartingOffset() < node.getStartingOffset()
						|| (prev.getStartingOffset() == node.getStartingOffset() && prev.getEndingOffset() < node
						        .getEndingOffset())) break;
			}
			
			sorted.add(at, node);
		}
		
		return sorted;
	}
}
