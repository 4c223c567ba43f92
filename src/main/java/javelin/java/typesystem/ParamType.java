/*
 * Represents a generic declaration applied to concrete type arguments, as List applied to String,
 * by passing most queries to that declaration and substituting the arguments where types flow out.
 * The superclass, interfaces and field types pass through TypeUtils with this instance as the
 * ITypeMapper, and fields and methods that depend on type variables come back wrapped so their
 * types are rewritten. Non-static nested types are wrapped with this instance as their outer type,
 * building a chain that mapping, wrapping and equality walk outward. The nested RawType subclass
 * marks raw use and replaces equality, hashing, printing and signatures with versions that look
 * only at the declaration. The declaration reference is the only field that changes, swapped by
 * updateDeclaration under the instance lock; the inherited mutators either do nothing or throw.
 */
package javelin.java.typesystem;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelinFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javelin.java.JavaScope;
import javelin.java.TypeUtils;

public class ParamType extends DeclaredEntity implements IParamType, TypeUtils.ITypeMapper
{
	/**
	 * Generic declaration this type instantiates; written by updateDeclaration and read through
	 * the synchronized getTypeDeclaration, so both go through the instance lock.
	 */
	private IClass _decl;

    /**
     * Type arguments in declaration order, index i matching the declaration's i-th type parameter,
     * which mapTypeVariable relies on. Not private, so RawType reads it directly; wrappers built
     * by wrapInnerClass hold an empty array.
     */
    final ITypeInfo[] _arguments;
    /**
     * Parameterized enclosing type when this instance stands for a non-static member type reached
     * through it; null for instances built by the package constructor.
     */
    private final ParamType _outerType;

    /**
     * Builds an instantiation with no explicit outer type; the argument array is kept as passed,
     * not copied.
     */
    ParamType(IClass decl, ITypeInfo ... arguments)
    {
        assert(decl != null);
        _arguments = arguments;
        _decl = decl;
        _outerType = null;
    }

    /**
     * The int is never read; it gives this constructor a signature distinct from the varargs one,
     * whose varargs would also accept a ParamType outer.
     */
    private ParamType(IClass decl, ParamType outerType, int dummy, ITypeInfo ... arguments)
    {
        _decl = decl;
        _outerType = outerType;
        _arguments = arguments;
    }

    public List<ITypeInfo> getTypeArguments()
    {
        // Null arguments, the state RawType.updateDeclaration checks for, read as an empty list.
        if (_arguments == null)
            return Collections.emptyList();
        // Read-only view over the live array, not a copy.
        return Collections.unmodifiableList(Arrays.asList(_arguments));
    }

    public boolean hasTypeArguments()
    {
        // The empty array given to wrapped inner types counts as no arguments of their own.
        return _arguments.length > 0;
    }

    synchronized public IClass getTypeDeclaration()
    {
    	return _decl;
    }

    @Override
    public String getSignature()
    {
        // Builds a generic signature from the declaration's: Ljava/util/Map; with String and
        // Integer becomes Ljava/util/Map<Ljava/lang/String;Ljava/lang/Integer;>;.
        String base = getTypeDeclaration().getSignature();

        // Cuts the last character, so the declaration signature must end in ';'.
        base = base.substring(0, base.length()-1);

        StringBuilder buffer = new StringBuilder();
        buffer.append(base);

        buffer.append('<');
        for (int i = 0; i < _arguments.length; i++)
        {
            buffer.append(_arguments[i].getSignature());
        }
        buffer.append(">;");
        return buffer.toString();
    }

    public Name getName()
    {
        return getTypeDeclaration().getName();
    }

    public String getLocalName()
    {
        return getTypeDeclaration().getLocalName();
    }

    public String getDisplayName()
    {
        return toString();
    }

    public String getSimpleName()
    {
        return getTypeDeclaration().getSimpleName();
    }

    public IPackage getPackage()
    {
        return getTypeDeclaration().getPackage();
    }

    public Name getPackageName()
    {
        return getTypeDeclaration().getPackageName();
    }

    public IJavelinFile getDeclaringFile()
    {
        return getTypeDeclaration().getDeclaringFile();
    }

    public IJavelinFile getDiskFile()
    {
        return getTypeDeclaration().getDiskFile();
    }

    public ICPL getCPL()
    {
        return getTypeDeclaration().getCPL();
    }


    public int getResolutionState()
    {
        return getTypeDeclaration().getResolutionState();
    }

    public boolean isParameterizedClass()
    {
        return true;
    }

    public boolean isWildcardType()
    {
        return false;
    }

    public boolean isRawType()
    {
        return false;
    }

    @Override
    public boolean isType()
    {
        return true;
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

    public boolean isSource()
    {
        return getTypeDeclaration().isSource();
    }

    public boolean isReferenceType()
    {
        return true;
    }

    public boolean isNested()
    {
        return getTypeDeclaration().isNested();
    }

    public boolean isAnonymous()
    {
        return false;
    }

    public boolean isLocal()
    {
        return getTypeDeclaration().isLocal();
    }

    /**
     * An explicit parameterized outer type wins over the declaration's, so Outer<String>.Inner
     * reports Outer<String> rather than the bare Outer declaration.
     */
    public IClass getOuterClass()
    {
    	if(_outerType != null)
    		return _outerType;

    	return getTypeDeclaration().getOuterClass();
    }

    public ITypeInfo getOuterType()
    {
        return getOuterClass();
    }

    public ITypeInfo getTopType()
    {
        // Follows the outer chain to its root and asks the declaration only at the outermost
        // instance.
        if (_outerType != null)
            return _outerType.getTopType();

        return getTypeDeclaration().getTopType();
    }

    public void setAnnotations(IAnnotation[] annotations)
    {
    	/* ParamType takes its annotations from the Declaration. */
    }

    public List<? extends IAnnotation> getAnnotations()
    {
        return getTypeDeclaration().getAnnotations();
    }

    public List<? extends IClass> getTypes()
    {
        // Returns a fresh list; each member type goes through wrapInnerClass, so non-static ones
        // see this instance as their outer type.
        List<? extends IClass> l = getTypeDeclaration().getTypes();
        List<IClass> ret = new ArrayList<IClass>(l.size());

        for(IClass c : l)
            ret.add(wrapInnerClass(c));

        return ret;
    }

    public IClass getType(String name)
    {
    	IClass c = getTypeDeclaration().getType(name);
        return wrapInnerClass(c);
    }
  
    private IClass wrapInnerClass(IClass c)
    {
        // Static nested types cannot use the outer type arguments, so they come back unwrapped;
        // null passes through when getType finds nothing.
        if(c == null || c.isStatic())
            return c;

        //Disolve param out of param for Inner classes.
        if(c.isParameterizedClass())
            c = ((IParamType)c).getTypeDeclaration();
        // The wrapper takes this instance's rawness, so a raw outer yields a RawType inner; it has
        // no arguments of its own and reaches the outer ones through _outerType.
        if(isRawType())
            return new RawType(c, this, 0, new ITypeInfo[0]);
        else
            return new ParamType(c, this, 0, new ITypeInfo[0]);
    }

    @Override
    public void setReadOnly()
    {
    	/* We are always read only */
    }

    /**
     * Shared by the inherited mutators below, each of which throws through it.
     */
    protected void mutate()
    {
        throw new IllegalStateException("parameterized classes are immutable.");
    }

    @Override
    protected void setModifiers(int flags)
    {
        mutate();
    }

    public int getModifiers()
    {
        return getTypeDeclaration().getModifiers();
    }

    public String getID()
    {
        return getTypeDeclaration().getID();
    }

    @Override
    public boolean isResolvedAnnotations() { mutate(); return false; }
    @Override
    public void setResolvedAnnotations() { mutate(); }
    @Override
    public DeclaredEntity copy() { mutate(); return null; }

    public ITypeInfo reset()
    {
        return this;
    }

    public boolean hasCanonicalName()
    {
        return false;
    }

    public int getTypeNameIndex()
    {
        return getTypeDeclaration().getTypeNameIndex();
    }

    public boolean isNullType()
    { return false; }
    public boolean isVoidType()
    { return false; }
    public boolean isErrorType()
    { return false; }
    public boolean isNoType()
    { return false; }

    public int getTypeCode()
    { return -1; }

    public boolean isClass()
    {
        return getTypeDeclaration().isClass();
    }

    public boolean isInterface()
    {
        return getTypeDeclaration().isInterface();
    }

    /**
     * Enum and annotation checks answer false without asking the declaration, unlike isClass and
     * isInterface.
     */
    public boolean isEnum() { return false; }
    public boolean isAnnotation() { return false; }

    public boolean isInnerClass()
    {
        return getTypeDeclaration().isInnerClass();
    }

    public IClass getSuperclass()
    {
    	// The declared superclass passes through TypeUtils.mapType with this instance as the
    	// mapper, whose mapTypeVariable supplies the argument for each of the declaration's type
    	// variables.
    	return (IClass)mapType(getTypeDeclaration().getSuperclass());
    }

    public List<IClass> getInterfaces()
    {
    	return mapTypes(getTypeDeclaration().getInterfaces());
    }

    public boolean isSubclassOf(Name type)
    {
        return getTypeDeclaration().isSubclassOf(type);
    }

    public boolean isSubclassOf(IClass type)
    {
        // Checks run in order: equality; a raw target of the same declaration; a type variable
        // target through its lower bound; a target of the same declaration with wildcard
        // arguments, through containment; the nested case below; and last the mapped superclass. A
        // type variable with no lower bound falls through to the superclass walk.
        if(this.equals(type))
            return true;

        if(type.isRawType())
        {
            IParamType pt = (IParamType)type;
            if(pt.getTypeDeclaration().equals(getTypeDeclaration()))
                return true;
        }
        else if(type.isTypeVariable())
        {
        	ITypeVariable tv = (ITypeVariable)type;
            if(tv.hasLowerBound())
                return isSubclassOf(tv.getLowerBound());
        }
        else if(hasWildcards(type))
        {
            IParamType pt = (IParamType)type;
            ITypeInfo declaredType = pt.getTypeDeclaration();
            if(declaredType.equals(getTypeDeclaration()))
            {
                if(isRawType())
                    return true;

                // Example: List<String> against List<? extends Object> holds since String is a
                // subtype of Object, while against List<? super Integer> it fails since Integer is
                // not a subtype of String.
                return contains(getTypeArguments(), pt.getTypeArguments());
            }
        }

        // Outer<String>.Inner lies within Outer<?>.Inner when the outer types do.
        if(_outerType != null && !hasTypeArguments() && type.isParameterizedClass() && !type.isRawType()
           && ((IParamType)type).getTypeDeclaration().equals(getTypeDeclaration()) && _outerType.isSubclassOf(type.getOuterClass()))
            return true;

        // And loop for the super :
        IClass sup = getSuperclass();
        // The superclass is already mapped, so the walk carries substituted arguments upward and
        // stops at a null superclass.
        return ( sup != null && sup.isSubclassOf(type) );
    }

    public boolean isImplementorOf(Name intf)
    {
        return getTypeDeclaration().isImplementorOf(intf);
    }

    public boolean isImplementorOf(IClass intf)
    {
        // Same target cases as isSubclassOf, then each mapped interface is tried in order before
        // the mapped superclass; the nested-outer case is not checked here.
        if(this.equals(intf))
            return true;

        if(intf.isRawType())
        {
            IParamType pt = (IParamType)intf;
            if(pt.getTypeDeclaration().equals(getTypeDeclaration()))
                return true;
        }
        else if(intf.isTypeVariable())
        {
        	ITypeVariable tv = (ITypeVariable)intf;
            if(tv.hasLowerBound())
                return isImplementorOf(tv.getLowerBound());
        }
        else if(hasWildcards(intf))
        {
            IParamType pt = (IParamType)intf;
            ITypeInfo declaredType = pt.getTypeDeclaration();
            if(declaredType.equals(getTypeDeclaration()))
            {
                if(isRawType())
                    return true;

                return contains(getTypeArguments(), pt.getTypeArguments());
            }
        }

        final List<IClass> interfaces = getInterfaces();
        for(int i=0;i<interfaces.size();i++)
        {
        	final IClass inf = interfaces.get(i);
        	if(inf.isImplementorOf(intf))
                return true;
        }

        IClass sup = getSuperclass();
        return ( sup != null && sup.isImplementorOf(intf) );
    }

    private static boolean hasWildcards(IClass g)
    {
    	// Non-parameterized targets never have wildcard arguments.
    	if(!g.isParameterizedClass())
    		return false;

    	IParamType pt = (IParamType)g;
        List<ITypeInfo> targs = pt.getTypeArguments();
        for(int i = 0; i < targs.size(); i++)
        {
            if(targs.get(i).isWildcardType())
                return true;
        }
        return false;
    }

    private boolean contains(List<ITypeInfo> s, List<ITypeInfo> t)
    {
        // Both lists must be the same length. The inner call takes the target's argument first, so
        // the wildcard side is t while s holds this type's arguments.
        assert s.size() == t.size() : "s : " + s + " t : " + t;

        for(int i = 0; i < s.size(); i++)
        {
            if(!contains(t.get(i), s.get(i)))
                return false;
        }
        return true;
    }

    private boolean contains(ITypeInfo s, ITypeInfo tt)
    {
        // The candidate argument is resolved to phase 2 before any bound is compared.
        IClass t = JavaScope.resolveToPhase(tt, 2);

        if(s.isWildcardType())
        {
        	IWildcardType sw = (IWildcardType)s;
            if(sw.hasBound())
            {
            	IClass sbound = sw.getBound();
                if(t.isWildcardType())
                {
                	IWildcardType tw = (IWildcardType)t;
                     if(!tw.hasBound())
                        return false;

                    // One wildcard fits inside another only with the same bound direction: ?
                    // extends X never fits ? super Y, and an unbounded candidate never fits a
                    // bounded target.
                    if(tw.hasLowerBound() != sw.hasLowerBound())
                        return false;

                     IClass tbound = tw.getBound();

                    // For upper bounds the candidate bound must be a subtype of the target bound
                    // (? extends Integer inside ? extends Number); for lower bounds the relation
                    // flips (? super Number inside ? super Integer).
                    if(tw.hasUpperBound())
                    	return TypeUtils.isSubtypeOf(tbound, sbound);
                    else
                    	return TypeUtils.isSubtypeOf(sbound, tbound);
                }
                // A plain argument fits ? extends B when it is a subtype of B, and ? super B when
                // B is a subtype of it.
                if(sw.hasUpperBound())
                    return TypeUtils.isSubtypeOf(t, sbound);
                else
                	return TypeUtils.isSubtypeOf(sbound, t);
            }
            //sw has no bounds.  All types are contained in this wildcard.
            return true;
        }

        // Without a wildcard the arguments must be equal, so String does not fit an Object
        // argument.
        return t.equals(s);
    }

    public List<IField> getFields()
    {
        return wrapFields(getTypeDeclaration().getFields());
    }

    public IField getField(String name)
    {
        return wrapField(getTypeDeclaration().getField(name));
    }

    public List<IMethod> getMethods()
    {
        return wrapMethods(getTypeDeclaration().getMethods());
    }

    public List<IMethod> getDeclaredMethods()
    {
        return wrapMethods(getTypeDeclaration().getDeclaredMethods());
    }

    public List<IMethod> getMethods(String name)
    {
        return wrapMethods(getTypeDeclaration().getMethods(name));
    }

    public List<IMethod> getMethods(String name, int parameterCount, boolean exactCount)
    {
        return wrapMethods(getTypeDeclaration().getMethods(name, parameterCount, exactCount));
    }

    public IMethod getMethod(String name, List<ITypeInfo> paramTypes)
    {
    	// Candidates are fetched by name and count with exactCount false, then matched after
    	// wrapping, so parameter types compare in substituted form; the first match wins and null
    	// means none matched.
    	List<IMethod> methods = wrapMethods(getTypeDeclaration().getMethods(name, paramTypes.size(), false));
        for(IMethod m : methods)
        {
            if(m.hasParamTypes(paramTypes))
                return m;
        }
        return null;
    }

    public List<IMethod> getMethods(String name, List<ITypeInfo> paramTypes)
    {
    	List<IMethod> methods = wrapMethods(getTypeDeclaration().getMethods(name, paramTypes.size(), false));
    	// Removing in place works because wrapMethods always returns a fresh ArrayList.
    	Iterator<IMethod> it = methods.iterator();
        while(it.hasNext())
        {
        	if(!it.next().hasParamTypes(paramTypes))
        		it.remove();
        }
        return methods;
    }

    public IMethod getMethod(String name)
    {
        return wrapMethod(getTypeDeclaration().getMethod(name));
    }

    public boolean hasMethod(IMethod m)
    {
        return getTypeDeclaration().hasMethod(m);
    }

    public List<IMethod> getConstructors()
    {
        return wrapMethods(getTypeDeclaration().getConstructors());
    }

    public List<IMethod> getConstructors(int paramCount)
    {
        return wrapMethods(getTypeDeclaration().getConstructors(paramCount));
    }

    public IMethod getConstructor(List<? extends ITypeInfo> paramTypes)
    {
        List methods = wrapMethods(getTypeDeclaration().getConstructors(paramTypes.size()));
        for(int i = 0; i < methods.size(); i++)
        {
            IMethod m = (IMethod)methods.get(i);
            if(m.hasParamTypes(paramTypes))
                return m;
        }
        return null;
    }

    public ITypeInfo getElementType()
    {
        return null;
    }

    public List<ITypeVariable> getTypeParameters()
    {
        return getTypeDeclaration().getTypeParameters();
    }

    public boolean hasTypeParameters()
    {
        return getTypeDeclaration().hasTypeParameters();
    }

    public ITypeVariable getTypeParameter(String id)
    {
        return getTypeDeclaration().getTypeParameter(id);
    }

    /**
     * Builds a sibling with the same declaration and outer type but new arguments; raw selects
     * RawType.
     */
    public IParamType reify(boolean raw, ITypeInfo ... arguments)
    {
    	if(raw)
    		return new RawType(_decl, _outerType, 0, arguments);
    	else
    		return new ParamType(_decl, _outerType, 0, arguments);
    }
    
    private List<IMethod> wrapMethods(List<IMethod> rawMethods)
    {
        // Always a new ArrayList, even when nothing needs wrapping, so callers may change it.
        List<IMethod> result = new ArrayList<IMethod>(rawMethods.size());

        for(int i = 0; i < rawMethods.size(); i++)
        {
            IMethod method = rawMethods.get(i);
            result.add(wrapMethod(method));
        }

        return result;
    }

    private IMethod wrapMethod(IMethod rawMethod)
    {
        if(rawMethod == null)
            return null;

        // Static methods cannot use class type variables, so they stay unwrapped; others are
        // wrapped only when requiresWrap finds something to substitute.
        if(!rawMethod.isStatic() && requiresWrap(rawMethod))
           return new ParamMethod(this, rawMethod, false);

        return rawMethod;
    }

    private boolean requiresWrap(IMethod m)
    {
    	final List<ITypeVariable> tps = getTypeDeclaration().getTypeParameters();

        // A method is wrapped when it declares its own type parameters, or when its return type
        // (skipped for constructors), any parameter type or any thrown type needs mapping; failing
        // all that, the outer chain decides, so inner methods using an outer variable still wrap.
        if(m.hasTypeParameters())
            return true;

        if(!m.isConstructor() && requiresWrap(m.getReturnType(), tps))
            return true;

    	for(ITypeInfo paramType : m.getParameterTypes())
    		if(requiresWrap(paramType, tps))
    			return true;

        for(ITypeInfo exType : m.getExceptionTypes())
            if(requiresWrap(exType, tps))
                return true;

        if(_outerType != null)
            return _outerType.requiresWrap(m);

        return false;
    }

    private boolean requiresWrap(ITypeInfo t, final List<ITypeVariable> tps)
    {
    	if(TypeUtils.hasTypeVariable(t, tps))
    		return true;
    	
        // A raw instance also wraps members whose types use any generic type, not only its own
        // type variables.
        if(isRawType() && TypeUtils.usesGenericType(t))
            return true;

        return false;
    }

    private List<IField> wrapFields(List<IField> rawFields)
    {
        List<IField> result = new ArrayList<IField>(rawFields.size());

        for(int i = 0; i < rawFields.size(); i++)
        {
            IField field = rawFields.get(i);
            result.add(wrapField(field));
        }

        return result;
    }

    private IField wrapField(IField f)
    {
        if(f == null)
            return null;

        // Static fields stay unwrapped, as static methods do.
        if(!f.isStatic() && requiresWrap(f))
            return new ParamField(f);

        return f;
    }

    private boolean requiresWrap(IField f)
    {
    	// Needs wrapping when the field type mentions one of the declaration's type variables, or,
    	// failing that, when an outer type in the chain needs it.
    	if(requiresWrap(f.getType(), getTypeDeclaration().getTypeParameters()))
              return true;

        if(_outerType != null)
            return _outerType.requiresWrap(f);

        return false;
    }

    @Override
    public int hashCode()
    {
        // Folds the declaration hash with each argument hash by a five-bit shift and xor: hash 1
        // with one argument hashing to 3 gives (1<<5)^3 = 35. The outer type is left out, which
        // still keeps equal instances on equal hashes.
        int h = getTypeDeclaration().hashCode();
        for(int i = 0; i < _arguments.length; i++) {
            h = (h << 5) ^ _arguments[i].hashCode();
        }
        return h;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Requires a non-raw ParamType with the same declaration, pairwise equal arguments and an
        // equal outer type, so Outer<String>.Inner and Outer<Integer>.Inner differ. RawType
        // overrides this, so a raw receiver never runs it.
        if(!(obj instanceof ParamType)) return false;
        ParamType other = (ParamType)obj;

        if(other.isRawType())
            return false;

        if(!getTypeDeclaration().equals(other.getTypeDeclaration()))
            return false;

        if(_arguments.length != other._arguments.length)
            return false;

        for(int i = 0; i < _arguments.length; i++)
        {
            if(!_arguments[i].equals(other._arguments[i]))
                return false;
        }

        if(!eq(_outerType, other._outerType, true))
        	return false;

        return true;
    }
    
    /**
     * Two nulls are equal and one null is not; recurse picks equals over equalsNonRecursive.
     */
    private static boolean eq(ITypeInfo a, ITypeInfo b, boolean recurse)
    {
    	if(a == b)
    		return true;

    	if(a == null || b == null)
    		return false;

    	if(recurse)
    		return a.equals(b);

    	return a.equalsNonRecursive(b);
    }
    
    public int getNonRecursiveHashCode()
    {
        // Same fold as hashCode, but with each argument's non-recursive hash.
        int h = getTypeDeclaration().hashCode();
        for(int i = 0; i < _arguments.length; i++) {
            h = (h << 5) ^ _arguments[i].getNonRecursiveHashCode();
        }
        return h;
    }
    
    public boolean equalsNonRecursive(Object obj)
    {
        // Mirrors equals, but compares arguments and the outer type with equalsNonRecursive.
        if(!(obj instanceof ParamType)) return false;
        ParamType other = (ParamType)obj;

        // As in equals, a ParamType never equals a raw type.
        if(other.isRawType())
            return false;

        if(!getTypeDeclaration().equals(other.getTypeDeclaration()))
            return false;

        if(_arguments.length != other._arguments.length)
            return false;

        for(int i = 0; i < _arguments.length; i++)
        {
            if(!_arguments[i].equalsNonRecursive(other._arguments[i]))
                return false;
        }

        if(!eq(_outerType, other._outerType, false))
        	return false;

        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Prints the declaration, then comma-separated arguments in angle brackets, as Map<String,
        // Integer>; with no arguments the brackets are left out.
        sb.append(getTypeDeclaration().toString());
        if(_arguments.length > 0)
        {
            sb.append('<');
            for(int i = 0; i < _arguments.length; i++)
            {
                if(i != 0)
                    sb.append(", ");
                sb.append(_arguments[i].toString());
            }
            sb.append('>');
        }
        return sb.toString();
    }

	/**
	 * Swaps the declaration in place and returns this same instance, so every holder sees the new
	 * declaration; arguments and outer type stay.
	 */
	synchronized public IParamType updateDeclaration(IClass decl)
	{
		_decl = decl;
		return this;
	}

	/**
	 * Finds the variable among the declaration's type parameters and returns the argument at the
	 * same index, so for Map<String, Integer> the second parameter maps to Integer. A variable not
	 * found is passed to the outer type, and one unknown to the whole chain comes back unchanged.
	 * The declaration needs at least as many type parameters as there are arguments.
	 */
	public ITypeInfo mapTypeVariable(ITypeVariable in)
	{
		final IClass decl = getTypeDeclaration();
		final List<ITypeVariable> typeParameters = decl.getTypeParameters();
		
        for(int i = 0; i < _arguments.length; i++)
        {
        	final ITypeVariable v = typeParameters.get(i); 
        	if(v.equals(in))
        		return _arguments[i];
        }
		
		if(_outerType != null)
			return _outerType.mapTypeVariable(in);
		
		return in;
	}

	/**
	 * Reports rawness to the mapper interface; true only for RawType.
	 */
	public boolean mapToRawType()
	{
        return isRawType();
	}

    private ITypeInfo mapType(ITypeInfo in)
    {
    	return TypeUtils.mapType(in, this);
    }
    
    private <T extends ITypeInfo> List<T> mapTypes(List<T> in)
    {
    	return TypeUtils.mapTypes(in, this);
    }

	/**
	 * Field view seen through the enclosing ParamType: getType substitutes arguments, while
	 * modifiers, name, owner and annotations come from the wrapped declaration.
	 */
	private class ParamField extends DeclaredEntity implements IField.IParamField
	{
	    ParamField(IField fieldDecl)
	    {
	    	assert(fieldDecl != null);
	    	_fieldDecl = fieldDecl;
	    }

	    @Override
	    public int getModifiers()
	    {
	        return _fieldDecl.getModifiers();
	    }

	    public String getID()
	    {
	        return _fieldDecl.getID();
	    }

	    public IClass getOuterClass()
	    {
	        return _fieldDecl.getOuterClass();
	    }

	    /**
	     * Annotations count as resolved, and every mutator, setAnnotations included, throws.
	     */
	    public boolean isResolvedAnnotations() { return true; }
	    protected void setModifiers(int flags) { mutate(); }
	    public void setResolvedAnnotations() { mutate(); }
	    public DeclaredEntity copy() { mutate(); return null; }
	    public void setAnnotations(IAnnotation[] annotations) { mutate(); }

	    protected void mutate()
	    {
	        throw new IllegalStateException("Wrapped methods are immutable.");
	    }

	    public List<? extends IAnnotation> getAnnotations()
	    {
	        return _fieldDecl.getAnnotations();
	    }

	    public IField getDeclaredField()
	    {
	        return _fieldDecl;
	    }

	    public ITypeInfo getType()
	    {
	        // Maps through the enclosing instance, so a field declared as T in Box<T> reads as
	        // String in Box<String>.
	        return ParamType.this.mapType(_fieldDecl.getType());
	    }

	    /**
	     * Constant status is reported as absent whatever the declared field holds.
	     */
	    public boolean isConstant()
		{ return false; }
		public boolean isEnumConstant()
		{ return false; }
		public IConstant getConstant()
		{ return null; }
		public boolean isResolvedConstants()
		{ return true; }

	    public boolean isParameterizedField()
	    {
	        return true;
	    }

		/**
		 * Hashing and equality delegate to the wrapped declaration, so the wrapper hashes like it
		 * and compares by handing the other object to its equals.
		 */
		@Override
		public int hashCode()
		{ return _fieldDecl.hashCode(); }

		@Override
		public boolean equals(Object obj)
		{ return _fieldDecl.equals(obj); }

	    /**
	     * Declaration being viewed; non-null, checked by assertion in the constructor.
	     */
	    private final IField _fieldDecl;
	}

    /**
     * Raw use of a generic declaration; equality, hashing, toString and getSignature look only at
     * the declaration, so any arguments it carries are ignored there.
     */
    public static class RawType extends ParamType
    {
        RawType(IClass decl, ITypeInfo[] arguments)
        { super(decl, arguments); }

        private RawType(IClass decl, ParamType outer, int dummy, ITypeInfo ... arguments)
        { super(decl, outer, dummy, arguments); }

        public boolean isRawType()
        {           return true;
        }

        @Override
        synchronized public IParamType updateDeclaration(IClass decl)
    	{
        	// Only an instance with no arguments whose new declaration has resolution state 4 or
        	// higher takes this path, returning decl.reify(true, ...) with each type parameter's
        	// first bound as argument; this instance keeps its old declaration. Otherwise the
        	// declaration is swapped in place.
        	if(_arguments == null && decl.getResolutionState() >= 4)
        	{
        		// No arguments yet: reify with the first bound of each type parameter.
        		final List<ITypeVariable> tps = decl.getTypeParameters();
        		ITypeInfo[] targs = new ITypeInfo[tps.size()];
        		for(int j = 0; j < targs.length; j++)
        		{
        			final ITypeVariable tv = tps.get(j);
        			targs[j] = tv.getFirstBound();
        		}
        		return decl.reify(true, targs);
        	}
    		return super.updateDeclaration(decl);
    	}

        @Override
        public boolean equals(Object obj)
        {
            // Two RawTypes of the same declaration are equal whatever their arguments or outer
            // type, and a non-raw ParamType never equals one.
            if(!(obj instanceof RawType)) return false;
            RawType other = (RawType)obj;

            return getTypeDeclaration().equals(other.getTypeDeclaration());
        }

        @Override
        public boolean equalsNonRecursive(Object obj) { return equals(obj); }
        
        @Override
        public int hashCode()
        {
        	// Adds 31 to the declaration hash, so it differs from a zero-argument ParamType of the
        	// same declaration, whose hash is the declaration hash itself.
        	return getTypeDeclaration().hashCode() + 31;
        }
        
        @Override
        public int getNonRecursiveHashCode() { return hashCode(); }

        @Override
        public String toString()
        {
            return getTypeDeclaration().getDisplayName();
        }

        @Override
        public String getSignature()
        {
            // Returns the declaration's signature unchanged, with no angle-bracket section.
            return getTypeDeclaration().getSignature();
        }
    }
}
