/*
 * Writes type names in JVM class-file forms: internal names, field descriptors, generic Signature
 * strings for classes, methods and fields, and Class.getName-style names for class literals. It
 * also decides when a generic Signature is needed at all. Every form comes from generateString,
 * which takes a package separator and two flags: one adds the 'L'…';' wrapper, and one keeps type
 * variables, arguments and wildcards instead of erasing them. Primitive and void types become
 * single descriptor letters.
 */
package javelin.java;

import java.util.List;

import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.IWildcardType;
import javelin.java.typesystem.Name;

public class Utils
{
     // return a string describing the specified class
    public static String getName(ITypeInfo clazz)
    {
        // Gives the internal form with '/' separators and '$' between nested names. Type variables
        // are replaced by their erased bound, and arrays come out in descriptor form, so String[]
        // gives "[Ljava/lang/String;".
        if (clazz.isVoidType())
            return "V";
        else if (clazz.isPrimitive())
            return makePrimitiveTypeSignature(clazz);
        
        StringBuilder buffer = new StringBuilder();
        generateString(clazz, buffer, '/', false, false);
        return buffer.toString();
    }
    
    /**
     * Gives the erased field descriptor, e.g. "Ljava/lang/String;" for String and "V" for void;
     * type variables erase to their first bound.
     */
    public static String makeSignature(ITypeInfo clazz)
    {
        if (clazz.isVoidType())
            return "V";
        else if (clazz.isPrimitive())
            return makePrimitiveTypeSignature(clazz);
        
        StringBuilder buffer = new StringBuilder();
        generateString(clazz, buffer, '/', true, false);
        return buffer.toString();
    }
    
    /**
     * Appends rather than returns, so class and method signatures can be built piece by piece in
     * one buffer.
     */
    public static void makeGenericTypeSignature(ITypeInfo type, StringBuilder buffer)
    {
        generateString(type, buffer, '/', true, true);
    }
    
    /**
     * Concatenates the formal type parameters, the superclass and each interface without
     * separators, as the class Signature grammar requires; a null superclass is left out.
     */
    public static String makeGenericClassSignature(IClass clazz)
    {
        StringBuilder buffer = new StringBuilder();
        if (clazz.hasTypeParameters())
            makeTypeParameterSignature(clazz.getTypeParameters(), buffer);
        IClass zuper = clazz.getSuperclass();
        if (zuper != null)
            makeGenericTypeSignature(zuper, buffer);
        List intfs = clazz.getInterfaces();
        for (int i = 0; i < intfs.size(); i++)
        {
            ITypeInfo intf = (ITypeInfo)intfs.get(i);
            makeGenericTypeSignature(intf, buffer);
        }
        
        return buffer.toString();
    }
    
    /**
     * Wraps the formal parameters in '<' and '>', e.g. "<N:Ljava/lang/Number;>" for <N extends
     * Number>.
     */
    private static void makeTypeParameterSignature(List tps, StringBuilder buffer)
    {
        buffer.append('<');
        for (int i = 0; i < tps.size(); i++)
        {
            ITypeVariable tp = (ITypeVariable)tps.get(i);
            makeFormalTypeParameterSignature(buffer, tp);
        }
        buffer.append('>');
    }
    
    /**
     * Produces formals, then "(" and the parameters, then ")" and the return type; a constructor's
     * return is written as void. For <N extends Number> void m(N n), this gives
     * "<N:Ljava/lang/Number;>(TN;)V".
     */
    public static String makeGenericMethodSignature(IMethod m)
    {
        StringBuilder buffer = new StringBuilder();
        if (m.hasTypeParameters())
        {
            makeTypeParameterSignature(m.getTypeParameters(), buffer);
        }
        buffer.append('(');
        List paramTypes = m.getParameterTypes();
        for (int i = 0; i < paramTypes.size(); i++)
        {
            ITypeInfo t = (ITypeInfo)paramTypes.get(i);
            makeGenericTypeSignature(t, buffer);
        }
        buffer.append(')');
        ITypeInfo returnType = m.isConstructor() ? IClass.Types.VOID : m.getReturnType();
        makeGenericTypeSignature(returnType, buffer);
        
        List exceptions = m.getExceptionTypes();
        // Thrown types are added, each prefixed with '^', only when at least one is generic; in
        // that case all of them are written, non-generic ones included.
        if (hasGenericType(exceptions))
        {
            for (int i = 0; i < exceptions.size(); i++)
            {
                ITypeInfo exception = (ITypeInfo)exceptions.get(i);
                buffer.append('^');
                makeGenericTypeSignature(exception, buffer);
            }
        }
        
        return buffer.toString();
    }
    
    public static String makeGenericFieldSignature(IField f)
    {
        StringBuilder buffer = new StringBuilder();
        makeGenericTypeSignature(f.getType(), buffer);
        return buffer.toString();
    }
    
    /**
     * Writes the name, ':' and the class bound, then ':' and each interface bound. With interface
     * bounds and no class bound, the class slot stays empty, giving
     * "T::Ljava/lang/Comparable<TT;>;"; with no interfaces, getSuperclass is always written.
     */
    private static void makeFormalTypeParameterSignature(StringBuilder buffer, ITypeVariable tp)
    {
        buffer.append(tp.getLocalName());
        buffer.append(':');

        // Omit the superclass identifier if it is not a class bound
        // and there are interface bounds.
        List intfs = tp.getInterfaces();
        if (tp.hasClassBound() ||
            intfs.isEmpty())
            makeGenericTypeSignature(tp.getSuperclass(), buffer);
        
        for (int i = 0; i < intfs.size(); i++)
        {
            ITypeInfo intf = (ITypeInfo)intfs.get(i);
            buffer.append(':');
            makeGenericTypeSignature(intf, buffer);
        }
    }
    
    /**
     * Builds the Class.getName form with '.' separators. An array adds one '[' per dimension and
     * then the element in descriptor form, so String[][] gives "[[Ljava.lang.String;" and int[]
     * gives "[I"; a non-array gives a plain dotted name.
     */
    public static String createClassLiteralName(ITypeInfo clazz)
    {
        StringBuilder name = new StringBuilder();
        if (clazz.isArray())
        {
            while (clazz.isArray())
            {
                clazz = ((IClass)clazz).getElementType();
                name.append('[');
            }
            generateString(clazz, name, '.', true, false);
        }
        else
            generateString(clazz, name, '.', false, false);
        return name.toString();
    }
    
    /**
     * A class needs a Signature when it declares type parameters or extends or implements a
     * generic type; isGenericType looks through array dimensions.
     */
    public static boolean requiresSignature(IClass clazz)
    {
        if (clazz.hasTypeParameters())
            return true;
        IClass zuper = clazz.getSuperclass();
        if (zuper != null &&
            isGenericType(zuper))
            return true;
        return hasGenericType(clazz.getInterfaces());
    }
    
    /**
     * A constructor's return type is not examined, since its descriptor always returns void.
     */
    public static boolean requiresSignature(IMethod m)
    {
        if (m.hasTypeParameters())
            return true;
        if (!m.isConstructor() &&
            isGenericType(m.getReturnType()))
            return true;
        return hasGenericType(m.getParameterTypes()) ||
                hasGenericType(m.getExceptionTypes());
    }
    
    public static boolean requiresSignature(IField f)
    {
        return isGenericType(f.getType());
    }
    
    private static boolean hasGenericType(List types)
    {
        for (int i = 0; i < types.size(); i++)
        {
            ITypeInfo t = (ITypeInfo)types.get(i);
            if (isGenericType(t))
                return true;
        }
        return false;
    }
    
    /**
     * True when a type variable or non-raw parameterized type remains after array dimensions are
     * stripped; a plain member class of a generic class is not treated as generic here.
     */
    private static boolean isGenericType(ITypeInfo c)
    {
        while (c.isArray())
            c = ((IClass)c).getElementType();
        return c.isTypeVariable() ||
        (c.isParameterizedClass() && !c.isRawType());
    }
    
    /**
     * Appends one type to buffer. pkgSep separates package parts, makeSignature adds 'L' and ';'
     * around class names, and makeGeneric keeps type variables as 'T', name, ';' and writes type
     * arguments; makeGeneric without makeSignature trips the assertion.
     */
    private static void generateString(ITypeInfo clazz, StringBuilder buffer, char pkgSep, boolean makeSignature, boolean makeGeneric)
    {
        assert makeSignature || !makeGeneric;
        if (clazz.isPrimitive())
        {
            buffer.append(makePrimitiveTypeSignature(clazz));
            return;
        }
        
        if (clazz.isVoidType())
        {
            buffer.append('V');
            return;
        }
        
        if (clazz.isTypeVariable())
        {
            ITypeVariable tv = (ITypeVariable)clazz;
            if (!makeGeneric)
            {
                // erase it to its lhs-most bound
                tv = (ITypeVariable)JavaScope.resolveToPhase(tv, 2);
                // Resolution to phase 2 comes first, as in TypeUtils.erasure. The bound is written
                // with makeGeneric off, so T extends List<String> comes out as the erased List.
                generateString(tv.getFirstBound(), buffer, pkgSep, makeSignature, false);
            }
            else
            {
                buffer.append('T');
                buffer.append(tv.getLocalName());
                buffer.append(';');
            }
            return;
        }
             
        if (clazz.isArray())
        {
            buffer.append('[');
            // The element is always written in descriptor form whatever makeSignature says, which
            // is why getName and class-literal names of arrays contain 'L' and ';'.
            generateString(((IClass)clazz).getElementType(), buffer, pkgSep, true, makeGeneric);
            return;
        }
        
        if (clazz.isNullType())
        {
            // should have been converted to its lub
            buffer.append('?');
            return;
        }
        
        // use #error# to represent an error type that sneaked through
        // java front-end parsing.
        if (clazz.isErrorType())
        {
            buffer.append("#error#");
            return;
        }
        
        if (clazz.isWildcardType())
        {
            // Wildcards occur only as type arguments, which are written in generic mode. '+' marks
            // ? extends, '-' marks ? super and '*' an unbounded wildcard.
            assert makeGeneric;
            IWildcardType wc = (IWildcardType)clazz;
            if (wc.hasBound())
            {
                buffer.append(wc.hasLowerBound() ? '-' : '+');
                generateString(wc.getBound(), buffer, pkgSep, true, true);
            }
            else
            {
                buffer.append('*');
            }
            return;
        }
        
        
        Name name = clazz.getName();
    
        int numPkgParts = clazz.getTypeNameIndex();
        int nameLength = name.getLength();
        
        Name nameParts[] = new Name[nameLength];
        // nameParts is filled from the last index backwards by walking qualifiers, so for a
        // four-part name, nameParts[0] holds the first qualifier and nameParts[3] the full name;
        // getPart then yields each simple part.
        for (int i = nameParts.length - 1; i >= 0; i--)
        {
            nameParts[i] = name;
            name = name.getQualifier();
        }
        
        if (makeSignature)
            buffer.append('L');
        
        // Generate the path into the "name space"
        for (int i = 0; i < numPkgParts; i++)
        {
            // The first getTypeNameIndex parts are written as the package path, each followed by
            // pkgSep.
            buffer.append(nameParts[i].getPart());
            buffer.append(pkgSep);
        }
        
        // Generate the rest of the path as type names.
        if (makeGeneric &&
            clazz.isParameterizedClass() &&
            !clazz.isRawType())
        {
            // Each enclosing type is written with its own arguments. Levels are joined with '$',
            // and with '.' once a level has written type arguments. For example,
            // "Lp/Outer<Ljava/lang/String;>.Inner;" and "Ljava/util/Map$Entry<...>;".
            boolean wroteArguments = false;
            // There is one entry per type-name part, filled from clazz outward with getOuterClass,
            // so each nested name needs a matching enclosing class; the array then runs outermost
            // first.
            IClass[] outerTypes = new IClass[nameLength - numPkgParts];
            IClass tmp = (IClass)clazz;
            for (int i = outerTypes.length - 1; i >= 0; i--)
            {
                outerTypes[i] = tmp;
                tmp =tmp.getOuterClass();
            }
            
            for(IClass currentType : outerTypes)
            {
                buffer.append(currentType.getID());
                if (currentType.isParameterizedClass() && 
                    !currentType.isRawType())
                {
                    IParamType pt = (IParamType)currentType;
                    if (pt.hasTypeArguments())
                    {
                        buffer.append('<');
                        List typeArgs = pt.getTypeArguments();
                        for (int i = 0; i < typeArgs.size(); i++)
                        {
                            ITypeInfo targ = (ITypeInfo)typeArgs.get(i);
                            generateString(targ, buffer, pkgSep, true, true);
                        }
                        buffer.append('>');
                        wroteArguments = true;
                    }
                }
                
                // No separator follows the innermost level.
                if (currentType != outerTypes[outerTypes.length - 1])
                    buffer.append(wroteArguments ? '.' : '$');
            }
        }
        else
        {
            // The erased or non-generic form joins every type-name part with '$' and writes no
            // type arguments.
            for (int i = numPkgParts; i < nameParts.length; i++)
            {
                buffer.append(nameParts[i].getPart());
                if (i < nameParts.length - 1)
                    buffer.append('$');
            }
        }
        
        if (makeSignature)
            buffer.append(";");
    }
    
    /**
     * Any type code outside 0 to 7 throws IllegalStateException instead of producing a descriptor
     * letter.
     */
    public static String makePrimitiveTypeSignature(ITypeInfo primitive)
    {
        assert primitive.isPrimitive();
        switch(primitive.getTypeCode())
        {
        case 0 : return "Z"; 
        case 1 : return "B"; 
        case 2 : return "C"; 
        case 3 : return "S"; 
        case 4 : return "I"; 
        case 5 : return "J"; 
        case 6 : return "F"; 
        case 7 : return "D"; 
        default:
            throw new IllegalStateException("unknow primitive type: " + primitive.getTypeCode());
        }
    }

}
