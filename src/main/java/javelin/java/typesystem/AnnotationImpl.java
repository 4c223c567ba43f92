/*
 * Holds one annotation use: its annotation type, the entity it is attached to, and an array of
 * member values. Members can be filled slot by slot through setAnnotationMember until setReadOnly
 * freezes the object. The array is read as densely packed: numMembers, getAnnotationMember and
 * toString all stop at the first null slot, so no member after a gap is reported.
 */
package javelin.java.typesystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AnnotationImpl implements IAnnotation
{
	public AnnotationImpl(IClass type, IDeclaredEntity entity, IAnnotationValue[] members)
	{
		assert members != null && type != null;
		_type = type;
		_members = members;
		_entity = entity;
	}

	public IClass getAnnotationType()
	{
		return _type;
	}

	public List<? extends IAnnotationValue> getAnnotationMembers()
	{
		// The view wraps the whole array, null slots included, so it can hold trailing nulls that
		// numMembers does not count.
		return Collections.unmodifiableList(Arrays.asList(_members));
	}

	public int numMembers()
	{
		// Returns the index of the first null slot, e.g. [a, b, null] gives 2, while a full array
		// gives its length.
		for(int i = 0; i < _members.length; i++)
		{
			if(_members[i] == null)
				return i;
		}
		return _members.length;
	}

	private void setSize(int newsize)
	{
		int oldsize = _members.length;
		if(newsize <= oldsize)
			return;
		mutate();
		// Java evaluates the source argument before the assignment inside the destination
		// argument, so the old contents are copied into the new, larger array; the array never
		// shrinks.
		System.arraycopy(_members,
					     0,
					     _members = new AnnotationValueImpl[newsize],
					     0,
					     oldsize);
	}

	public IAnnotationValue getAnnotationMember(String name)
	{
		for(int i = 0; i < _members.length; i++)
		{
			if(_members[i] == null)
				return null;
			if(_members[i].getName().equals(name))
				return _members[i];
		}
		return null;
	}

	public void setAnnotationMember(IAnnotationValue value, int index)
	{
		mutate();
		// Grows the array so index is valid, e.g. length 2 and index 4 gives length 5 with slots 2
		// and 3 still null, so numMembers stays 2 until they are set; the assertion requires each
		// slot to be filled only once.
		setSize(index + 1);
		assert _members[index] == null;
		_members[index] = value;
	}

	public IDeclaredEntity getDeclaration()
	{
		return _entity;
	}

	public void setReadOnly()
	{
		_readOnly = true;
	}

	private void mutate()
	{
		if(_readOnly)
			throw new IllegalStateException("read only object cannot be modified");
	}

	public String toString()
	{
		return toString(0);
	}

	public String toString(int indent)
	{
		StringBuilder buf = new StringBuilder();
		buf.append('@');
		buf.append(_type.getDisplayName());
		buf.append('(');
		for(int i = 0; i < numMembers(); i++)
		{
			if(i != 0)
				buf.append(", ");
			buf.append(_members[i].toString());
		}
		buf.append(')');        
		return buf.toString();
	}
	
	private final IClass 		   _type;
	private       IAnnotationValue[] _members;
	private final IDeclaredEntity      _entity;
	private       boolean              _readOnly;
}
