/*
 * Stores one named annotation member value with its type and a default flag, and renders it as
 * name = value through formatValue. It also keeps a back reference to the owning annotation, which
 * is set after construction and is null until then.
 */
package javelin.java.typesystem;

import java.util.List;

public class AnnotationValueImpl implements IAnnotationValue
{
	public AnnotationValueImpl(String name,
							   Object value,
							   boolean isDefault,
							   ITypeInfo type)
	{
		_name = name;
		_value = value;
		_isDefault = isDefault;
		_type = type;
	}

	public String getName()
	{
		return _name;
	}

	public ITypeInfo getType()
	{
		return _type;
	}

	public IAnnotation getAnnotation()
	{
		return _annotation;
	}
	
	public void setAnnotation(AnnotationImpl ann)
	{
		_annotation = ann;
	}

	public Object getValue()
	{
		return _value;
	}
	
	public boolean isDefault()
	{
		return _isDefault;
	}

	public String toString()
	{
		return toString(0);
	}

	public String toString(int indent)
	{
		return _name + " = " + formatValue(_value);
	}
	
	/**
	 * Renders a value in source-like form by recursion, so a list of "a" and 'b' gives {"a", 'b'}.
	 * Strings and characters are quoted without escaping, types print as Name.class, and fields
	 * print as the outer class display name, a dot and the field id.
	 */
	static String formatValue(Object value)
	{
		if(value instanceof List)
		{
			List l = (List)value;
			StringBuilder buf = new StringBuilder();
			buf.append("{");
			for(int i = 0;  i < l.size(); i++)
			{
				if(i != 0)
					buf.append(", ");
				buf.append(formatValue(l.get(i)));
			}
			buf.append("}");
			return buf.toString();
		}
		else if(value instanceof String)
			return '"' + value.toString() + '"';
		else if(value instanceof Character)
			return '\'' + value.toString() + '\'';
		else if(value instanceof ITypeInfo)
		{
			ITypeInfo t = (ITypeInfo)value;
			return t.getDisplayName() + ".class";
		}
		else if(value instanceof Field)
		{
			Field f = (Field)value;
			return f.getOuterClass().getDisplayName() + "." + (f.getID());
		}
		else
			return value.toString();		
	}

	private final String _name;
	private final Object _value;
	private final boolean _isDefault;
	private AnnotationImpl _annotation;
	private final ITypeInfo _type;
}
