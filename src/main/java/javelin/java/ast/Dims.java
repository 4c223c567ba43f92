/*
 * Leaf node holding one integer, which is zero until setDims assigns it under the read-only
 * assertion and which getDims reads back; it reports no children.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;

import java.util.Collections;
import java.util.List;

public final class Dims extends JavaNode {
	Dims() {}

	@Override
	public int getNodeType() 
	{ 
		return 48; 
	}

	public int getDims() 
	{ 
		return _number; 
	}

	void setDims(int val) {
		assert(!_readOnly): new UnsupportedOperationException("read-only object");
		_number = val;
	}

	@Override
	public boolean isLeaf() { return true; }

	@Override
	public List<IAstNode> getChildren()
	{
		return Collections.emptyList();
	}

	private int _number;
}
