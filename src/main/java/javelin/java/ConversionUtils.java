package javelin.java;

import com.bea.compiler.IApplication;
import com.bea.compiler.ICPL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.CPL;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.IWildcardType;
import javelin.java.typesystem.Name;
import javelin.java.typesystem.TypeVariable;

/** Class that encapsulate conversion rules. This
 *  include assignment conversion, casting conversion
 *  and widening reference conversion.
 *  
 */
public final class ConversionUtils
{
    /**
     * Codes stored in the primitive conversion table. Only FORBIDDEN, IDENTITY, NARROWING and
     * WIDENING occur there.
     */
    private static final int FORBIDDEN	= 0;
    private static final int IDENTITY	= 1;
    private static final int NARROWING	= 2;
    private static final int WIDENING	= 3;
    private static final int CHECKED_WARNING = 4;
    
    /**
     * YES and UNCHECKED both pass isOk(). A caller that must warn on an unchecked conversion has
     * to compare against UNCHECKED itself.
     */
    public static enum ConversionResult
    {
        @SuppressWarnings("unused")
		YES {
        	
        	@Override
        	public boolean isOk() { return true; }
        	
        },@SuppressWarnings("unused")
		UNCHECKED {
        	
        	@Override
        	public boolean isOk() { return true; }
        	
        },@SuppressWarnings("unused")
		NO {
        	
        	@Override
        	public boolean isOk() { return false; }
        	
        };
        
        public abstract boolean isOk();
        
        static ConversionResult fromConversionType(int type)
        {
            switch (type) {
                case WIDENING:
                    return ConversionResult.YES;
                case CHECKED_WARNING:
                    return ConversionResult.UNCHECKED;
                default:
                    return ConversionResult.NO;
            }
        }
    }
    
    /**
     * Rows are indexed by the source type code and columns by the target type code. Both run 0 to
     * 7 in the order boolean, byte, char, short, int, long, float, double, the same order
     * getBoxedType switches on. For example [1][4] (byte to int) is WIDENING and [4][1] (int to
     * byte) is NARROWING.
     */
    private static int[][] _primitiveConversionTable = {

        // To type >
        // boolean byte  char  short int   long  float double
        {IDENTITY,FORBIDDEN,FORBIDDEN,FORBIDDEN,FORBIDDEN,FORBIDDEN,FORBIDDEN,FORBIDDEN},//boolean
        {FORBIDDEN,IDENTITY,NARROWING,WIDENING,WIDENING,WIDENING,WIDENING,WIDENING},//byte
        {FORBIDDEN,NARROWING,IDENTITY,NARROWING,WIDENING,WIDENING,WIDENING,WIDENING},//char
        {FORBIDDEN,NARROWING,NARROWING,IDENTITY,WIDENING,WIDENING,WIDENING,WIDENING},//short
        {FORBIDDEN,NARROWING,NARROWING,NARROWING,IDENTITY,WIDENING,WIDENING,WIDENING},//int
        {FORBIDDEN,NARROWING,NARROWING,NARROWING,NARROWING,IDENTITY,WIDENING,WIDENING},//long
        {FORBIDDEN,NARROWING,NARROWING,NARROWING,NARROWING,NARROWING,IDENTITY,WIDENING},//float
        {FORBIDDEN,NARROWING,NARROWING,NARROWING,NARROWING,NARROWING,NARROWING,IDENTITY},//double
    };
    
    /**
     * Holds only static members and is never instantiated.
     */
    private ConversionUtils()
    {
    }
    
    /** Returns true iff a value of the source type can be converted implicitly to
     *  the target type, by an assignment conversion.
     *  If you know something about the value of the source, this check can be
     *  strengthened. Specifically, implicit constant narrowing conversions
     *  can be allowed. For example, byte x = 1; will compile.
     *  This rule applies to byte, char, short (and Byte, Character, Short),
     *  if the value range of the source is fully contained inside the value
     *  range of the target. Pass in null if you know nothing about the value.
     *  
     *  @param source A type
     *  @param target Another type
     *  @param sourceValue The value of the source type. Null if not known.
     */
    public static ConversionResult isAssignmentConvertible(
        IClass source, IClass target, IConstant sourceValue, ICPL cpl)
    {
    	// Null or error types are accepted, so this check never adds a failure for a type that is
    	// missing or already erroneous.
    	if (source == null || target == null)
    		return ConversionResult.YES;
    	
    	if (source.isErrorType() || target.isErrorType())
    		return ConversionResult.YES;
    	
        // Identity conversion
    	if (source.equals(target))
    		return ConversionResult.YES;
    	
    	if (source.isPrimitive() && target.isPrimitive()) {
        	int result = getPrimitiveConvertType(source, target);
        	if (result == IDENTITY || result == WIDENING)
        		return ConversionResult.YES;
        	
        	if (result == NARROWING) {
        		
        		// Narrowing from byte, short or char needs a known constant that fits the target.
        		// For example a short constant 100 to byte is YES, and 300 is NO.
        		if (source.equals(IClass.Types.BYTE)
                    || source.equals(IClass.Types.SHORT)
                    || source.equals(IClass.Types.CHAR))
                {
        			return sourceValue != null && sourceValue.fits(target.getTypeCode()) ?
                           ConversionResult.YES: ConversionResult.NO;
                }

        		// The same constant rule applies from int, so byte x = 1 passes. Narrowing from
        		// long, float or double is always NO, whatever the value.
        		return source.equals(IClass.Types.INT) &&
        			sourceValue != null && sourceValue.fits(target.getTypeCode()) ?
                    ConversionResult.YES: ConversionResult.NO;
        	}

        	// Reached only for FORBIDDEN, that is, with boolean on one side.
        	return ConversionResult.NO;
        }

        if (source.isReferenceType() && target.isReferenceType())
        	return isWideningReferenceConversion(source, target);

        // Unboxing is followed by identity or widening only, and narrowing is refused even for a
        // constant. A reference type that is not a wrapper stays non-primitive and ends at the
        // final NO.
        if (source.isReferenceType() && target.isPrimitive()) {
			source = getUnboxedType(source);
			if (source.isPrimitive()) {
				int result = getPrimitiveConvertType(source, target);

				if (result == IDENTITY || result == WIDENING)
					return ConversionResult.YES;
				else
					return ConversionResult.NO;
			}
		} else {
           
            // Allow assigning a byte to a Byte etc., if the value fits
            if (source.isPrimitive() && target.isReferenceType()) {
                // A constant of type byte, short, char or int that fits: Byte b = 1 passes, and
                // Byte b = 1L does not.
                Name tname = target.getName();
                if ((sourceValue != null)  && source.getTypeCode() <= ITypeInfo.TC_INT &&
                    (tname.equals(Name.BYTE) || tname.equals(Name.SHORT)||
                     tname.equals(Name.CHARACTER)))
                {
                    return sourceValue.fits(getUnboxedType(target).getTypeCode()) ?
                        ConversionResult.YES: ConversionResult.NO;
                }
                
            	// Boxing needs the wrapper class resolved through cpl, so without cpl boxing is
            	// refused.
            	if (cpl == null)
            		return ConversionResult.NO;
                // Boxing then widening, e.g. int to Integer to Number.
                source = getBoxedType(source, cpl);
                
                return isWideningReferenceConversion(source, target);
            }
        }
        
        return ConversionResult.NO;
    }

    /** Return true if a value of the source type can be converted implicitly to
     *  the target type, by a method invocation conversion.
     *  Does not handle generics. See isAssignmentConvertible() for allowed
     *  conversions.
     *  
     *  @param source A type
     *  @param target Another type
     */
    public static ConversionResult isInvocationConvertible(IClass source,
    	IClass target, ICPL cpl)
    {
        // Source and target must not be null here. Only error types are accepted without checking.
        if (source.isErrorType() || target.isErrorType())
        	return ConversionResult.YES;
        
        // Identity conversion
        if (source.equals(target))
        	return ConversionResult.YES;

        if (source.isPrimitive() && target.isPrimitive()) {
       		// Identity was handled above, so only WIDENING is accepted. Arguments get no constant
       		// narrowing.
       		return getPrimitiveConvertType(source, target) == WIDENING ?
                    ConversionResult.YES: ConversionResult.NO;
        }

        if (source.isReferenceType() && target.isReferenceType())
            return isWideningReferenceConversion(source, target);

        if (source.isPrimitive() && target.isReferenceType()) {
            source = getBoxedType(source, cpl);
            // A wrapper that could not be resolved comes back as the error type and is accepted,
            // as error types are above.
            if (source.isErrorType())
            	return ConversionResult.YES;
        	
        	return isWideningReferenceConversion(source, target);
        }

        // Unboxing conversion
        if (source.isReferenceType() && target.isPrimitive()) {
            source = getUnboxedType(source);
            if (source.isPrimitive()) {
                int type = getPrimitiveConvertType(source, target);
                return (type == WIDENING || type == IDENTITY)?
                    ConversionResult.YES: ConversionResult.NO;
            } else
				return ConversionResult.NO;
        }
        
        return ConversionResult.NO;
    }

    /** Return true if a value of the source type can be converted explicitly to
     *  the target type, by a casting conversion.
     *  Does not handle generics. See isAssignmentConvertible() for allowed
     *  conversions.
     *  
     *  @param source A type
     *  @param target Another type
     */
    public static ConversionResult isCastingConvertible(IClass source, IClass target, ICPL cpl)
    {
        if (source.isErrorType() || target.isErrorType())
        	return ConversionResult.YES;
        
        if (source.equals(target))
        	return ConversionResult.YES;

        if (source.isPrimitive() && target.isReferenceType()) {
            // Boxing conversion
            source = getBoxedType(source, cpl);
            // Only boxing followed by widening is allowed. For example int to Long is NO, because
            // Integer is not a Long.
            return isWideningReferenceConversion(source, target);
        }

        if (source.isReferenceType() && target.isPrimitive()) {
            // unboxing conversion
            source = getUnboxedType(source);
            // A reference that is not a wrapper cannot be cast to a primitive.
            if (!source.isPrimitive())
            	return ConversionResult.NO;

            // After unboxing only identity or widening is allowed. (long) on an Integer is YES;
            // (byte) on an Integer is NO.
            int result = getPrimitiveConvertType(source, target);
            if (result == WIDENING || result == IDENTITY)
            	return ConversionResult.YES;

            return ConversionResult.NO;
        }

        // Only the boolean row and column hold FORBIDDEN, so every numeric pair is allowed. For
        // example (byte) 3.5 is YES and (int) true is NO.
        if (source.isPrimitive() && target.isPrimitive())
            return getPrimitiveConvertType(source, target) == FORBIDDEN?
                ConversionResult.NO : ConversionResult.YES;

        // Any remaining pair involving the null type is allowed.
        if (source.isNullType() || target.isNullType())
			return ConversionResult.YES;
        
        if (source.isClass()) {
            if (target.isClass()) {
                IClass esource = TypeUtils.erasure(source);
                IClass etarget = TypeUtils.erasure(target);

                // The erasures must be related one way or the other, so String to Integer is NO.
                // After that, only the type arguments of shared generic supertypes can refuse the
                // cast.
                if(!(
                        TypeUtils.isSubtypeOf(etarget, esource) ||
                        TypeUtils.isSubtypeOf(esource, etarget)))
                {
                    return ConversionResult.NO;
                }

                return conflictingSuperTypes(source, target, cpl.getApplication());
            } else if (target.isInterface()) {
                // A final class can gain no subclass that implements the interface, so it must
                // implement it itself. A non-final class might have such a subclass.
                if (source.isFinal()) {
                    return (source.isImplementorOf(target)) ?
                        ConversionResult.YES : ConversionResult.NO;
                } else
					return conflictingSuperTypes(source, target, cpl.getApplication());
            } else if (target.isTypeVariable())
				return ConversionResult.UNCHECKED;
			else {
                // Remaining targets are arrays, and among classes only Object can be cast to an
                // array.
                assert target.isArray();
                return source.getName().equals(Name.OBJECT) ?
                    ConversionResult.YES : ConversionResult.NO;
            }
        } else if (source.isInterface()) {
            if (target.isArray()) {
                // An interface casts to an array type only when arrays implement that interface.
                return (target.isImplementorOf(source))? ConversionResult.YES : ConversionResult.NO;
            } else if (!target.isFinal())
				return conflictingSuperTypes(source, target, cpl.getApplication());
			else if (!source.isParameterizedClass()) {
                return (target.isImplementorOf(source))?
                    ConversionResult.YES : ConversionResult.NO;
            } else {
                // Need to do further checks on type arguments.
                IClass x = TypeUtils.getSuperTypeByName(target, source.getName());
                if (x == null)
					return ConversionResult.NO;
				return isProvablyDistinct(source, x).isOk() ?
                    ConversionResult.YES : ConversionResult.NO;
            }
        } else if (source.isTypeVariable()) {
            ITypeVariable tv = (ITypeVariable) source;
            // A type variable is cast as its first bound.
            IClass bound = JavaScope.resolveToPhase(tv.getFirstBound(), 2);
            return isCastingConvertible(bound, target, cpl);
        } else {
            // Only arrays are left; anything else is refused.
            if (!source.isArray())
                return ConversionResult.NO;
            if (target.isClass())
				return target.getName().equals(Name.OBJECT) ?
                    ConversionResult.YES : ConversionResult.NO;
			else if (target.isInterface()) {
                return source.isImplementorOf(target)?
                    ConversionResult.YES : ConversionResult.NO;
            } else if (target.isTypeVariable()) {
                ITypeVariable tv = (ITypeVariable) target;
                IClass bound = JavaScope.resolveToPhase(tv.getFirstBound(), 2);
                // A type variable bounded only by Object may hold the array, which gives
                // UNCHECKED. An array bound is checked as that array type, and any other bound
                // refuses.
                if (bound.getName().equals(Name.OBJECT))
					return ConversionResult.UNCHECKED;
				else if (bound.isArray())
					return isCastingConvertible(source, bound, cpl);
				else
					return ConversionResult.NO;
            } else {
                assert target.isArray() : "Unknown target type: " + target.getDisplayName();
                IClass telement = JavaScope.resolveToPhase(target.getElementType(), 2);
                IClass selement = JavaScope.resolveToPhase(source.getElementType(), 2);
                // Primitive element types must match exactly, so int[] to long[] is NO. Reference
                // element types are checked recursively as a cast of the elements.
                if (telement.isPrimitive() && selement.isPrimitive())
					return telement.equals(selement)?
                        ConversionResult.YES : ConversionResult.NO;
                else if (telement.isReferenceType() && selement.isReferenceType())
					return isCastingConvertible(selement, telement, cpl);
				else
					return ConversionResult.NO;
            }
        }
    }

    /**
     * Checks every generic type in the set computed from both types. The first NO ends the check;
     * otherwise the result for the last generic type checked is returned.
     */
    private static ConversionResult conflictingSuperTypes(IClass s, IClass t, IApplication app)
    {
        List<IClass> types = new ArrayList<IClass>(2);
        types.add(s);
        types.add(t);
        ConversionResult result = ConversionResult.YES;

        Set<IClass> ec = TypeUtils.computeEC(types, app);
        for (IClass st: ec) {
            if (st.hasTypeParameters()) {
                // x and y are the parameterizations of that generic type as seen from t and from
                // s.
                IClass x = TypeUtils.getSuperTypeByName(t, st.getName());
                IClass y = TypeUtils.getSuperTypeByName(s, st.getName());
                result = isProvablyDistinct(x, y);
                if (result == ConversionResult.NO)
					return ConversionResult.NO;
            }
        }

        return result;
    }

    private static ConversionResult isProvablyDistinct(IClass t1, IClass t2)
    {
        // An identical parameterization gives YES and a raw type on either side gives UNCHECKED.
        // Otherwise the result is NO, e.g. List<String> and List<Integer>.
        if (t1.equals(t2))
        	return ConversionResult.YES;
        
        if (t2.isRawType() || t1.isRawType())
        	return ConversionResult.UNCHECKED;

        // Same generic type: a type variable or wildcard argument on either
        // side may make the types equal, so only an unchecked result is given.
        if (hasTypeVariableOrWildcardArg(t1) || hasTypeVariableOrWildcardArg(t2))
        	return ConversionResult.UNCHECKED;
        
        return ConversionResult.NO;
    }

    private static boolean hasTypeVariableOrWildcardArg(IClass t)
    {
        // Both types reaching here must be parameterized and not raw.
        assert t.isParameterizedClass(): "Unknown type: " + t.getDisplayName();

        IParamType pt = (IParamType) t;
        List<ITypeInfo> targs = pt.getTypeArguments();
        // Only top-level arguments are examined, so List<List<?>> gives false.
        for (ITypeInfo targ : targs) {
            if (targ.isTypeVariable() || targ.isWildcardType())
				return true;
		}

        return false;
    }

    /** Return the result type of a unary expression with a single operand
     *  of the provided type.
     *  
     *  @param opType A type
     */
    public static IClass getUnaryExprResultType(ITypeInfo opType)
    {
    	// boolean operands are not accepted.
    	assert opType != IClass.Types.BOOLEAN;
    	
    	// Unary numeric promotion: byte, short and char become int, so -b for a byte b is int.
    	// Other primitives are kept.
    	if (opType.isPrimitive()) {
            
            if (opType == IClass.Types.BYTE || opType == IClass.Types.SHORT || 
                opType == IClass.Types.CHAR)
            {
                return IClass.Types.INT;
            }
            
            return (IClass) opType;
        }

        // Unbox
        Name n = opType.getName();
        // Wrappers are unboxed and promoted the same way. Any other reference type is returned as
        // given.
        if (n.equals(Name.BYTE) ||	n.equals(Name.SHORT) ||
            n.equals(Name.CHARACTER) || n.equals(Name.INTEGER))
        {
            return IClass.Types.INT;
        } else if (n.equals(Name.LONG))
			return IClass.Types.LONG;
		else if (n.equals(Name.FLOAT))
			return IClass.Types.FLOAT;
		else if (n.equals(Name.DOUBLE))
			return IClass.Types.DOUBLE;
		else
			return (IClass) opType;
    }
    
    /** Return the result type of a binary expression with two operands
     *  of the provided type.
     *  
     *  @param op1Type A type
     *  @param op2Type Another type
     */
    public static IClass getBinaryExprResultType(ITypeInfo op1Type, ITypeInfo op2Type)
    {
    	// Binary numeric promotion after unboxing: double wins over float, float over long, and
    	// otherwise the result is int. For example Integer plus long gives long, and short plus
    	// byte gives int. Any pair without double, float or long yields int, whatever the types
    	// are.
    	op1Type = getUnboxedType(op1Type);
    	op2Type = getUnboxedType(op2Type);
    	
    	if (op1Type == IClass.Types.DOUBLE || op2Type == IClass.Types.DOUBLE)
            return IClass.Types.DOUBLE;
        else if (op1Type == IClass.Types.FLOAT || op2Type == IClass.Types.FLOAT)
            return IClass.Types.FLOAT;
        else if (op1Type == IClass.Types.LONG || op2Type == IClass.Types.LONG)
            return IClass.Types.LONG;
        else
            return IClass.Types.INT;
    }
    
    /** Return the unboxed form of this type.
     *  
     *  @param c A type
     */
    public static IClass getUnboxedType(ITypeInfo c)
    {
    	// Only the eight wrapper names map to primitives. Every other type is returned unchanged,
    	// so callers test isPrimitive() on the result.
    	if (c.isPrimitive())
            return (IClass) c;

    	Name n = c.getName();
        if (n.equals(Name.DOUBLE))
            return IClass.Types.DOUBLE;
        else if (n.equals(Name.FLOAT))
            return IClass.Types.FLOAT;
        else if (n.equals(Name.LONG))
            return IClass.Types.LONG;
        else if (n.equals(Name.INTEGER))
            return IClass.Types.INT;
        else if (n.equals(Name.SHORT))
            return IClass.Types.SHORT;
        else if (n.equals(Name.CHARACTER))
            return IClass.Types.CHAR;
        else if (n.equals(Name.BYTE))
            return IClass.Types.BYTE;
        else if (n.equals(Name.BOOLEAN))
            return IClass.Types.BOOLEAN;
        else
            return (IClass) c;
    }

    /** Return a boxed form of this type.
     *  @param c A type.
     *  @return The type to which a boxing conversion is performed. May be error type.
     */
    public static IClass getBoxedType(IClass c, ICPL icpl)
    {
        if (!c.isPrimitive())
            return c;
        
        CPL cpl = (CPL) icpl;
        
        IClass boxedType;
        
        // Cases follow the type codes of the conversion table. A wrapper that cannot be resolved
        // gives the error type rather than null, and an unknown code throws IllegalStateException.
        switch (c.getTypeCode())
        {
            case 0:
                boxedType = cpl.resolveClass(Name.BOOLEAN.getParts(), 2);
                break;
                
            case 1:
                boxedType = cpl.resolveClass(Name.BYTE.getParts(), 2);
                break;
                
            case 2:
                boxedType = cpl.resolveClass(Name.CHARACTER.getParts(), 2);
                break;
                
            case 3:
                boxedType = cpl.resolveClass(Name.SHORT.getParts(), 2);
                break;
                
            case 4:
                boxedType = cpl.resolveClass(Name.INTEGER.getParts(), 2);
                break;
                
            case 5:
                boxedType = cpl.resolveClass(Name.LONG.getParts(), 2);
                break;
                
            case 6:
                boxedType = cpl.resolveClass(Name.FLOAT.getParts(), 2);
                break;
                
            case 7:
                boxedType = cpl.resolveClass(Name.DOUBLE.getParts(), 2);
                break;

            default:
                throw new IllegalStateException(
                    "Bad primitive type code: " + c.getTypeCode());
        }

        if (boxedType == null)
        	return IClass.Types.ERROR;
        
        return boxedType;
    }

    /** Returns primitive conversion type from source to target.
     *  
     *  @param source Source type
     *  @param target Target type. 
     */
    private static int getPrimitiveConvertType(IClass source, IClass target)
    {
    	assert source.isPrimitive();
    	assert target.isPrimitive();
    	
        // Type codes index the table directly, so a code outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        return _primitiveConversionTable[source.getTypeCode()][target.getTypeCode()];
    }

    private static ConversionResult isWideningReferenceConversion(IClass s, IClass t)
    {
    	assert s.isReferenceType() && t.isReferenceType();
    	
        // JLS 5.1.5 Widening reference conversion.
    	if (TypeUtils.isSubtypeOf(s, t))
    		return ConversionResult.YES;
    	// Arrays of references convert as their element types do: List[] to List<String>[] is unchecked.
    	if (s.isArray() && t.isArray() && !s.getElementType().isPrimitive() && !t.getElementType().isPrimitive())
    		return isWideningReferenceConversion(JavaScope.resolveToPhase(s.getElementType(), 2), JavaScope.resolveToPhase(t.getElementType(), 2));
    	
        // Not a subtype: the conversion is still allowed, unchecked, when the
        // supertype of s with the name of t is a raw type.
        IClass r = TypeUtils.getSuperTypeByName(s, t.getName());
        // s has no supertype named like t.
        if (r == null)
        	return ConversionResult.NO;
        
        if (r.isRawType())
			return ConversionResult.UNCHECKED;
		
        return ConversionResult.NO;
    }

    /** Test if type s is a subtype of type t. Here only primitives
     *  and reference types are allowed.
     *  
     *  @param s Class.
     *  @param t Another class.
     */
    public static ConversionResult isSubtypeConvertible(IClass s, IClass t)
    {
        // Mixed primitive and reference pairs are always NO; no boxing is tried.
        if (s.isPrimitive() && t.isPrimitive())
            return TypeUtils.isSubtypeOf(s, t)? ConversionResult.YES: ConversionResult.NO;

        if (s.isReferenceType() && t.isReferenceType())
            return isWideningReferenceConversion(s, t);

        // No other relations
        return ConversionResult.NO;
    }

    /** Approximates capture-conversion.
     *  See JLS 5.1.11
     *  @param type A parameterized java class
     *  @return Capture-converted type
     */
    public static ITypeInfo capture(ITypeInfo type)
    {
        // Only non-raw parameterized types are captured. Any other type, or one without a wildcard
        // argument, is returned as the same object.
        if (!type.isParameterizedClass() || type.isRawType())
        	return type;
        
        IParamType paramType = (IParamType) type;
        
        List<ITypeInfo> oldArgs	= ((IParamType) type).getTypeArguments();
        ITypeInfo[] newArgs = new ITypeInfo[oldArgs.size()];
        
        // Get type parameters.
        List<ITypeVariable> typeParams = paramType.getTypeDeclaration().getTypeParameters();
        
        // Every type parameter is mapped to its new argument before any bound is set, so bounds
        // that mention other parameters refer to the captured variables. This assumes the
        // declaration has as many type parameters as there are arguments.
        Map<ITypeVariable, ITypeInfo> replacements = new HashMap<ITypeVariable, ITypeInfo>(); 
        
        CPL cpl = (CPL) type.getCPL();
        boolean hasWildcard = false;
        int length = newArgs.length;
        for (int i = 0; i < length; i++) {
			ITypeInfo oldArg = oldArgs.get(i);
			if (!oldArg.isWildcardType())
				newArgs[i] = oldArg;
			else {
				TypeVariable newArg = new TypeVariable("capture of "+ oldArg.getDisplayName(), cpl, 2);
				newArgs[i] = newArg;
				hasWildcard = true;
			}
			replacements.put(typeParams.get(i), newArgs[i]);
		}
        
        if (!hasWildcard)
			return type;
		int length1 = newArgs.length;
        for (int i = 0; i < length1; i++) {
			ITypeInfo oldArg = oldArgs.get(i);
			if (oldArg.isWildcardType()) {
				IWildcardType wildcard = (IWildcardType) oldArg;
				TypeVariable captured = (TypeVariable) newArgs[i];
				ITypeVariable param = ((ITypeVariable) resolveSuperTypes(typeParams
						.get(i)));
				// Unbounded and ? super wildcards take the declared bounds of the parameter, with
				// parameters substituted. A ? extends wildcard uses only its own bound instead.
				if (!wildcard.hasBound() || wildcard.hasLowerBound()) {
					ITypeInfo zuper = TypeUtils.mapType(param.getSuperclass(),
							replacements);
					captured.setSuperclass(JavaScope.resolveToPhase(zuper,
							2));
					List<IClass> intfs = param.getInterfaces();
					IClass[] bounds = new IClass[intfs.size()];
					int length2 = bounds.length;
					for (int j = 0; j < length2; j++) {
						ITypeInfo bound = TypeUtils.mapType(intfs.get(j),
								replacements);
						bounds[j] = JavaScope.resolveToPhase(bound, 2);
					}
					captured.setInterfaces(bounds);
					captured.setHasClassBound(typeParams.get(i).hasClassBound());
				}
				// A ? super bound becomes the lower bound and keeps the declared upper bounds set
				// above.
				if (wildcard.hasLowerBound())
					captured.setLowerBound(wildcard.getBound());
				else if (wildcard.hasUpperBound()) {
					IClass bound = wildcard.getBound();
					// A class or array bound becomes the superclass. An interface bound becomes
					// the only interface, with Object as the superclass.
					if (bound.isClass() || bound.isArray())
						captured.setSuperclass(bound);
					else {
						captured.setInterfaces(new IClass[] { bound });
						captured.setSuperclass(cpl.resolveClass(
								Name.OBJECT.getParts(), 2));
					}
					// Arrays and interfaces count as no class bound.
					captured.setHasClassBound(bound.isClass());
				}

				newArgs[i] = captured;

				// To avoid accidental change of captured type variable
				newArgs[i].setReadOnly();
			}
		}
        
        return paramType.reify(false, newArgs);
    }

    private static IClass resolveSuperTypes(ITypeVariable typeVariable)
    {
        return JavaScope.resolveToPhase(typeVariable, 2);
    }
}
