package javelin.java.typesystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javelin.java.TypeUtils;

/**
 * Represents a reference to a parameterized method, e.g. List&lt;String&gt;.add(String)
 * 
 */
class ParamMethod extends DeclaredEntity implements IMethod.IParamMethod, TypeUtils.ITypeMapper
{
	/**
	 * The method that we're parameterizing. This is expected to be a standard method (e.g. not a parameterized method) 
	 */
	private final IMethod _methodDecl;
	/**
	 * The ParamType which owns this method. This may be null.
	 */
	private final ParamType _outer;
	/**
	 * Positionally matches the declaration's type parameters. The array is kept as passed, not
	 * copied.
	 */
	private final ITypeInfo[] _arguments;
	
	/**
	 * Only this method's own raw flag. mapToRawType also treats the method as raw when the owning
	 * ParamType is raw.
	 */
	private final boolean _isRaw;
	
	
	/**
	 * Create a new method based on the given method with the given arguments into the given class.
	 * @param outer The ParamType which owns this method. This may be null.
	 * @param methodDecl The method that we're parameterizing. This must not be a parameterized method (e.g. not a ParamMethod)
	 * @param isRaw whether the method is used as a raw type
	 * @param typeargs the type arguments for the method's type parameters
	 */
	ParamMethod(ParamType outer, IMethod methodDecl, boolean isRaw, ITypeInfo... typeargs)
	{
		_outer = outer;
		_methodDecl = methodDecl;
		_arguments = typeargs;
		_isRaw = isRaw;
	}
    
    @Override
	public int getModifiers()
	{
		return _methodDecl.getModifiers();
	}
    
    public String getID()
    {
        return _methodDecl.getID();
    }
    
	public ITypeInfo getReturnType()
	{
		// This object acts as the ITypeMapper, so type variables in the declared type are replaced
		// by the type arguments.
		return TypeUtils.mapType(_methodDecl.getReturnType(), this);
	}
	public List<ITypeInfo> getExceptionTypes()
	{
		return TypeUtils.mapTypes(_methodDecl.getExceptionTypes(), this);
	}
    public List<ITypeInfo> getParameterTypes()
    {
		return TypeUtils.mapTypes(_methodDecl.getParameterTypes(), this);
    }
    public List<String> getParameterNames()
    {
        return _methodDecl.getParameterNames();
    }
	public int getParameterCount()
	{
		return _methodDecl.getParameterCount();
	}
    public boolean isVarArgs(){
        return _methodDecl.isVarArgs();
    }
	public IClass getOuterClass()
	{
		return _methodDecl.getOuterClass();
	}
	public List<ITypeVariable> getTypeParameters()
	{
		// A raw use exposes no type parameters, even when the declaration has them.
		if(mapToRawType())
		{
			return Collections.emptyList();
		}
		return _methodDecl.getTypeParameters();
	}
	
	public boolean hasTypeParameters()
	{
		if(mapToRawType())
		{
			return false;
		}
		return _methodDecl.hasTypeParameters();
	}
	
	public ITypeVariable getTypeParameter(String name)
	{
		if(mapToRawType())
		{
			return null;
		}
		return _methodDecl.getTypeParameter(name);
	}

	public boolean isConstructor() {
		 return getDeclaredMethod().isConstructor();
	}

	public IMethod.IParamMethod reify(boolean isRaw, ITypeInfo... typeargs)
	{
		// Keeps the owner and the declaration but replaces the arguments and raw flag. It does not
		// build on the current arguments.
		return new ParamMethod(_outer, _methodDecl, isRaw, typeargs);
	}
	
	public List<ITypeInfo> getTypeArguments()
	{
		// A read-only view backed by the array, not a copy.
		return Collections.unmodifiableList(Arrays.asList(_arguments));
	}

	public IClass getContainingClass()
	{
		// The parameterized owner is preferred over the declaring class, so callers see its type
		// substitutions.
		if(_outer!=null) {
			return _outer;
		}
		return getOuterClass();
	}

	public boolean isMethod()
	{
		 return getDeclaredMethod().isMethod();
	}
	
	public boolean isRaw()
	{
		return _isRaw;
	}

	public boolean hasDefaultValue()
	{
		return false;
	}

	public Object getDefaultValue()
	{
		return null;
	}

	/**
	 * Returns true if this method is a child of and is more restrictive than the given method.
	 * @param other
	 */
	public boolean isMoreRestrictive(IMethod other)
	{
		return _methodDecl.isMoreRestrictive(other);
	}

	public boolean hasParamTypes(List<? extends ITypeInfo> types)
	{
		List<ITypeInfo> paramTypes = getParameterTypes();
		return Method.paramsEqual(paramTypes, types);
	}

	public boolean acceptsNArguments(int n)
	{
		return _methodDecl.acceptsNArguments(n);
	}

	public String getSignature()
	{
		// Constructors use "<init>" as the name in the signature.
		String name = _methodDecl.isConstructor()? "<init>" : getID();
		StringBuilder result = new StringBuilder();
		
		// Append the type parameter list, e.g <...>
		result.append(Method.getTypeParamSignature(this));
		
		result.append(name);
		
		// Append the parameter types, e.g. (...)
		result.append('(');
		List<ITypeInfo> paramTypes = this.getParameterTypes();
		for(int i=0; i<paramTypes.size(); ++i)
		{
			ITypeInfo t = paramTypes.get(i);
			// Parameter signatures are concatenated with no separator, and the return type is not
			// part of the signature.
			result.append(t.getSignature());
		}
		result.append(')');
		
		return result.toString();
	}

    @Override
	public boolean isParameterizedMethod(){
		return true;
	}
	
	@Override
    public boolean isDeclaredMethod() {
	    return false;
	}

	@Override
	public boolean isResolvedAnnotations()
	{
		return true;
	}


	/**
	 * Shouldn't be possible
	 */
	@Override
	protected void setModifiers(int flags)
	{
		// Every mutator goes through mutate(), which always throws.
		mutate();
	}

	/**
	 * Shouldn't be possible
	 */
	@Override
	public void setResolvedAnnotations()
	{
		mutate();
	}

	/**
	 * Shouldn't be possible
	 */
	@Override
	public DeclaredEntity copy()
	{
		// mutate() always throws, so the return below is never reached.
		mutate();
		// Dead code
		return null;
	}

	/**
	 * Shouldn't be possible
	 */
	@Override
	public void setAnnotations(IAnnotation[] annotations)
	{
		mutate();
	}

	/**
	 * Throws an exception. The parameterized method is immutable
	 */
	@Override
	protected void mutate()
	{
		throw new IllegalStateException("Wrapped methods are immutable.");
	}

	public List<? extends IAnnotation> getAnnotations()
	{
		return _methodDecl.getAnnotations();
	}

	public IMethod getDeclaredMethod()
	{
		return _methodDecl;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes like the declaration so that it stays consistent with equals.
		return _methodDecl.hashCode();
	}

	/**
	 * Equality is fully delegated, so the type arguments and the raw flag play no part on this
	 * side of the comparison.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Be evil, we pretend be equal to the underlying method
		return _methodDecl.equals(obj);
	}

	public ITypeInfo mapTypeVariable(ITypeVariable in)
	{
		// Find the method's type parameter matching the variable
		// and replace it by the corresponding type argument
		List<ITypeVariable> typeParameters = _methodDecl.getTypeParameters();
		// Loops over the arguments but indexes the declaration's parameters. The arguments must
		// not outnumber the parameters, or get(i) throws.
		for(int i=0; i<_arguments.length; ++i)
		{
			ITypeVariable v = typeParameters.get(i);
			if(v.equals(in))
			{
				return _arguments[i];
			}
		}
		
		// Variables not declared by this method, such as those of the owning class, are left to
		// the owner's mapping. Otherwise the variable is returned unchanged.
		if(_outer!=null)
		{
			return _outer.mapTypeVariable(in);
		}
		
		// No mapping found
		return in;
	}

	public boolean mapToRawType()
	{
		if(_isRaw)
		{
			return true;
		}
		if(_outer!=null)
		{
			return _outer.mapToRawType();
		}
		return false;
	}

	public String format()
	{
		return toString(0);
	}
	
	/**
	 * Return a formatted string representation of this method.
	 * @param indent indentation level
	 * @return the formatted method
	 */
	public String toString(int indent)
	{
        final StringBuilder s = new StringBuilder();
        
        // Always true for this class, so annotations are always considered.
        if(this.isResolvedAnnotations())
        {
            final List annos = this.getAnnotations();
            if(!annos.isEmpty())
            {
                s.append(indent(indent));
                s.append(this.getAnnotationString(annos));
                s.append('\n');
            }
        }
        
        s.append(indent(indent));
        s.append(this.getModifierString());
        
        if(!this.isConstructor())
        {
            s.append(this.getReturnType().getDisplayName());
            s.append(' ');
            
            s.append(this.getID());
        }
        else
        {
            // Constructors are shown with the class name only
            s.append(this.getOuterClass().getDisplayName());
        }
        
        s.append('(');
        final List paramTypes = this.getParameterTypes();
        final List paramNames = this.getParameterNames();
        for(int i = 0; i < paramTypes.size(); i++)
        {
            if(i != 0)
            {
                s.append(", ");
            }
            
            ITypeInfo type = (ITypeInfo)paramTypes.get(i);
            s.append(type.getDisplayName());
            s.append(' ');
            // Assumes the parameter names list is at least as long as the parameter types list.
            s.append(paramNames.get(i));
        }
        s.append(')');
        
        List exceptions = this.getExceptionTypes();
        if(!exceptions.isEmpty())
        {
            s.append(" throws ");
            for(int i = 0; i < exceptions.size(); i++)
            {
                ITypeInfo c = (ITypeInfo)exceptions.get(i);
                
                if(i != 0)
                {
                    s.append(", ");
                }
                s.append(c.getDisplayName());
            }
        }
        s.append(';');
	    
	    return s.toString();
	}
	
}
