package javelin.java.typesystem;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelinFile;

import java.util.ArrayList;
import java.util.List;

/**
 * A type that represents one or more duplicate-later definitions of the
 * same type.
 */
public class DuplicateType extends UnresolvedClass
{
	public DuplicateType(Name name, List types)
	{
		super(name, null);
		// The list is copied so later changes to the caller's list do not affect this type. The
		// getter also hands out copies.
		_types = new ArrayList(types);
	}

	public List getDuplicateTypes()
	{
		return new ArrayList(_types);
	}

	public IJavelinFile getFile()
	{
		return null;
	}

	public boolean isDuplicateType()
	{
		return true;
	}

	/**
	 * Always resolves to this object, whatever the argument.
	 */
	public ITypeInfo getType(ICPL cpl)
	{
		return this;
	}

	private final List _types;
}
