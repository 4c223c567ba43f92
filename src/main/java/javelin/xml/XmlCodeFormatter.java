/*
 * Reformats the whitespace and attribute quoting of an XML document within a range by walking its
 * syntax tree. reformatDocument records the text buffer and indent width, wraps the root in a
 * FlatChild and passes it to reformatNode. reformatNode dispatches on node type to formatElement,
 * formatAttribute or formatText, which recurse back through it and send every edit to the shared
 * _formatter as indent pushes and pops, space counts and text replacements. The overridden
 * flattenChildren and makeFlatChild turn each node into an ordered list of tokens and child nodes,
 * each with its preceding whitespace, and trim text nodes to their non-whitespace span.
 */
package javelin.xml;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.formatting.ISourceFormatter;
import com.bea.compiler.options.IOptions;
import com.bea.languages.formatting.CodeFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XmlCodeFormatter extends CodeFormatter implements IXmlFormattingOptions {
	protected int _indent;
	/**
	 * Read by getTrailingOffset and getTextOffset, so it must be set before text nodes are
	 * trimmed.
	 */
	protected ITextBuffer _textBuffer;

	public XmlCodeFormatter(IOptions options, ISourceFormatter formatter, int offset, int length) {
		super(options, formatter, offset, length);
	}

	public void reformatDocument(IAst ast, ITextBuffer textBuffer) {
		super.reformatDocument(ast);
		this._textBuffer = textBuffer;
		this._indent = getInteger("text.general.indent_columns");
		IAstNode node = ast.getRoot();
		// When the root starts later than offset 0, a fake whitespace token covers the text before
		// it. For example, a root at offset 12 gets a token spanning 0 to 12.
		IToken fakeSpace = (node.getStartingOffset() == 0) ? null : new CodeFormatter.FakeWhitespaceToken(0,
				node.getStartingOffset());
		CodeFormatter.FlatChild fc = new CodeFormatter.FlatChild(node, null, fakeSpace);
		reformatNode(fc);
	}

	/**
	 * Only node children recurse; tokens are handled by formatElement.
	 */
	public void reformatChildren(ArrayList<CodeFormatter.FlatChild> children) {
		for (int i = 0; i < children.size(); i++) {
			CodeFormatter.FlatChild child = (CodeFormatter.FlatChild) children.get(i);
			if (child.isNode())
				reformatNode(child);
		}
	}

	/**
	 * Starts at index; an index at or past the end does nothing.
	 */
	public void reformatRemainingChildren(ArrayList<CodeFormatter.FlatChild> children, int index) {
		for (int i = index; i < children.size(); i++) {
			CodeFormatter.FlatChild child = (CodeFormatter.FlatChild) children.get(i);
			if (child.isNode())
				reformatNode(child);
		}
	}

	public void reformatChildren(CodeFormatter.FlatChild node) {
		reformatChildren(node.getChildren());
	}

	public void reformatNode(CodeFormatter.FlatChild node) {
		// Nodes outside the reformat range are left as they are, their children too.
		if (!node.isNode() || !node.isInReformatRange()) {
			return;
		}

		IAstNode astNode = (IAstNode) node.getChildObject();
		switch (astNode.getNodeType()) {
		case 1:
			formatElement(node);
			break;
		case 2:
		case 10: // a namespace declaration is laid out as an attribute
			formatAttribute(node);
			break;
		case 3:
			formatText(node);
			break;

		// Types 5 and 6 have no layout of their own; only their children are formatted.
		case 5:
			reformatChildren(node);
			break;
		case 6:
			reformatChildren(node);
			break;
		case 4:
		case 7:
		case 8:
		case 9:
			// processing instructions, CDATA, the doctype and references are left as written
			break;
		default:
			// An unknown type fails the assertion when assertions are enabled and is otherwise
			// skipped.
			assert false : "Someone has created a new node type without adding formatting support!";
			break;
		}
	}

	/**
	 * Token type 1 is indented at the current level and then pushes one indent step, so the
	 * content that follows sits one level deeper. Types 3 and 4 pop that step, so each type 1 must
	 * be matched by one of them for the pushes and pops to balance. Any unlisted token type aborts
	 * the whole reformat and ends the loop.
	 */
	public void formatElement(CodeFormatter.FlatChild flatNode) {
		ArrayList<CodeFormatter.FlatChild> flatChildren = flatNode.getChildren();
		int index = 0;
		while (index < flatChildren.size()) {
			CodeFormatter.FlatChild child = (CodeFormatter.FlatChild) flatChildren.get(index++);
			if (!child.isNode()) {
				IToken token = (IToken) child.getChildObject();
				if (token.getType() == 1) {
					this._formatter.useIndent(child.getLeadingWhitespaceOffset(), child.getLeadingWhitespaceLength());
					this._formatter.pushIndent(child.getStartOffset(), this._indent);
				} else if (token.getType() == 3) {
					// The pop comes before the indent so this token lines up with its opening
					// token.
					this._formatter.popIndent();
					this._formatter.useIndent(child.getLeadingWhitespaceOffset(), child.getLeadingWhitespaceLength());
				} else if ((token.getType() == 7) || (token.getType() == 2) || (token.getType() == 5) || (token.getType() == 6)) {
				} else if (token.getType() == 4) {
					this._formatter.popIndent();
					// The spacing before the token is set to the configured count.
					int spacesBeforeSlash = getInteger("xml.inside.spaces.before-sgt");
					this._formatter.setSpaces(child.getLeadingWhitespaceOffset(), child.getLeadingWhitespaceLength(),
							spacesBeforeSlash);
				} else {
					this._formatter.abort(this._options.getFriendlyName("xml.inside.error.tag"));
					break;
				}
			} else {
				if (child.isNode()) {
					reformatNode(child);
				}
			}
		}
	}

	/**
	 * Only the leading whitespace is reindented; the text itself is unchanged.
	 */
	public void formatText(CodeFormatter.FlatChild flatNode) {
		this._formatter.useIndent(flatNode.getLeadingWhitespaceOffset(), flatNode.getLeadingWhitespaceLength());
	}

	public void formatAttribute(CodeFormatter.FlatChild flatNode) {
		ArrayList<CodeFormatter.FlatChild> flatChildren = flatNode.getChildren();
		for (int i = 0; i < flatChildren.size(); i++) {
			CodeFormatter.FlatChild child = (CodeFormatter.FlatChild) flatChildren.get(i);
			int type = child.getType();
			if (type == 10) {
			} else if (type == 15 || type == 32) {
				int spacesAfterAttr = getInteger("xml.inside.spaces.after-attr-name");
				this._formatter.setSpaces(child.getLeadingWhitespaceOffset(), child.getLeadingWhitespaceLength(),
						spacesAfterAttr);

				child = (CodeFormatter.FlatChild) flatChildren.get(i + 1);
				int spacesAfterEquals = getInteger("xml.inside.spaces.after-equals");
				this._formatter.setSpaces(child.getLeadingWhitespaceOffset(), child.getLeadingWhitespaceLength(),
						spacesAfterEquals);
			} else if (type == 16 || type == 33) {
				// Only the opening quote character at the start offset is replaced. Any other
				// option value leaves the quotes as written.
				if (getString("xml.inside.quotes").equals("xml.inside.single")) {
					this._formatter.replaceText(child.getStartOffset(), 1, "'");
				} else if (getString("xml.inside.quotes").equals("xml.inside.double"))
					this._formatter.replaceText(child.getStartOffset(), 1, "\"");
			}
		}
	}

	/**
	 * Whitespace tokens are never added themselves; they are kept only as the leading whitespace
	 * of the next item, and of several in a row only the last is kept. When
	 * precedingWhitespaceOffset lies before nodeStart, the first item gets a fake token spanning
	 * that gap.
	 */
	@Override
	protected ArrayList<CodeFormatter.FlatChild> flattenChildren(IAstNode node, int nodeStart, int nodeEnd,
			ITokenStream stream, CodeFormatter.FlatChild comment, int precedingWhitespaceOffset) {
		ArrayList<CodeFormatter.FlatChild> list = new ArrayList<CodeFormatter.FlatChild>();

		IToken whitespace = (precedingWhitespaceOffset >= nodeStart) ? null : new CodeFormatter.FakeWhitespaceToken(
				precedingWhitespaceOffset, nodeStart);

		List children = node.getChildren();
		children = validateSortOrder(children);
		int iChild = 0;
		IAstNode nextChild = ((children == null) || (iChild >= children.size())) ? null : (IAstNode) children
				.get(iChild++);

		int startChild = nextChild == null ? nodeEnd : getGreaterNodeStart(nextChild);
		assert ((nodeStart >= 0) && (nodeStart <= node.getEndingOffset()));
		assert ((nodeEnd >= nodeStart) && (nodeEnd >= node.getStartingOffset()));
		assert (nodeStart <= startChild);
		int start = nodeStart;
		while (start < nodeEnd) {
			// Tokens are taken only up to the next child's start; the child itself is added as a
			// single FlatChild.
			if (startChild > start) {
				Iterator iter = stream.getIterator(start, false);
				assert (iter.hasNext());
				while (iter.hasNext()) {
					IToken token = (IToken) iter.next();
					if (token.getStartingOffset() >= startChild) {
						break;
					}
					assert (token.getEndingOffset() <= startChild);

					if (isWhitespace(token)) {
						whitespace = token;
					} else if (isComment(token)) {
						assert false : "Should not happen in XML";
						comment = new CodeFormatter.FlatChild(token, null, whitespace);
						whitespace = null;
					} else {
						list.add(new CodeFormatter.FlatChild(token, comment, whitespace));
						whitespace = null;
						comment = null;
					}
				}
			}

			if (nextChild == null) {
				break;
			}
			CodeFormatter.FlatChild fc = makeFlatChild(nextChild, comment, whitespace, startChild);
			// A null FlatChild means a whitespace-only text node; the scan then skips to the
			// child's start, and the code below turns the rest of the node into whitespace.
			if (fc != null) {
				assert (fc.getEndOffset() > start) : "Empty or inverted ast nodes are not supported.";
				// When assertions are off, an item ending at or before start would stop progress,
				// so the list built so far is returned.
				if (fc.getEndOffset() <= start) {
					return list;
				}
				list.add(fc);
				whitespace = null;
				comment = null;
				start = fc.getEndOffset();
			} else {
				start = startChild;
			}
			// When a trimmed child ends before its node does, the remainder becomes whitespace for
			// the next item. For example, text spanning 10 to 20 that ends at 17 gives whitespace
			// from 17 to 20 and moves start to 20.
			if (start < nextChild.getEndingOffset()) {
				whitespace = new CodeFormatter.FakeWhitespaceToken(start, nextChild.getEndingOffset());
				start = nextChild.getEndingOffset();
			}
			nextChild = ((children == null) || (iChild >= children.size())) ? null : (IAstNode) children.get(iChild++);

			startChild = nextChild == null ? nodeEnd : getGreaterNodeStart(nextChild);

			assert (startChild >= start);
		}
		return list;
	}

	@Override
	protected boolean isWhitespace(IToken tok) {
		return (tok.getType() == 14) || (tok.getType() == 31);
	}

	@Override
	protected CodeFormatter.FlatChild makeFlatChild(IAstNode node, CodeFormatter.FlatChild comment, IToken whitespace,
			int greaterNodeStart) {
		// Text is trimmed at both ends. A whitespace-only node returns null, which flattenChildren
		// treats as whitespace.
		if (node.getNodeType() == 3) {
			int trailingOffset = getTrailingOffset(node);
			int textOffset = getTextOffset(node, trailingOffset);

			if (textOffset < trailingOffset) {
				return new TextFlatChild(node, comment, textOffset, trailingOffset);
			}
			return null;
		}

		return super.makeFlatChild(node, comment, whitespace, greaterNodeStart);
	}

	/**
	 * The range is narrowed to the trimmed text while the whitespace offset stays at the node's
	 * start, so leading whitespace runs from there to the text.
	 */
	public class TextFlatChild extends CodeFormatter.FlatChild {
		public TextFlatChild(IAstNode node, CodeFormatter.FlatChild comment, int textOffset, int trailingOffset) {
			super(node, comment, null);
			overrideRange(textOffset, trailingOffset);
			this._whitespaceOffset = node.getStartingOffset();
		}
	}

	/**
	 * Scans back from the last character, never testing the first, and returns one past the last
	 * non-whitespace character. For example, "  ab \n" at offsets 10 to 16 gives 14, and
	 * getTextOffset then gives 12, so the range is 12 to 14. All-whitespace "   " at 10 to 13
	 * gives 11 for both, so no text child is made.
	 */
	public int getTrailingOffset(IAstNode node) {
		int start = node.getEndingOffset() - 1;
		while ((start > node.getStartingOffset()) && (Character.isWhitespace(this._textBuffer.getChar(start)))) {
			start--;
		}
		return start + 1;
	}

	public int getTextOffset(IAstNode node, int trailingOffset) {
		int start = node.getStartingOffset();
		while ((start < trailingOffset) && (Character.isWhitespace(this._textBuffer.getChar(start)))) {
			start++;
		}
		return start;
	}
}
