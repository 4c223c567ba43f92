/*
 * Models a Java class, interface, enum, annotation or array type for the type system, and also
 * defines singleton pseudo-types (primitives, void, null, error, no-type) that the static
 * initializer installs into IClass.Types. One int, _flags, holds both the kind bits (interface,
 * enum, anonymous, local, annotation) and a four-bit resolution state. Most member and supertype
 * getters read that state first and throw IllegalStateException when the class has not reached the
 * phase they need. Callers therefore fill supertypes, members and annotations through the setters
 * and advance the state with setResolutionState before querying them. An instance whose
 * _elementType is non-null is an array type: it reports a fixed resolution state of 8 and takes
 * its signature, names, equality and hash from the element type.
 */
package javelin.java.typesystem;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelinFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javelin.BaseLanguageFile;

/**
 * Inherits _name, _flags, _types and _outerClass from its supertypes, and reset() turns a Clazz
 * back into one of the unresolved forms.
 */
public class Clazz extends UnresolvedNestedClass implements IClass
{
	/**
	 * Shared zero-length arrays used as defaults, so the member fields start non-null and the
	 * getters return empty lists before any setter runs.
	 */
	public static final Method[] NO_METHODS = new Method[0];
	public static final Field[] NO_FIELDS = new Field[0];

	/**
	 * Kind bits stored in _flags next to the modifier bits; setModifier and getModifier from the
	 * superclass toggle and test them.
	 */
	private static final int IS_INTERFACE = 0x00010000;
	private static final int IS_ENUM = 0x00020000;
	private static final int ANONYMOUS = 0x00040000;
	private static final int LOCAL = 0x00080000;

	private static final int ANNOTATION = 1 << 20; // 1048576;

	// The resolution state is kept in 4 bits above the ANNOTATION flag.
	private static final int RESOLUTION_STATE_SHIFT = Clazz.getShift( ANNOTATION ) + 1;
	/**
	 * A mask of 15 gives four bits, room for states 0 to 15, though setResolutionState asserts 0
	 * to 8; state 5, for example, is stored as 5 << RESOLUTION_STATE_SHIFT and read back by
	 * masking and shifting right.
	 */
	private static final int RESOLUTION_STATE_MASK = 15 << RESOLUTION_STATE_SHIFT;

	protected static final int LAST = 1 << 24;


	static {

		// The signature strings are the JVM descriptor letters, e.g. "J" for long, and the first
		// argument is the value getTypeCode returns; these singletons are compared by identity, so
		// every user must go through the IClass.Types instances.
		IClass.Types.BOOLEAN = new Primitive( 0, "Z", "boolean" );
		IClass.Types.BYTE = new Primitive( 1, "B", "byte" );
		IClass.Types.CHAR = new Primitive( 2, "C", "char" );
		IClass.Types.DOUBLE = new Primitive( 7, "D", "double" );
		IClass.Types.FLOAT = new Primitive( 6, "F", "float" );
		IClass.Types.INT = new Primitive( 4, "I", "int" );
		IClass.Types.LONG = new Primitive( 5, "J", "long" );
		IClass.Types.SHORT = new Primitive( 3, "S", "short" );
		IClass.Types.VOID = new VoidType();
		IClass.Types.NULL = new NullType();
		IClass.Types.ERROR = new ErrorType();
		IClass.Types.NOTYPE = new NoType();
	}

	/**
	 * Constructors are kept apart from _methods, so getMethods never returns them.
	 */
	private IMethod[] _ctrs = NO_METHODS;
	/**
	 * May hold methods whose outer class is another type; getDeclaredMethods and toString(int)
	 * filter by getOuterClass.
	 */
	protected IMethod[] _methods = NO_METHODS;
	protected IField[] _fields = NO_FIELDS;
	protected IClass[] _interfaces = NO_TYPES;
	private IAnnotation[] _annotations = NO_ANNOS;
	private ITypeVariable[] _typeParams = NO_TYPE_PARAMS;

	protected IClass _superClass;

	/**
	 * Non-null only for array types; isArray tests exactly this, and because the field is final a
	 * type cannot become or stop being an array after construction.
	 */
	private final ITypeInfo _elementType;
	private final ICPL _cpl;

	/**
	 * Filled by addUnimplementableMethod and not carried over by copy, so each copy starts with an
	 * empty list.
	 */
	private List _unimplentableMethods = new ArrayList();

	/**
	 * Starts as the immutable empty list; setHandledForInit replaces it with a fresh ArrayList.
	 */
	private List _handledForInit = Collections.EMPTY_LIST;

	/**
	 * Builds a named type from a file and writes the given resolution state into the flag bits
	 * straight away.
	 */
	public Clazz( Name name, BaseLanguageFile javelinFile, int resolvedState )
	{
		this( name, javelinFile );
		setResolutionState( resolvedState );
	}


	/**
	 * Reads the CPL from the file, so the file must be non-null here.
	 */
	protected Clazz( Name name, BaseLanguageFile file )
	{
		super( name, file );
		_elementType = null;
		_cpl = file.getCPL();
	}

	/**
	 * For types without a declaring file: the CPL is passed in directly.
	 */
	protected Clazz( Name name, ICPL cpl, int resolutionState )
	{
		super( name, null );
		_elementType = null;
		_cpl = cpl;
		setResolutionState( resolutionState );
	}

	/**
	 * Array constructor: the name is BLANK and there is no declaring file, and no resolution state
	 * is set because getResolutionState returns 8 for arrays anyway.
	 */
	public Clazz( ITypeInfo elementType, IClass superClass, IClass[] intfs, Method[] methods, Field[] fields, ICPL cpl )
	{
		super( Name.BLANK, null );
		_elementType = elementType;
		_superClass = superClass;
		_interfaces = intfs;
		_methods = methods;
		_fields = fields;
		_cpl = cpl;
	}

	@Override
	public Clazz copy()
	{
		// Arrays are excluded because the copy is built with the named-type constructor, which
		// leaves _elementType null.
		assert !isArray() : "We should never clone an array type";
		// The declaring file must be a BaseLanguageFile with a CPL, since the constructor casts it
		// and reads from it.
		Clazz copy = new Clazz( _name, (BaseLanguageFile) getDeclaringFile() );
		copy( copy );
		return copy;
	}

	protected void copy( Clazz copy )
	{
		// Arrays are assigned, not cloned, so the copy and the original share the same arrays
		// until a setter replaces one on either side.
		copy._flags = _flags;
		// Clears bit 0x1000 in the copy and keeps every other flag bit, including the resolution
		// state.
		copy._flags &= ~0x1000;
		copy._ctrs = _ctrs;
		copy._methods = _methods;
		copy._fields = _fields;
		copy._interfaces = _interfaces;
		copy._annotations = _annotations;
		copy._types = _types;
		copy._typeParams = _typeParams;
		copy._superClass = _superClass;
		copy._outerClass = _outerClass;
		copy._handledForInit = _handledForInit;
	}

	/**
	 * Returns a new unresolved type with the name of this clazz.
	 */
	@Override
	public ITypeInfo reset()
	{
		// Source types always go back to a plain UnresolvedClass, even when they are nested.
		if( isSource() )
		{
			return new UnresolvedClass( _name, getDeclaringFile() );
		}
		// Non-source types that are nested or have member types keep their outer type and member
		// types, so they can be resolved again in place.
		if( _outerClass != null || _types.length > 0 )
		{
			UnresolvedNestedClass result = new UnresolvedNestedClass( _name, getDeclaringFile() );
			result.setOuterType( _outerClass );
			result.setTypes( _types );
			return result;
		}
		return new UnresolvedClass( _name, getDeclaringFile() );

	}

	@Override
	public void setTypes( ITypeInfo[] types )
	{
		// The cast requires the array's runtime type to be IClass[]; an ITypeInfo[] that holds
		// only IClass elements still throws ClassCastException.
		super.setTypes( (IClass[]) types );
	}

	public void setTypes( IClass[] types )
	{
		super.setTypes( types );
	}

	@Override
	public List<? extends IClass> getTypes()
	{
		if( _types == null )
		{
			return Collections.emptyList();
		}

		// Relies on the same cast; the list is a read-only view over the live array.
		return Collections.unmodifiableList( Arrays.asList( (IClass[]) _types ) );
	}

	@Override
	public IClass getType( String name )
	{
		return (IClass) super.getType( name );
	}

	public void setConstructors( IMethod[] ctrs )
	{
		mutate();
		_ctrs = ctrs;
	}

	public IMethod getConstructor( List<? extends ITypeInfo> paramTypes )
	{
		// Below 5 (RESOLVED_ALLMEMBERS) the member arrays may be incomplete, so the member getters
		// throw instead of returning partial data.
		if( getResolutionState() < 5 )
		{
			throw new IllegalStateException( "Attempt to retrieve constructors of class/interface " + getName()
					+ " while it is still in resolution state " + getResolutionStateName() );
		}

		// Returns the first constructor in array order whose parameter types match, or null if
		// none match.
		for( int i = 0; i < _ctrs.length; i++ )
		{
			if( _ctrs[i].hasParamTypes( paramTypes ) )
			{
				return _ctrs[i];
			}
		}

		return null;
	}

	public List<IMethod> getConstructors()
	{
		if( getResolutionState() < 5 )
		{
			throw new IllegalStateException( "Attempt to retrieve constructors of class/interface " + getName()
					+ " while it is still in resolution state " + getResolutionStateName() );
		}

		// A read-only view over the current array; a later setConstructors swaps in a new array,
		// so an old view keeps showing the old constructors.
		return Collections.unmodifiableList( Arrays.asList( _ctrs ) );
	}

	public List<IMethod> getConstructors( int argCount )
	{
		if( getResolutionState() < 5 )
		{
			throw new IllegalStateException( "Attempt to retrieve constructors of class/interface " + getName()
					+ " while it is still in resolution state " + getResolutionStateName() );
		}
		ArrayList<IMethod> ret = new ArrayList<IMethod>();
		for( int i = 0; i < _ctrs.length; i++ )
		{
			// acceptsNArguments decides for each constructor; with argCount 2, every constructor
			// that reports it can take two arguments is kept.
			if( _ctrs[i].acceptsNArguments( argCount ) )
			{
				ret.add( _ctrs[i] );
			}
		}
		return Collections.unmodifiableList( ret );
	}

	public void setHandledForInit( Set handledForInit )
	{
		// Copies the set so later changes to it do not show through; the list order follows the
		// set's iteration order.
		_handledForInit = new ArrayList( handledForInit );
	}

	public List getHandledForInit()
	{
		return _handledForInit;
	}

	public ITypeInfo getElementType()
	{
		return _elementType;
	}

	public List<ITypeVariable> getTypeParameters()
	{
		return Collections.unmodifiableList( Arrays.asList( _typeParams ) );
	}

	public boolean hasTypeParameters()
	{
		return _typeParams.length > 0;
	}

	public ITypeVariable getTypeParameter( String name )
	{
		for( int i = 0; i < _typeParams.length; i++ )
		{
			// Matches by local name and returns the first hit, or null when there is none.
			if( _typeParams[i].getLocalName().equals( name ) )
			{
				return _typeParams[i];
			}
		}
		return null;
	}

	public IParamType reify( boolean isRaw, ITypeInfo... typeargs )
	{
		// typeargs may be null; otherwise its length must equal the number of type parameters,
		// e.g. two arguments for a class declared with K and V.
		assert typeargs == null || typeargs.length == _typeParams.length;
		if( isRaw )
		{
			// Raw requests get a RawType wrapper; all others get a plain ParamType over this
			// class.
			return new ParamType.RawType( this, typeargs );
		}
		return new ParamType( this, typeargs );

	}

	public void setTypeParameters( ITypeVariable[] typeParams )
	{
		_typeParams = typeParams;
	}

	@Override
	public int getTypeNameIndex()
	{
		// Anonymous and local types use length - 2 and top-level types use length - 1, so a
		// top-level name with a length of three gives 2; member types return whatever their outer
		// type returns.
		int length = _name.getLength();
		if( isAnonymous() || isLocal() )
		{
			return length - 2;
		}
		if( getOuterType() == null )
		{
			return length - 1;
		}
		return getOuterType().getTypeNameIndex();
	}

	public void setFields( IField[] fields )
	{
		mutate();
		// Checked after mutate(); a null array would make the later field getters throw
		// NullPointerException.
		assert fields != null;
		_fields = fields;
	}

	public IField getField( String name )
	{
		if( getResolutionState() < 5 )
		{
			throw new IllegalStateException( "Attempt to retrieve field " + name + " of class/interface " + getName()
					+ " while it is still in resolution state " + getResolutionStateName() );
		}

		for( int i = 0; i < _fields.length; i++ )
		{
			// Linear scan by ID: the first field with that name wins.
			if( _fields[i].getID().equals( name ) )
			{
				return _fields[i];
			}
		}
		return null;
	}

	public List<IField> getFields()
	{
		if( getResolutionState() < 5 )
		{
			throw new IllegalStateException( "Attempt to retrieve fields of class/interface " + getName()
					+ " while it is still in resolution state " + getResolutionStateName() );
		}

		return Collections.unmodifiableList( Arrays.asList( _fields ) );
	}

	@Override
	public ICPL getCPL()
	{
		return _cpl;
	}

	@Override
	public int getResolutionState()
	{
		if( isArray() )
		{
			// Arrays bypass the flag bits and always report 8 (RESOLVED_FULLY), so every state
			// guard passes for them.
			return 8;
		}
		return (_flags & RESOLUTION_STATE_MASK) >> RESOLUTION_STATE_SHIFT;
	}

	public void setResolutionState( int phase )
	{
		assert phase >= 0 && phase <= 8;
		// Only the four state bits change: with state 2 stored, setResolutionState(5) clears them
		// and ORs in 5 << RESOLUTION_STATE_SHIFT, leaving the kind bits intact; the state may also
		// be moved backwards.
		_flags = (_flags & ~RESOLUTION_STATE_MASK) | (phase << RESOLUTION_STATE_SHIFT);
	}

	@Override
	public boolean isResolvedAnnotations()
	{
		// True for states 7 and 8.
		return getResolutionState() >= 7;
	}

	@Override
	public void setResolvedAnnotations()
	{
		// Writes 7 even when the state was already 8, which lowers it.
		setResolutionState( 7 );
	}

	public void setInterfaces( IClass[] interfaces )
	{
		mutate();
		_interfaces = interfaces;
	}

	public List<IClass> getInterfaces()
	{
		// Supertypes become readable at state 2 (RESOLVED_SUPERTYPES).
		if( getResolutionState() < 2 )
		{
			throw new IllegalStateException( "Attempt to retrieve super types before resolving them." );
		}

		return Collections.unmodifiableList( Arrays.asList( _interfaces ) );
	}

	public void setMethods( IMethod[] methods )
	{
		mutate();
		_methods = methods;
	}

	public IMethod getMethod( String name )
	{
		if( getResolutionState() < 5 )
		{
			throw new IllegalStateException( "Attempt to retrieve method " + name + " of class/interface " + getName()
					+ " while it is still in resolution state " + getResolutionStateName() );
		}

		for( int i = 0; i < _methods.length; i++ )
		{
			// Returns only the first method with that name; getMethods(String) returns every
			// overload.
			if( _methods[i].getID().equals( name ) )
			{
				return _methods[i];
			}
		}
		return null;
	}

	public boolean hasMethod( IMethod m )
	{
		if( getResolutionState() < 5 )
		{
			throw new IllegalStateException( "Attempt to retrieve methods of class/interface " + getName()
					+ " while it is still in resolution state " + getResolutionStateName() );
		}

		// Compares with IMethod.equals, not identity.
		for( IMethod m2 : _methods )
		{
			if( m2.equals( m ) )
			{
				return true;
			}
		}

		return false;
	}

	public IMethod getMethod( String name, List<ITypeInfo> paramTypes )
	{
		if( getResolutionState() < 5 )
		{
			throw new IllegalStateException( "Attempt to retrieve method " + name + " of class/interface " + getName()
					+ " while it is still in resolution state " + getResolutionStateName() );
		}

		for( int i = 0; i < _methods.length; i++ )
		{
			// Both the name and the parameter types must match; the first match in array order is
			// returned.
			if( _methods[i].getID().equals( name ) && _methods[i].hasParamTypes( paramTypes ) )
			{
				return _methods[i];
			}
		}
		return null;
	}

	public List<IMethod> getMethods( String name, List<ITypeInfo> paramTypes )
	{
		// This overload does no resolution-state check and scans whatever _methods holds, which is
		// NO_METHODS before setMethods runs.
		ArrayList<IMethod> ret = new ArrayList<IMethod>();
		for( IMethod m : _methods )
		{
			if( m.getID().equals( name ) && m.hasParamTypes( paramTypes ) )
			{
				ret.add( m );
			}
		}
		return Collections.unmodifiableList( ret );
	}

	public List<IMethod> getMethods()
	{
		if( getResolutionState() < 5 )
		{
			throw new IllegalStateException( "Attempt to retrieve methods of class/interface " + getName()
					+ " while it is still in resolution state " + getResolutionStateName() );
		}

		return Collections.unmodifiableList( Arrays.asList( _methods ) );
	}

	public List<IMethod> getDeclaredMethods()
	{
		if( getResolutionState() < 5 )
		{
			throw new IllegalStateException( "Attempt to retrieve methods of class/interface " + getName()
					+ " while it is still in resolution state " + getResolutionStateName() );
		}

		ArrayList<IMethod> ret = new ArrayList<IMethod>();
		for( int i = 0; i < _methods.length; i++ )
		{
			// Keeps methods whose outer class equals this type and that are not ambiguous, so
			// entries owned by other types are dropped.
			if( equals( _methods[i].getOuterClass() ) && !_methods[i].isAmbiguous() )
			{
				ret.add( _methods[i] );
			}
		}
		return Collections.unmodifiableList( ret );
	}

	public List<IMethod> getMethods( String name )
	{
		if( getResolutionState() < 5 )
		{
			throw new IllegalStateException( "Attempt to retrieve methods of class/interface " + getName()
					+ " while it is still in resolution state " + getResolutionStateName() );
		}

		ArrayList<IMethod> ret = new ArrayList<IMethod>();
		for( int i = 0; i < _methods.length; i++ )
		{
			if( _methods[i].getID().equals( name ) )
			{
				ret.add( _methods[i] );
			}
		}
		return Collections.unmodifiableList( ret );
	}

	public List<IMethod> getMethods( final String name, final int paramCount, final boolean exactCount )
	{
		if( getResolutionState() < 5 )
		{
			throw new IllegalStateException( "Attempt to retrieve methods of class/interface " + getDisplayName()
					+ " while it is still in resolution state " + getResolutionStateName() );
		}
		ArrayList<IMethod> ret = new ArrayList<IMethod>();
		for( int i = 0; i < _methods.length; i++ )
		{
			// With exactCount true, only methods with exactly paramCount parameters match; with
			// false, each method's acceptsNArguments decides.
			if( _methods[i].getID().equals( name )
					&& (exactCount ? _methods[i].getParameterCount() == paramCount : _methods[i].acceptsNArguments(
							paramCount ))
			)
			{
				ret.add( _methods[i] );
			}
		}
		return Collections.unmodifiableList( ret );
	}

	public void addUnimplementableMethod( IMethod method )
	{
		// No state check and no duplicate check: a method added twice appears twice.
		_unimplentableMethods.add( method );
	}

	public boolean hasUnimplementableMethods()
	{
		return !_unimplentableMethods.isEmpty();
	}

	public List getUnimplementableMethods()
	{
		return Collections.unmodifiableList( _unimplentableMethods );
	}

	public void setSuperclass( IClass superClass )
	{
		mutate();
		// A class may not be its own superclass; null is allowed for types that have none.
		assert superClass == null || !superClass.equals( this );
		_superClass = superClass;
	}

	public IClass getSuperclass()
	{
		if( getResolutionState() < 2 )
		{
			throw new IllegalStateException( "Attempt to retrieve super types before resolving them." );
		}
		return _superClass;
	}

	@Override
	public int getTypeCode()
	{
		return -1;
	}

	public void setAnnotation( boolean b )
	{
		setModifier( ANNOTATION, b );
	}

	public boolean isAnnotation()
	{
		return getModifier( ANNOTATION );
	}

	@Override
	public boolean isArray()
	{
		return _elementType != null;
	}

	public boolean isClass()
	{
		// Arrays are neither class nor interface; any non-array without IS_INTERFACE counts as a
		// class, including enums and annotations.
		return !isArray() && (_flags & IS_INTERFACE) == 0;
	}

	public boolean isInterface()
	{
		return !isArray() && (_flags & IS_INTERFACE) != 0;
	}

	public boolean isEnum()
	{
		return getModifier( IS_ENUM );
	}

	/**
	 * Marks or unmarks this class as an interface.
	 */
	public void setInterface( boolean isInterface )
	{
		setModifier( IS_INTERFACE, isInterface );
	}

	/**
	 * Marks or unmarks this class as an enum.
	 */
	public void setEnum( boolean isEnum )
	{
		setModifier( IS_ENUM, isEnum );
	}

	public boolean isImplementorOf( Name interfaze )
	{
		if( getResolutionState() < 2 )
		{
			throw new IllegalStateException( "Attempt to retrieve super types of type " + getDisplayName()
					+ " before resolving them." );
		}
		// Checks this type's own name first, then each interface recursively, then the superclass,
		// whose answer is returned directly.
		if( _name != null && _name.equals( interfaze ) )
		{
			return true;
		}

		for( int i = 0; i < _interfaces.length; i++ )
		{
			if( _interfaces[i].isImplementorOf( interfaze ) )
			{
				return true;
			}
		}
		IClass sup = getSuperclass();
		if( sup != null )
		{
			return sup.isImplementorOf( interfaze );
		}
		return false;
	}

	public boolean isImplementorOf( IClass c )
	{
		if( getResolutionState() < 2 )
		{
			throw new IllegalStateException( "Attempt to retrieve super types of type " + getDisplayName()
					+ " before resolving them." );
		}
		if( equals( c ) )
		{
			return true;
		}

		// A raw type target matches by name alone, ignoring type arguments.
		if( c.isRawType() )
		{
			if( getName().equals( c.getName() ) )
			{
				return true;
			}
		}
		else if( c.isTypeVariable() )
		{
			ITypeVariable tv = (ITypeVariable) c;
			// A type variable is tested through its lower bound; one without a lower bound falls
			// through to the interface and superclass walk.
			if( tv.hasLowerBound() )
			{
				return isImplementorOf( tv.getLowerBound() );
			}
		}

		for( int i = 0; i < _interfaces.length; i++ )
		{
			if( _interfaces[i].isImplementorOf( c ) )
			{
				return true;
			}
		}
		IClass sup = getSuperclass();
		if( sup != null )
		{
			return sup.isImplementorOf( c );
		}
		return false;
	}

	public boolean isSubclassOf( Name name )
	{
		if( getResolutionState() < 2 )
		{
			throw new IllegalStateException( "Attempt to retrieve super types of type " + getDisplayName()
					+ " before resolving them." );
		}
		// Walks only the superclass chain, starting with this type itself, so interfaces never
		// match here.
		for( IClass sup = this; sup != null; sup = sup.getSuperclass() )
		{
			if( sup.getName() != null && sup.getName().equals( name ) )
			{
				return true;
			}
		}

		return false;
	}

	public boolean isSubclassOf( IClass c )
	{
		if( getResolutionState() < 2 )
		{
			throw new IllegalStateException( "Attempt to retrieve super types of type " + getDisplayName()
					+ " before resolving them." );
		}
		// For each class on the superclass chain, the test used depends on what kind of type c is.
		for( IClass sup = this; sup != null; sup = sup.getSuperclass() )
		{
			if( c.isRawType() )
			{
				if( sup.getName().equals( c.getName() ) )
				{
					return true;
				}
			}
			else if( c.isParameterizedClass() && sup == this )
			{
				// A parameterized target matches only this type itself, and only when every type
				// argument equals the type parameter at the same position: class C<T> matches C<T>
				// but not C<String>.
				if( sup.getName().equals( c.getName() ) )
				{
					List<ITypeInfo> typeArgs = ((IParamType) c).getTypeArguments();
					int i = 0;
					for( ; i < typeArgs.size(); i++ )
					{
						if( typeArgs.get( i ).equals( _typeParams[i] ) )
						{
							continue;
						}
						break;
					}
					// all type arguments are this class's own type parameters
					if( i >= typeArgs.size() )
					{
						return true;
					}
				}
			}
			else if( c.isTypeVariable() )
			{
				ITypeVariable tv = (ITypeVariable) c;
				if( tv.hasLowerBound() )
				{
					// On the first pass sup is this type, so the lower-bound check decides the
					// result at once.
					return sup.isSubclassOf( tv.getLowerBound() );
				}
			}
			else if( sup.equals( c ) )
			{
				// Any other target matches a class on the chain that equals it.
				return true;
			}
		}

		return false;
	}

	public boolean isInnerClass()
	{
		// Requires an outer class and a clear bit 4 in _flags.
		return _outerClass != null && (_flags & 4) == 0;
	}

	@Override
	public boolean isLocal()
	{
		return getModifier( LOCAL );
	}

	public void setLocal( boolean local )
	{
		setModifier( LOCAL, local );
	}

	@Override
	public boolean isAnonymous()
	{
		return getModifier( ANONYMOUS );
	}

	public void setAnonymous( boolean anon )
	{
		setModifier( ANONYMOUS, anon );
	}

	@Override
	public boolean hasCanonicalName()
	{
		// Anonymous and local types have no canonical name, and neither does any type nested
		// inside one; the check recurses up the outer chain.
		if( isAnonymous() || isLocal() )
		{
			return false;
		}
		if( !isNested() )
		{
			return true;
		}
		return getOuterClass().hasCanonicalName();
	}

	@Override
	public boolean isPrimitive()
	{
		return false;
	}

	@Override
	protected void setModifiers( int flags )
	{
		// Replaces the whole flag word, kind bits and resolution state included, so the value
		// passed must already carry them.
		_flags = flags;
	}

	@Override
	public int getModifiers()
	{
		return _flags;
	}

	@Override
	public List<IAnnotation> getAnnotations()
	{
		// Annotations become readable at state 7.
		if( getResolutionState() < 7 )
		{
			throw new IllegalStateException( "Attempt to get annotations on class " + getDisplayName()
					+ " prior to resolving them." );
		}

		return Collections.unmodifiableList( Arrays.asList( _annotations ) );
	}

	@Override
	public void setAnnotations( IAnnotation[] annotations )
	{
		mutate();
		_annotations = annotations;
	}

	@Override
	public String getSignature()
	{
		if( isArray() )
		{
			// An array of int gives "[I", and an array of int[] gives "[[I".
			return "[" + _elementType.getSignature();
		}
		return super.getSignature();
	}

	@Override
	public String getDisplayName()
	{
		if( isArray() )
		{
			// Recursive, so a two-dimensional int array displays as "int[][]".
			return getElementType().getDisplayName() + "[]";
		}
		String typename = super.getDisplayName();
		return typename;
	}

	@Override
	public String getSimpleName()
	{
		if( isArray() )
		{
			return getElementType().getSimpleName() + "[]";
		}
		return super.getSimpleName();
	}

	public String getID()
	{
		if( isArray() )
		{
			// Arrays have no ID.
			return null;
		}
		return _name.getPart();
	}

	@Override
	public IClass getOuterClass()
	{
		return (IClass) _outerClass;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( !(obj instanceof ITypeInfo) )
		{
			return false;
		}
		// An array equals only another array Clazz whose element type is equal.
		if( isArray() )
		{
			if( !(obj instanceof Clazz) )
			{
				return false;
			}
			Clazz other = (Clazz) obj;
			if( !other.isArray() )
			{
				return false;
			}
			return getElementType().equals( other.getElementType() );

		}

		ITypeInfo other = (ITypeInfo) obj;
		// A named type never equals a parameterized type or a type variable, so C is not equal to
		// C<T>.
		if( other.isParameterizedClass() || other.isTypeVariable() )
		{
			return false;
		}
		return super.equals( obj );
	}

	@Override
	public boolean equalsNonRecursive( Object obj )
	{
		if( isArray() )
		{
			if( !(obj instanceof Clazz) )
			{
				return false;
			}
			Clazz other = (Clazz) obj;
			if( !other.isArray() )
			{
				return false;
			}
			return getElementType().equalsNonRecursive( other.getElementType() );
		}
		return super.equalsNonRecursive( obj );
	}

	@Override
	public int hashCode()
	{
		if( isArray() )
		{
			// Element hash times 31 plus '[' (91): an element hash of 10 gives 401, and each extra
			// dimension applies the formula again.
			return getElementType().hashCode() * 31 + '[';
		}

		return super.hashCode();
	}

	@Override
	public int getNonRecursiveHashCode()
	{
		if( isArray() )
		{
			// The same formula applied to the element's non-recursive hash.
			return getElementType().getNonRecursiveHashCode() * 31 + '[';
		}
		return super.hashCode();
	}

	/**
	 * To speedup ITypeInfo equality: any IClass for which equality is to be tested as pointer equality, should be
	 * implemented as a singleton class derived from this SingletonBase.
	 */
	private static class SingletonBase implements IClass
	{
		private final String _displayName;
		private final String _sig;

		/**
		 * sig is returned by getSignature; displayName is returned by getDisplayName,
		 * getSimpleName, getID and getLocalName.
		 */
		SingletonBase( String sig, String displayName )
		{
			_displayName = displayName;
			_sig = sig;
		}

		@Override
		public int getTypeCode()
		{
			// Default of -1; only Primitive overrides it.
			return -1;
		}

		@Override
		public int getNonRecursiveHashCode()
		{
			return hashCode();
		}

		@Override
		public boolean equalsNonRecursive( Object other )
		{
			// equals and hashCode are not overridden, so both use Object's identity versions.
			return equals( other ); // that's faster for singeltons because equals does pointer equals.
		}

		@Override
		public boolean isClass()
		{
			return false;
		}

		public boolean isInterface()
		{
			return false;
		}

		public boolean isEnum()
		{
			return false;
		}

		public boolean isArray()
		{
			return false;
		}

		public boolean isPrimitive()
		{
			return false;
		}

		public boolean isTypeVariable()
		{
			return false;
		}

		@Override
		public boolean isParameterizedClass()
		{
			return false;
		}

		public boolean isWildcardType()
		{
			return false;
		}

		@Override
		public boolean isRawType()
		{
			return false;
		}

		@Override
		public boolean isAnnotation()
		{
			return false;
		}

		public boolean isType()
		{
			// Every singleton is a type and never a field, method or constructor.
			return true;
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
		 * Only NullType overrides this to true.
		 */
		public boolean isReferenceType()
		{
			return false;
		}

		public String getSignature()
		{
			return _sig;
		}

		public String getDisplayName()
		{
			return _displayName;
		}

		public String getSimpleName()
		{
			return _displayName;
		}

		@Override
		public int getTypeNameIndex()
		{
			return 0;
		}

		public boolean isNullType()
		{
			return false;
		}

		public boolean isVoidType()
		{
			return false;
		}

		public boolean isErrorType()
		{
			return false;
		}

		public boolean isNoType()
		{
			return false;
		}

		public boolean isSource()
		{
			return false;
		}

		/**
		 * Left empty: a singleton has no state to freeze.
		 */
		@Override
		public void setReadOnly()
		{
		}

		@Override
		public boolean isDeprecated()
		{
			return false;
		}

		@Override
		public boolean isAmbiguous()
		{
			return false;
		}

		@Override
		public IPackage getPackage()
		{
			return null;
		}

		@Override
		public Name getPackageName()
		{
			return null;
		}

		@Override
		public ITypeInfo getTopType()
		{
			return null;
		}

		@Override
		public boolean isNested()
		{
			return false;
		}

		@Override
		public boolean isAnonymous()
		{
			return false;
		}

		@Override
		public boolean isLocal()
		{
			return false;
		}

		@Override
		public boolean isInnerClass()
		{
			return false;
		}

		@Override
		public boolean hasCanonicalName()
		{
			return true;
		}

		/**
		 * Singletons have no supertypes or members; these getters return empty lists or null
		 * without any resolution-state check.
		 */
		@Override
		public IClass getSuperclass()
		{
			return null;
		}

		@Override
		public List<IClass> getInterfaces()
		{
			return Collections.emptyList();
		}

		@Override
		public List<IMethod> getConstructors()
		{
			return Collections.emptyList();
		}

		@Override
		public List<IMethod> getConstructors( int argCount )
		{
			return Collections.emptyList();
		}

		@Override
		public IMethod getConstructor( List<? extends ITypeInfo> argTypes )
		{
			return null;
		}

		@Override
		public List<IField> getFields()
		{
			return Collections.emptyList();
		}

		@Override
		public IField getField( String name )
		{
			return null;
		}

		@Override
		public List<IMethod> getMethods()
		{
			return Collections.emptyList();
		}

		@Override
		public List<IMethod> getDeclaredMethods()
		{
			return Collections.emptyList();
		}

		@Override
		public List<IMethod> getMethods( String name )
		{
			return Collections.emptyList();
		}

		@Override
		public List<IMethod> getMethods( String name, int argCount, boolean exactCount )
		{
			return Collections.emptyList();
		}

		@Override
		public IMethod getMethod( String name, List<ITypeInfo> paramTypes )
		{
			return null;
		}

		@Override
		public List<IMethod> getMethods( String name, List<ITypeInfo> paramTypes )
		{
			return Collections.emptyList();
		}

		@Override
		public IMethod getMethod( String name )
		{
			return null;
		}

		@Override
		public boolean hasMethod( IMethod m )
		{
			return false;
		}

		@Override
		public List<? extends IClass> getTypes()
		{
			return Collections.emptyList();
		}

		@Override
		public IClass getType( String name )
		{
			return null;
		}

		@Override
		public ITypeInfo getElementType()
		{
			return null;
		}

		@Override
		public List<ITypeVariable> getTypeParameters()
		{
			return Collections.emptyList();
		}

		@Override
		public boolean hasTypeParameters()
		{
			return false;
		}

		@Override
		public ITypeVariable getTypeParameter( String name )
		{
			return null;
		}

		@Override
		public IParamType reify( boolean isRaw, ITypeInfo... typeargs )
		{
			// Singletons take no type arguments, so callers get null.
			return null;
		}

		@Override
		public ITypeInfo getOuterType()
		{
			return null;
		}

		@Override
		public IClass getOuterClass()
		{
			return null;
		}

		@Override
		public int getModifiers()
		{
			return 0;
		}

		@Override
		public boolean isPublic()
		{
			// Singletons report themselves as public and accessible from any location or package.
			return true;
		}

		@Override
		public boolean isProtected()
		{
			return false;
		}

		@Override
		public boolean isPackage()
		{
			return false;
		}

		@Override
		public boolean isPrivate()
		{
			return false;
		}

		@Override
		public int getAccess()
		{
			return 0;
		}

		@Override
		public boolean isAbstract()
		{
			return false;
		}

		@Override
		public boolean isStatic()
		{
			return false;
		}

		@Override
		public boolean isFinal()
		{
			return false;
		}

		@Override
		public boolean isStrictFP()
		{
			return false;
		}

		@Override
		public boolean isSynthetic()
		{
			return false;
		}

		@Override
		public String getID()
		{
			return _displayName;
		}

		@Override
		public Name getName()
		{
			// All singletons share Name.BLANK, so names cannot tell them apart; identity does.
			return Name.BLANK;
		}

		@Override
		public String getLocalName()
		{
			return _displayName;
		}

		@Override
		public boolean isAccessibleFrom( ITypeInfo location )
		{
			return true;
		}

		@Override
		public boolean isAccessibleFrom( ITypeInfo location, int access )
		{
			return true;
		}

		@Override
		public boolean isAccessibleFrom( IPackage pkg )
		{
			return true;
		}

		@Override
		public boolean isSubclassOf( Name name )
		{
			return false;
		}

		@Override
		public boolean isSubclassOf( IClass c )
		{
			return false;
		}

		@Override
		public boolean isImplementorOf( Name name )
		{
			return false;
		}

		@Override
		public boolean isImplementorOf( IClass c )
		{
			return false;
		}

		@Override
		public List<? extends IAnnotation> getAnnotations()
		{
			return Collections.emptyList();
		}

		@Override
		public IAnnotation getAnnotation( Name name )
		{
			return null;
		}

		@Override
		public IJavelinFile getDeclaringFile()
		{
			return null;
		}

		@Override
		public IJavelinFile getDiskFile()
		{
			return null;
		}

		@Override
		public ICPL getCPL()
		{
			return null;
		}

		@Override
		public int getResolutionState()
		{
			// Fixed at 8, so singletons always count as fully resolved.
			return 8;
		}

		@Override
		public ITypeInfo reset()
		{
			// Returns itself, so the singleton's identity survives a reset.
			return this;
		}

		@Override
		public String toString()
		{
			return getDisplayName();
		}

	}

	private final static class Primitive extends SingletonBase
	{
		/**
		 * Returned by getTypeCode; the static block passes the values 0 to 7.
		 */
		private final int _typecode;

		Primitive( int typecode, String sig, String displayName )
		{
			super( sig, displayName );
			_typecode = typecode;
		}

		@Override
		public boolean isPrimitive()
		{
			return true;
		}

		@Override
		public int getTypeCode()
		{
			return _typecode;
		}
	}

	private final static class NullType extends SingletonBase
	{
		NullType()
		{
			// Shares the "?" signature with ErrorType and NoType, so signatures do not distinguish
			// them; the is-methods do.
			super( "?", "null" );
		}

		@Override
		public boolean isNullType()
		{
			return true;
		}

		/**
		 * The only singleton that counts as a reference type.
		 */
		@Override
		public boolean isReferenceType()
		{
			return true;
		}
	}

	private final static class VoidType extends SingletonBase
	{
		VoidType()
		{
			super( "V", "void" );
		}

		@Override
		public boolean isVoidType()
		{
			return true;
		}
	}

	/**
	 * Type of error expressions
	 */
	private final static class ErrorType extends SingletonBase
	{
		ErrorType()
		{
			super( "?", "<error>" );
		}

		@Override
		public boolean isErrorType()
		{
			return true;
		}
	}

	/**
	 * Type of expressions that have no type.
	 */
	private final static class NoType extends SingletonBase
	{
		NoType()
		{
			super( "?", "<notype>" );
		}

		@Override
		public boolean isNoType()
		{
			return true;
		}
	}

	/**
	 * Calls getSuperclass, getInterfaces, getFields, getConstructors and getMethods, so it throws
	 * IllegalStateException below state 5; fields and methods are printed only when their outer
	 * class is this type, while every constructor is printed.
	 */
	public String toString( int indent )
	{
		StringBuilder s = new StringBuilder();
		if( _annotations.length > 0 )
		{
			s.append( indent( indent ) );
			// Reads _annotations directly, so this part does not need state 7.
			s.append( getAnnotationString( _annotations ) );
			s.append( '\n' );
		}
		s.append( indent( indent ) );
		s.append( getModifierString() );
		s.append( isAnnotation() ? "@" : "" ); // prefix annotation modifier with @
		s.append( isInterface() ? "interface " : "class " );
		s.append( getDisplayName() );
		if( getSuperclass() != null )
		{
			s.append( " extends " );
			s.append( getSuperclass().getDisplayName() );
		}
		List intfs = getInterfaces();
		if( intfs.size() > 0 )
		{
			s.append( " implements " );
			for( int i = 0; i < intfs.size(); i++ )
			{
				ITypeInfo t = (ITypeInfo) intfs.get( i );
				if( i != 0 )
				{
					s.append( ", " );
				}
				s.append( t.getDisplayName() );
			}
		}
		s.append( " {\n" );

		List fields = getFields();
		for( int i = 0; i < fields.size(); i++ )
		{
			Field f = (Field) fields.get( i );
			if( f.getOuterClass().equals( this ) )
			{

				s.append( f.toString( indent + 4 ) );
				s.append( '\n' );
			}
		}

		List ctrs = getConstructors();
		for( int i = 0; i < ctrs.size(); i++ )
		{
			Method ctr = (Method) ctrs.get( i );
			s.append( ctr.toString( indent + 4 ) );
			s.append( '\n' );
		}

		List methods = getMethods();
		for( int i = 0; i < methods.size(); i++ )
		{
			Method m = (Method) methods.get( i );
			if( m.getOuterClass().equals( this ) )
			{
				s.append( m.toString( indent + 4 ) );
				s.append( '\n' );
			}
		}

		List types = getTypes();
		for( int i = 0; i < types.size(); i++ )
		{
			ITypeInfo t = (ITypeInfo) types.get( i );
			// Member types whose outer type is another type are skipped; Clazz members print
			// recursively at four more spaces, and any other member prints as an empty class stub.
			if( t.getOuterType().equals( this ) )
			{
				if( t instanceof Clazz )
				{
					Clazz c = (Clazz) t;

					s.append( c.toString( indent + 4 ) );
					s.append( '\n' );
				}
				else
				{
					s.append( indent( indent + 4 ) );
					s.append( "class " );
					s.append( t.getDisplayName() );
					s.append( "{}\n" );
				}
			}
		}
		s.append( indent( indent ) );
		s.append( '}' );
		return s.toString();
	}

	@Override
	public String toString()
	{
		return getDisplayName();
	}

	public String getResolutionStateName()
	{
		// Values without a case, such as 7 from setResolvedAnnotations, fall to the default text.
		switch( getResolutionState() )
		{
			case 0:
				return "RESOLVED_NONE";
			case 1:
				return "RESOLVED_MODIFIERS";
			case 2:
				return "RESOLVED_SUPERTYPES";
			case 3:
				return "RESOLVED_MEMBERTYPES";
			case 4:
				return "RESOLVED_TPBOUNDS";
			case 5:
				return "RESOLVED_ALLMEMBERS";
			case 6:
				return "RESOLVED_CONSTANTS";
			case 8:
				return "RESOLVED_FULLY";
			default:
				return "<illegal resolution state " + getResolutionState() + ">";
		}
	}
}
