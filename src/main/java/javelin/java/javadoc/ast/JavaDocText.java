/*
 * Wraps a single javadoc text token as both the node's first and last token, and renders the node
 * as that token's lexeme.
 */
package javelin.java.javadoc.ast;

import com.bea.compiler.IToken;
import com.bea.languages.java.javadoc.ast.IJavaDocText;

/**
 * Represents a string of javadoc text.
 */
public class JavaDocText extends JavaDocNode implements IJavaDocText
{
	public JavaDocText(final IToken token)
	{
		_last = token;
		_first = token;
	}

	public int getNodeType()
	{
		return 2;
	}

	public String toString()
	{
		return _first.getLexeme();
	}

	public StringBuilder toString(final StringBuilder buf)
	{
		// Returns the caller's buffer after appending, so calls can be chained.
		buf.append(_first.getLexeme());
		return buf;
	}
}
