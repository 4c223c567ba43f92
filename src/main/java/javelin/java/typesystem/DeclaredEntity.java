/*
 * Base for declared entities that report whether they are a type, field, method or constructor. It
 * keeps access level and modifier flags in one int that subclasses supply through getModifiers and
 * setModifiers. The low two bits hold access, single bits hold keywords such as static and final,
 * and higher bits mark read-only state and an ambiguity flag with its own two-bit access. Once
 * setReadOnly sets its bit, each setter that goes through setModifier or setMultiBitModifier
 * throws. Access checks climb from an entity to its top-level type and compare packages or
 * subclass relations.
 */
package javelin.java.typesystem;

import java.util.List;

public abstract class DeclaredEntity
{
	public boolean isReadOnly()
	{
		return getModifier(READ_ONLY);
	}

	public void setReadOnly()
	{
		// only set the bit when not yet read only (otherwise, mutate will
		// cause the exception).
		if(!isReadOnly())
		{
			setModifier(READ_ONLY, true);
		}
	}

	/**
	 * Both setters call this guard; after setReadOnly it throws IllegalStateException, which also
	 * means the read-only bit can never be cleared again.
	 */
	protected void mutate()
	{
		if(isReadOnly())
		{
			throw new IllegalStateException();
		}
	}

	abstract protected void setModifiers(int flags);

	abstract public int getModifiers();

	abstract public boolean isResolvedAnnotations();

	abstract public void setResolvedAnnotations();

	public boolean isAccessibleFrom(ITypeInfo location)
	{
		// Uses the entity's own access level, read from the low two bits.
		return isAccessibleFrom(location, getAccess());
	}

	public boolean isAccessibleFrom(IPackage pkg)
	{
		if(isPublic())
		{
			return true;
		}

		if(isPrivate())
		{
			return false;
		}

		// For protected and package entities, the package of the outermost type must be the very
		// same object as pkg; names are not compared.
		if(getTopType().getPackage() == pkg)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isAccessibleFrom(ITypeInfo location, int access)
	{
		ITypeInfo topType;
		Name queryLocPkg, entityPkg;
		IClass entity;

		switch(access)
		{
			case 0: // public
				return true;

			case 1: // protected

				// The cast below needs a resolved class. The loop tries the location and then each
				// enclosing class in turn, e.g. a class nested inside a subclass of the declaring
				// class succeeds on the second step.
				assert (location.getResolutionState() >= 2);

				// accessible from subclasses of the declaring class and from
				// classes nested in such subclasses
				{
					IClass loc = (IClass)location;
					entity = getOuterClass();
					if(entity != null)
					{
						do
						{
							if(loc.isSubclassOf(entity.getName()))
							{
								return true;
							}
							loc = loc.getOuterClass();
						}
						while(loc != null);
					}
				}
				// fall through: try package check
			case 2: // package

				topType = location.getTopType();
				if(topType == null)
				{
					return false;
				}
				
				queryLocPkg = topType.getName().getQualifier();
				// A type is checked by its own package, a member by the package of its declaring
				// class.
				entity = isType() ? (IClass)this : getOuterClass();
				entityPkg = entity.getTopType().getName().getQualifier();
				// Packages are compared by the qualifier of the top-level type's name: two
				// entities in the unnamed package (null qualifier) match, while a null and a
				// non-null qualifier never do.
				if(entityPkg == null && queryLocPkg == null)
				{
					return true;
				}
				else if(entityPkg != null && queryLocPkg != null)
				{
					return entityPkg.equals(queryLocPkg);
				}

				return false;

			case 3: // private

				entity = isType() ? (IClass)this : getOuterClass();
				// Private access holds only when both sides share the same top-level type, so
				// nested classes see each other's private members.
				return location.getTopType().equals(entity.getTopType());

			default:
				throw new IllegalStateException("Illegal access: " + getAccess());
		}
	}

	public abstract void setAnnotations(IAnnotation[] annotations);

	public IAnnotation[] _getAnnotations()
	{
		return NO_ANNOS;
	}

	public abstract List<? extends IAnnotation> getAnnotations();

	protected abstract IClass getOuterClass();

	public abstract DeclaredEntity copy();

	public ITypeInfo getOuterType()
	{
		return getOuterClass();
	}

	public ITypeInfo getTopType()
	{
		// Starts at the entity itself for a type and at its declaring type otherwise, then climbs
		// outer types until none is left; e.g. for a method of A.B.C the result is A.
		ITypeInfo ret = isType() ? (ITypeInfo)this : this.getOuterType();
		while(ret.getOuterType() != null)
		{
			ret = ret.getOuterType();
		}
		return ret;
	}

	public boolean isType()
	{
		return false;
	}

	public boolean isField()
	{
		return false;
	}

	public boolean isMethod()
	{
		return false;
	}

	public boolean isConstructor()
	{
		return false;
	}

	/**
	 * Package access maps to the empty string, and each keyword carries a trailing space so the
	 * pieces concatenate directly.
	 */
	public String getAccessString()
	{
		switch(getAccess())
		{
			case 0:
				return "public ";
			case 1:
				return "protected ";
			case 2:
				return "";
			case 3:
				return "private ";
			default:
				throw new IllegalStateException();
		}
	}

	public String getModifierString()
	{
		// The keyword order is fixed, e.g. a public static final field gives "public static final
		// ".
		return (getAccessString() +
				(isAbstract()? "abstract " : "") +
				(isStatic()? "static " : "") +
				(isFinal()? "final " : "") +
				(isSynchronized()? "synchronized " : "") +
				(isNative()? "native " : "") +
				(isStrictFP()? "strictfp " : "") +
				(isTransient()? "transient " : "") +
				(isVolatile()? "volatile " : ""));
	}

	public String getAnnotationString(List annos)
	{
		return getAnnotationString((IAnnotation[])annos.toArray(
			new IAnnotation[annos.size()]));
	}

	/**
	 * Joins annotations with single spaces; an empty array gives an empty string.
	 */
	public String getAnnotationString(IAnnotation[] annos)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < annos.length; i++)
		{
			if(i != 0)
			{
				sb.append(' ');
			}

			sb.append(annos[i].toString());
		}
		return sb.toString();
	}

	/**
	 * Returns true for an empty array.
	 */
	boolean noNulls(Object[] objects)
	{
		for(int i = 0; i < objects.length; i++)
		{
			if(objects[i] == null)
			{
				return false;
			}
		}
		return true;
	}

	protected boolean getModifier(int flag)
	{
		return (getModifiers() & flag) != 0;
	}

	/**
	 * Extracts a field of the flag word: with mask 0xC000 and shift 14, flags holding 0x8000 yield
	 * 2.
	 */
	protected int getMultiBitModifier(int mask, int shift)
	{
		return (getModifiers() & mask) >> shift;
	}

	protected void setModifier(int flag, boolean value)
	{
		mutate();
		int flags = getModifiers();
		if(value)
		{
			setModifiers(flags | flag);
		}
		else
		{
			setModifiers(flags & ~flag);
		}
	}

	protected void setMultiBitModifier(int value, int mask, int shift)
	{
		mutate();
		int flags = getModifiers();
		// The old bits under mask are cleared before the new value is shifted in. The value must
		// fit the field, e.g. 0 to 3 for a two-bit mask, or it reaches neighbouring flags.
		setModifiers((flags & ~mask) | (value << shift));
	}

//-------------------------------------------------------------------
// Access modifiers: 0 public, 1 protected, 2 package, 3 private
//-------------------------------------------------------------------
    
	public boolean isPublic()
	{
		return getMultiBitModifier(ACCESS_MASK, 0) == 0;
	}

	public void setPublic()
	{
		setMultiBitModifier(0, ACCESS_MASK, 0);
	}

	public boolean isProtected()
	{
		return getMultiBitModifier(ACCESS_MASK, 0) == 1;
	}

	public void setProtected()
	{
		setMultiBitModifier(1, ACCESS_MASK, 0);
	}

	public boolean isPackage()
	{
		return getMultiBitModifier(ACCESS_MASK, 0) == 2;
	}

	public void setPackage()
	{
		setMultiBitModifier(2, ACCESS_MASK, 0);
	}

	public boolean isPrivate()
	{
		return getMultiBitModifier(ACCESS_MASK, 0) == 3;
	}

	public void setPrivate()
	{
		setMultiBitModifier(3, ACCESS_MASK, 0);
    }

	public int getAccess()
	{
		return getMultiBitModifier(ACCESS_MASK, 0);
	}

    public boolean isAbstract()
    {
        return getModifier(8);
    }
    
    public void setAbstract(boolean abs)
    {
        setModifier(8, abs);
    }
    
    public boolean isStatic()
    {
        return getModifier(4);
    }
    
    public void setStatic(boolean stat)
    {
        setModifier(4, stat);
    }
    
    public boolean isFinal()
    {
        return getModifier(16);
    }
    
    public void setFinal(boolean value)
    {
        setModifier(16, value);
    }
    
    public boolean isStrictFP()
    {
        return getModifier(512);
    }

    public void setStrictFP(boolean value)
    {
        setModifier(512, value);
    }

    public boolean isTransient()
    {
        return getModifier(128);
    }
    
    public void setTransient(boolean value)
    {
        setModifier(128, value);
    }

    public boolean isVolatile()
    {
        return getModifier(256);
    }
    
    public void setVolatile(boolean value)
    {
        setModifier(256, value);
    }
    
    public boolean isNative()
    {
        return getModifier(32);
    }

    public void setNative(boolean value)
    {
        setModifier(32, value);
    }
    
    public boolean isSynchronized()
    {
        return getModifier(64);
    }
    
    public void setSynchronized(boolean value)
    {
        setModifier(64, value);
    }
    
    public boolean isDeprecated()
    {
        return getModifier(1024);
    }
    
    public void setDeprecated(boolean value)
    {
        setModifier(1024, value);
    }
    
    
    public boolean isSynthetic()
    {
        return getModifier(2048);
    }
    
    public void setSynthetic(boolean value)
    {
        setModifier(2048, value);
    }

    public boolean isAmbiguous()
    {
        return getModifier(AMBIGUOUS);
    }

    public void setAmbiguous(boolean value)
    {
        setModifier(AMBIGUOUS, value);
    }

    public int getAmbiguousAccess()
    {
        return getMultiBitModifier(AMBIGUOUS_ACCESS, AMBIGUOUS_ACCESS_SHIFT);
    }

    public void setAmbiguousAccess(int access)
    {
        setMultiBitModifier(access, AMBIGUOUS_ACCESS, AMBIGUOUS_ACCESS_SHIFT);
    }

    public IAnnotation getAnnotation(Name typename)
    {
    	// Scans in list order and returns the first annotation whose type name equals typename.
    	// Types without a name are skipped, and null is returned when nothing matches.
    	List annos = getAnnotations();
		for(int i = 0; i < annos.size(); i++)
		{
			IAnnotation ann = (IAnnotation)annos.get(i);
			final Name name = ann.getAnnotationType().getName();
			if(name != null)
			{
				if(name.equals(typename))
				{
					return ann;
				}
			}
		}
		return null;
    }
    
	//-------------------------------------------------------------------
	// Private part for bitwise storage of flags.
	//-------------------------------------------------------------------	
	
    protected static final int READ_ONLY                = 1 << 12;
    protected static final int AMBIGUOUS                = 1 << 13;
    protected static final int AMBIGUOUS_ACCESS         = 0x3 << 14;
    /**
     * getShift(0xC000) counts the trailing zero bits and gives 14.
     */
    protected static final int AMBIGUOUS_ACCESS_SHIFT   = getShift(AMBIGUOUS_ACCESS);
    protected static final int LAST                     = 1 << 15;	
	
    private static final int ACCESS_MASK = 3;
    
    protected static int getShift(int mask)
    {
    	// A zero mask would never end the loop, since its low bit never becomes 1.
    	assert mask != 0;
    	int count = 0;

    	while((mask & 0x1) != 0x1)
    	{
    		count++;
    		mask = mask >> 1;
    	}

    	return count;
    }
    
	// all individual allocations of array containing zero records use the same
	// instance.
    public static final IAnnotation[] NO_ANNOS = new IAnnotation[0];
	public static final String[] NO_STRINGS = new String[0];
	public static final IClass[] NO_TYPES = new IClass[0];
	public static final TypeVariable[] NO_TYPE_PARAMS = new TypeVariable[0];

	private static String SPACES = "                                                        ";
	
	/**
	 * Returns a prefix of SPACES; a negative count, or one longer than SPACES, throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String indent(int spaces)
	{
		return SPACES.substring(0, spaces);
	}
	
	public String format()
	{
		return toString();
	}
}
