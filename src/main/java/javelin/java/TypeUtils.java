/*
 * Answers type-system questions over IClass and ITypeInfo values: primitive and wrapper
 * classification, subtype tests, common supertypes, reifiability, erasure, erased signatures,
 * substitution of type variables, and checking type arguments against parameter bounds.
 * Substitution runs through mapType, which walks arrays, wildcard bounds, type arguments and
 * enclosing types, and hands each type variable to an ITypeMapper. Many helpers bring a type to
 * resolution phase 2 through JavaScope before reading its superclass, interfaces, bounds or
 * element type, and member lookup needs phase 3. mapType, mapTypes and erasure return their input
 * object when nothing changes, so callers can detect change by identity.
 */
package javelin.java;

import com.bea.compiler.IApplication;
import com.bea.compiler.ICPL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.Application;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.IWildcardType;
import javelin.java.typesystem.Name;
import javelin.java.typesystem.WildcardType;

public class TypeUtils
{
    /**
     * Primitive types are tested by type code and reference types by name against the five wrapper
     * Name constants, so boolean, float and double and their wrappers fail.
     */
    public static boolean isConvertibleToIntegralType(IClass type)
    {
        if (type.isPrimitive())
        {
            // byte, short, char, int, long
            int typeCode = type.getTypeCode();
            return typeCode == 1 ||
                typeCode == 3 ||
                typeCode == 2 ||
                typeCode == 4 ||
                typeCode == 5;
        }
        else
        {
            Name n = type.getName();
            return n.equals(Name.BYTE) ||
                n.equals(Name.SHORT) ||
                n.equals(Name.CHARACTER) ||
                n.equals(Name.INTEGER) ||
                n.equals(Name.LONG);
        }
    }
    
    /**
     * Extends the integral test with codes 6 and 7 and with Name.FLOAT and Name.DOUBLE, so the
     * primitive boolean, code 0, is still rejected.
     */
    public static boolean isConvertibleToNumericType(IClass type)
    {
        if (type.isPrimitive())
        {
            // byte, short, char, int, long, float, double
            int typeCode = type.getTypeCode();
            return typeCode == 1 ||
                typeCode == 3 ||
                typeCode == 2 ||
                typeCode == 4 ||
                typeCode == 5 ||
                typeCode == 6 ||
                typeCode == 7;
        }
        else
        {
            Name n = type.getName();
            return n.equals(Name.BYTE) ||
                n.equals(Name.SHORT) ||
                n.equals(Name.CHARACTER) ||
                n.equals(Name.INTEGER) ||
                n.equals(Name.LONG) ||
                n.equals(Name.FLOAT) ||
                n.equals(Name.DOUBLE);
        }
    }
    
    /**
     * Unlike isConvertibleToNumericType, every reference type gives false, wrapper classes
     * included; only the seven numeric primitive codes pass.
     */
    public static boolean isNumericType(ITypeInfo type)
    {
        if (type.isPrimitive())
        {
            // byte, short, char, int, long, float, double
            int typeCode = type.getTypeCode();
            return typeCode == 1 ||
                typeCode == 3 ||
                typeCode == 2 ||
                typeCode == 4 ||
                typeCode == 5 ||
                typeCode == 6 ||
                typeCode == 7;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Code 0 is the primitive boolean; a reference type passes when its name equals Name.BOOLEAN,
     * so the wrapper counts as boolean here while isNumericType rejects wrappers.
     */
    public static boolean isBooleanType(ITypeInfo type)
    {
        if (type.isPrimitive())
            return type.getTypeCode() == 0;
        else
            return type.getName().equals(Name.BOOLEAN);
    }
    
    /**
     * Adds type to result, after turning a parameterized class into its raw declaration and
     * resolving it to phase 2, and then recursively adds its superclass and each interface. There
     * is no visited check, so an interface reachable by two paths is walked twice but stored once
     * by the set; a null superclass ends a branch.
     */
    private static void collectSuperTypes(IClass type, Set<IClass> result, Application app)
    {
        if (type == null)
            return;
        
        // For an array such as String[], the element's proper supertypes (its superclass and
        // interfaces, transitively, but not the element itself) are added as arrays, e.g.
        // Object[]; the array type itself then goes through the general path below. Primitive or
        // Object elements add nothing here.
        if (type.isArray())
        {
            // Add array versions of all non-Object element type
            // super types (and all of their super types)
            IClass elementType = resolveSuperTypes(type.getElementType());
            if (elementType.isReferenceType() && !elementType.getName().equals(Name.OBJECT))
            {
                HashSet<IClass> eltSuperTypes = new HashSet<IClass>();
                collectSuperTypes(elementType.getSuperclass(), eltSuperTypes, app);
                List<IClass> intfs = elementType.getInterfaces();
                for (IClass intf : intfs)
                    collectSuperTypes(intf, eltSuperTypes, app);
                for (IClass t : eltSuperTypes)
                    result.add(JavaScope.constructArrayType(t, app));
            }
        }
        // Parameterized supertypes are stored raw, so type arguments play no part in the sets that
        // computeEC intersects.
        if (type.isParameterizedClass())
            type = JavaScope.createRawType(((IParamType)type).getTypeDeclaration());
        type = resolveSuperTypes(type);
        
        result.add(type);
        // See if there are any more super types
        // that we need to check
        collectSuperTypes(type.getSuperclass(), result, app);
        List intfs = type.getInterfaces();
        for (int i = 0; i < intfs.size(); i++)
        {
            IClass intf = (IClass)intfs.get(i);
            collectSuperTypes(intf, result, app);
        }
    }
    
    /**
     * Intersects the supertype sets of all given types, each type counting in its own set. The
     * first type's LinkedHashSet becomes the result, so the survivors keep that type's collection
     * order; for Integer and Long, shared entries such as Number and Object remain. An empty list
     * returns null rather than an empty set.
     */
    public static Set<IClass> computeEC(List<IClass> types, IApplication app)
    {
        Set<IClass> commonSuperTypes = null;
        for (int i = 0; i < types.size(); i++)
        {
            IClass c = types.get(i);
            Set<IClass> superTypes = new LinkedHashSet<IClass>();
            collectSuperTypes(c, superTypes, (Application)app);
            if (commonSuperTypes == null)
            {
                commonSuperTypes = superTypes;
            }
            else
            {
                // keep only the super types shared with this type
                commonSuperTypes.retainAll(superTypes);
            }
        }
        return commonSuperTypes;
    }
    
    /**
     * Follows the reifiable-type rules of the Java language: primitives, non-generic and raw
     * classes, arrays of reifiable elements, and parameterized types whose arguments are all
     * unbounded wildcards. For example List<?> gives true, while List<String>, List<? extends
     * Number> and any type variable give false.
     */
    public static boolean isReifiable(ITypeInfo type)
    {
        if (type.isPrimitive())
            return true;
        if (type.isArray())
            return isReifiable(((IClass)type).getElementType());
        if (type.isTypeVariable())
            return false;
        if (!type.isParameterizedClass())
            return true;
        if (type.isRawType())
            return true;
        
        // It is a parameterized type, what are the type arguments?
        List<ITypeInfo> args = ((IParamType)type).getTypeArguments();
        for (ITypeInfo arg : args)
        {
            if (!arg.isWildcardType())
                return false;
            IWildcardType w = (IWildcardType)arg;
            if (w.hasBound())
                return false;
        }
        return true;
    }
    
    /**
     * Reports whether t mentions any of tvs, found by contains on the collection. Arrays are
     * checked through their element type, wildcard arguments through their bound, and a
     * parameterized inner class also through its outer type. A plain member class counts as its
     * outer class applied to that class's own type parameters, so Inner inside Outer<T> mentions
     * T; raw types and other classes give false.
     */
    public static boolean hasTypeVariable(ITypeInfo t, Collection<ITypeVariable> tvs)
    {
        if (t.isTypeVariable())
            return tvs.contains(t);
        else if (t.isArray())
            return hasTypeVariable(((IClass)t).getElementType(), tvs);
        else if (t.isParameterizedClass() && !t.isRawType())
        {
            IParamType pt = (IParamType)t;
            List targs = pt.getTypeArguments();
            for (int i = 0; i < targs.size(); i++)
            {
                ITypeInfo arg = (ITypeInfo)targs.get(i);
                if (arg.isWildcardType())
                {
                    IWildcardType w = (IWildcardType)arg;
                    if (w.hasBound() && hasTypeVariable(w.getBound(), tvs))
                        return true;
                }
                else if (hasTypeVariable(arg, tvs))
                {
                    return true;
                }
            }
            // Reached only when no argument mentions a variable; the enclosing type's arguments,
            // as in Outer<T>.Inner<String>, can still do so.
            return pt.isInnerClass() && hasTypeVariable(pt.getOuterType(), tvs);
        }
        else if (isMemberClass(t))
        {
            return hasTypeVariable(getOwnOuterType((IClass)t), tvs);
        }
        else
        {
            return false;
        }
    }
    
    /**
     * True for a non-parameterized inner class that is neither local nor anonymous;
     * hasTypeVariable and mapType look through such a class to its outer type via getOwnOuterType.
     */
    private static boolean isMemberClass(ITypeInfo t)
    {
        return t instanceof IClass && ((IClass)t).isInnerClass() && !t.isParameterizedClass() && !t.isLocal() && !t.isAnonymous();
    }
    
    /**
     * Inside a generic class a member class Inner stands for Outer<T>.Inner: this is its outer
     * class applied to its own type parameters.
     */
    private static ITypeInfo getOwnOuterType(IClass inner)
    {
        IClass outer = inner.getOuterClass();
        return outer.hasTypeParameters() ? outer.reify(false, outer.getTypeParameters().toArray(new ITypeInfo[0])) : outer;
    }
    
    /**
     * Coarser than hasTypeVariable: any type variable counts, as does any type for which
     * isParameterizedClass holds, with no isRawType test. Arrays are judged by their element type,
     * and a member class of a generic class is not looked through.
     */
    public static boolean usesGenericType(ITypeInfo t)
    {
        if (t.isTypeVariable() || t.isParameterizedClass())
            return true;
        if (t.isArray())
            return usesGenericType(((IClass)t).getElementType());
        return false;
    }
    
    /**
     * Maps each element with mapType and returns the input list itself when every result is the
     * same object as its input, so a caller can test result == in to learn whether anything was
     * substituted. The unchecked cast to T requires the mapper to keep each element within T.
     */
    public static <T extends ITypeInfo> List<T> mapTypes(List<T> in, ITypeMapper mapper)
    {
        boolean change = false;
        List<T> result = new ArrayList<T>(in.size());
        for (int i = 0; i < in.size(); i++)
        {
            T oldType = in.get(i);
            T newType = (T)mapType(in.get(i), mapper);
            result.add(newType);
            change = change || newType != oldType;
        }
        if (change)
        {
            return result;
        }
        else
        {
            return in;
        }
    }
    
    /**
     * A variable absent from m maps to itself, and raw mapping is never requested, so
     * parameterized types keep their arguments. With m = {T → String}, List<T> becomes
     * List<String> and Map<T, U> becomes Map<String, U>.
     */
    public static ITypeInfo mapType(ITypeInfo in, final Map<ITypeVariable, ? extends ITypeInfo> m)
    {
        return mapType(in, new ITypeMapper()
        {
            public ITypeInfo mapTypeVariable(ITypeVariable in)
            {
                ITypeInfo t = m.get(in);
                return t == null ? in : t;
            }
            public boolean mapToRawType()
            {
                return false;
            }
            
        });
    }
    
    
    /**
     * Rebuilds only the parts that change, deciding by identity comparison on each piece. A mapper
     * that returns the same object for an unchanged variable therefore keeps the result shared
     * with the input.
     */
    public static ITypeInfo mapType(ITypeInfo in, ITypeMapper mapper)
    {
        if (in == null)
            return null;
        
        if (in.isPrimitive() ||
            in.isErrorType() ||
            in.isVoidType())
            return in;
        
        if (in.isArray())
        {
            IClass arrayType = (IClass)in;
            // For example, T[] under {T → String} maps the element to String and builds String[],
            // while List<String>[] keeps its element and is returned as is.
            ITypeInfo elementType = mapType(arrayType.getElementType(), mapper);
            if (elementType == arrayType.getElementType())
            {
                return in;
            }
            else
            {
                // The new array is built in the application that owns the new element type; a
                // primitive array (T[] with T := int[]) has no CPL, so the mapped array's is used.
                ICPL cpl = elementType.getCPL() != null ? elementType.getCPL() : arrayType.getCPL();
                return JavaScope.constructArrayType(elementType, (Application)cpl.getApplication());
            }
        }
        else if (in.isTypeVariable())
        {
            // In raw mode a type variable becomes its erasure instead of going to the mapper, e.g.
            // T extends Comparable<T> becomes raw Comparable.
            if (!mapper.mapToRawType())
            {
                return mapper.mapTypeVariable((ITypeVariable)in);
            }
            else
            {
                // return the erased type of T as the raw type
                return erasure((IClass)in);
            }
        }
        else if (in.isParameterizedClass() && !in.isRawType())
        {
            boolean change = false;
            IParamType pt = (IParamType)in;
            if (!mapper.mapToRawType())
            {
                List oldargs = pt.getTypeArguments();
                ITypeInfo[] newargs = new ITypeInfo[oldargs.size()];
                for (int i = 0; i < newargs.length; i++)
                {
                    ITypeInfo oldarg = (ITypeInfo)oldargs.get(i);
                    if (oldarg.isWildcardType())
                    {
                        IWildcardType w = (IWildcardType)oldarg;
                        if (w.hasBound())
                        {
                            // A bounded wildcard such as ? extends T is rebuilt with the mapped
                            // bound, brought to phase 2, and the same bound kind. Unbounded
                            // wildcards and unchanged bounds keep the original argument object.
                            ITypeInfo newBound = mapType(w.getBound(), mapper);
                            if (newBound != w.getBound())
                                newargs[i] = new WildcardType(w.getBoundKind(), resolveSuperTypes(newBound));
                            else
                                newargs[i] = oldarg;
                        }
                        else
                        {
                            newargs[i] = oldarg;
                        }
                    }
                    else
                    {
                        newargs[i] = mapType(oldarg, mapper);
                    }
                    change = change || newargs[i] != oldarg;
                }
                // The outer type of Outer<T>.Inner<U> is mapped too, and the member taken from it.
                IClass member = pt.isInnerClass() ? mapMemberType(pt, pt.getOuterType(), mapper) : null;
                // This is used even when no argument changed: in Outer<T>.Inner<U> with only T
                // substituted, the arguments stay the same, but the member must come from the new
                // Outer<String>, which mapMemberType supplies.
                if (member != null)
                    return member.reify(false, newargs);
                // Without a change in the enclosing type, pt is rebuilt only when some argument
                // object differs.
                if (change)
                    return pt.reify(false, newargs);
                else
                    return pt;
            }
            else
            {
                // Raw mode drops every argument, so a parameterized type maps to its raw form
                // without visiting its arguments.
                return JavaScope.createRawType(pt);
            }
        }
        else if (isMemberClass(in) && !mapper.mapToRawType())
        {
            // Outer<T>.Inner: the outer type is mapped and the member class taken from it.
            IClass member = mapMemberType(in, getOwnOuterType((IClass)in), mapper);
            return member == null ? in : member;
        }
        else
        {
            // Raw types, top-level classes, wildcards reaching here and plain member classes in
            // raw mode come back unchanged.
            return in;
        }
    }
    
    /**
     * The member class named like inner in the mapped outer type, resolved as far as inner is, or
     * null when the outer type does not change. Member types need phase 3 of the outer type.
     */
    private static IClass mapMemberType(ITypeInfo inner, ITypeInfo outer, ITypeMapper mapper)
    {
        // Equality rather than identity decides here, so an outer type that maps to an equal but
        // distinct object still counts as unchanged.
        ITypeInfo newOuter = mapType(outer, mapper);
        if (newOuter.equals(outer))
            return null;
        // The member is looked up by inner's local name. A missing member yields null, which both
        // callers treat like an unchanged outer type.
        IClass member = JavaScope.resolveToPhase(newOuter, 3).getType(inner.getLocalName());
        return member == null ? null : JavaScope.resolveToPhase(member, inner.getResolutionState());
    }
    
    /**
     * Brings t to resolution phase 2 via JavaScope and returns it as an IClass; used here before
     * reading superclasses, interfaces, bounds or element types.
     */
    private static IClass resolveSuperTypes(ITypeInfo t)
    {
        return JavaScope.resolveToPhase(t, 2);
    }
    
    /**
     * Depth-first search that checks c, then its whole superclass chain, then each interface in
     * order, and returns the first type whose name equals supername. It returns null when nothing
     * matches or c is null. Only names are compared, so type arguments on the match are not
     * checked.
     */
    public static final IClass getSuperTypeByName(IClass c, Name supername)
    {
        if (c == null)
            return null;
        if (c.getName().equals(supername))
            return c;
        
        IClass s = getSuperTypeByName(c.getSuperclass(), supername);
        if (s != null)
            return s;
        List intfs = c.getInterfaces();
        for (int i = 0; i < intfs.size(); i++)
        {
            IClass intf = (IClass)intfs.get(i);
            s = getSuperTypeByName(intf, supername);
            if (s != null)
                return s;
        }
        
        return null;
    }
    
    
    
    // t <: s
    public static final boolean isSubtypeOf(IClass t, IClass s)
    {
        // Equal types are accepted first, so two equal primitive arrays pass before the array rule
        // below would reject primitive elements.
        if (t.equals(s))
            return true;
        
        if (t.isPrimitive() && s.isPrimitive())
        {
            // type codes: 0 boolean, 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float, 7 double
            int tcode = t.getTypeCode();
            int scode = s.getTypeCode();
            // Primitive widening follows the order of the type codes: a smaller code is a subtype,
            // except that boolean relates to nothing and the pairs byte→char and char→short are
            // excluded. For example, byte(1) <: short(3) and int(4) <: float(6) hold, but short(3)
            // <: char(2) fails because 3 is not less than 2.
            if (tcode == 0 ||
                scode == 0)
                return false;
            else if (tcode == 1 &&
                scode == 2)
                return false;
            else if (tcode == 2 &&
                scode == 3)
                return false;
            return tcode < scode;
        }
        else if (t.isPrimitive() ||
            s.isPrimitive())
        {
            // A primitive against a reference type is never a subtype; boxing is not considered
            // here.
            return false;
        }
        else if (t.isNullType())
        {
            // S is always a reference type
            return true;
        }
        else if (t.isArray())
        {
            // Element types are resolved to phase 2 before comparing. Covariance applies only to
            // reference elements, so String[] <: Object[] holds but int[] <: long[] is false. An
            // array against a non-array type is decided by isSubclassOf and isImplementorOf on the
            // array type itself.
            IClass te = resolveSuperTypes(t.getElementType());
            if (s.isArray())
            {
                IClass se = resolveSuperTypes(s.getElementType());
                if (se.isReferenceType() && te.isReferenceType())
                    return isSubtypeOf(te, se);
                else
                    return false;
            }
            else
                return t.isSubclassOf(s) || t.isImplementorOf(s);
        }
        else if (s.isArray())
        {
            // t is not array
            return false;
        }
        else
        {
            // Classes and interfaces are decided by the type's own subclass and implementation
            // queries.
            return t.isSubclassOf(s) || t.isImplementorOf(s);
        }
    }
    
    /**
     * Returns c itself when it is already erased. A type variable erases to the erasure of its
     * first bound, brought to phase 2 (JLS 4.6).
     */
    public static IClass erasure(IClass c)
    {
        if (c.isParameterizedClass())
        {
            if (c.isRawType())
                return c;
            else
                return JavaScope.createRawType(c);
        }
        else if (c.isArray())
        {
            // The element is resolved and erased. An unchanged element keeps the array object;
            // otherwise a new array is built in the application that owns the element's CPL, so
            // List<String>[] becomes List[].
            IClass eltType = resolveSuperTypes(c.getElementType());
            IClass newEltType = erasure(eltType);
            if (eltType == newEltType)
                return c;
            else
                return JavaScope.constructArrayType(newEltType, (Application)eltType.getCPL().getApplication());
        }
        else if (c.isTypeVariable())
        {
            // Resolution comes before getFirstBound, and erasure is applied again to the bound, so
            // T extends U, with U extends List<String>, ends at raw List.
            c = resolveSuperTypes(c);
            c = ((ITypeVariable)c).getFirstBound();
            return erasure(resolveSuperTypes(c));
        }
        else
        {
            return c;
        }
    }
    
    /**
     * A parameterized type uses its declaration's signature, each array dimension adds '[', and a
     * type variable uses its first bound after phase-2 resolution. For T extends Number, T[] gives
     * "[" followed by Number's signature.
     */
    public static String getErasedSignature(ITypeInfo t)
    {
        if (t.isParameterizedClass() && !t.isRawType())
        {
            return getErasedSignature(((IParamType)t).getTypeDeclaration());
        }
        else if (t.isArray())
        {
            return "[" + getErasedSignature(((IClass)t).getElementType());
        }
        else if (t.isTypeVariable())
        {
            ITypeVariable tv = (ITypeVariable)t;
            tv = (ITypeVariable)JavaScope.resolveToPhase(tv, 2);
            return getErasedSignature(tv.getFirstBound());
        }
        else
        {
            return t.getSignature();
        }
    }
    
    /**
     * Builds the method name and erased parameter signatures but no return type, so methods that
     * differ only in return type yield the same string. Parameterized methods are unwrapped to
     * their declaration first, and constructors are named "<init>". For put(K, List<V>) with K
     * extends Object, the result is "put(" plus Object's signature, List's signature and ")".
     */
    public static String getErasedSignature(IMethod m)
    {
        while (m.isParameterizedMethod())
            m = ((IMethod.IParamMethod)m).getDeclaredMethod();
        
        String name = m.isConstructor() ? "<init>" : m.getID();
        StringBuilder result = new StringBuilder();
        result.append(name);
        result.append('(');
        List<ITypeInfo> paramTypes = m.getParameterTypes();
        for (int i = 0; i < paramTypes.size(); i++)
        {
            ITypeInfo t = paramTypes.get(i);
            result.append(getErasedSignature(t));
        }
        result.append(')');
        return result.toString();
    }
    
    /**
     * mapTypeVariable is consulted only while mapToRawType returns false; when it returns true,
     * type variables erase and parameterized types become raw.
     */
    public static interface ITypeMapper
    {
        public ITypeInfo mapTypeVariable(ITypeVariable tv);
        public boolean mapToRawType();
    }
    
    
    /**
     * Checks pt's arguments after capture conversion. The uncaptured arguments are passed
     * alongside so that wildcard arguments can be recognised, and variables in the bounds are
     * replaced through the declared parameters.
     */
    public static int checkAgainstBounds(List<ITypeVariable> typeParams, IParamType pt)
    {
        IParamType captured = (IParamType)ConversionUtils.capture(pt);
        return checkAgainstBounds(typeParams, captured.getTypeArguments(), pt.getTypeArguments(),
                                  null);
    }

    /**
     * Returns the index of the first argument outside its parameter's bounds, or -1 when all fit.
     * typeArgs must have at least as many entries as typeParams; args are the same arguments
     * before capture. With a mapper (a parameterized method), the bounds are mapped by it instead,
     * so variables of the owning class in a bound are replaced too: S extends T in
     * I&lt;String&gt; needs String.
     */
    public static int checkAgainstBounds(List<ITypeVariable> typeParams,
                                          List<ITypeInfo> typeArgs, List<ITypeInfo> args,
                                          ITypeMapper mapper)
    {
        // The whole substitution is built before any bound is checked, so a bound may refer to any
        // parameter in the list; in <A extends Comparable<B>, B>, A's bound is checked with B
        // already replaced.
        Map<ITypeVariable, ITypeInfo> subst = new HashMap<ITypeVariable, ITypeInfo>();
        for (int i = 0; i < typeParams.size(); i++)
            subst.put(typeParams.get(i), typeArgs.get(i));
        
        for (int i = 0; i < typeParams.size(); i++)
        {
            ITypeVariable typeParam = (ITypeVariable)resolveSuperTypes(typeParams.get(i));
            List<IClass> bounds = typeParam.getBounds();
            IClass typeArg = resolveSuperTypes(typeArgs.get(i));
            // Every bound of a parameter must hold; the first failing one returns that parameter's
            // index, and entries of typeArgs beyond typeParams are never read.
            for (IClass bound : bounds)
            {
                bound = (IClass)(mapper == null ? mapType(bound, subst) : mapType(bound, mapper));
                // As javac judges, a ? extends B argument fits when B (the erasure of its capture)
                // can be cast to the bound's erasure, so EnumSet<? extends Color> fits Enum<E>.
                boolean fits = args.get(i).isWildcardType() && ((IWildcardType)args.get(i)).hasUpperBound()
                    ? ConversionUtils.isCastingConvertible(erasure(typeArg), resolveSuperTypes(erasure(bound)),
                                                          typeArg.getCPL()).isOk()
                    : isSubtypeOf(typeArg, bound);
                if (!fits)
                {
                    return i;
                }
            }
        }
        
        return -1;
    }
}
