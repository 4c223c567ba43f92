package javelin.java.typesystem;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelinFile;

import java.util.List;

/**
 * This interface provides the common operations on all different 
 * possible classes of java types.
 * <ul>
 *   <li> primitive types
 *   <li> arrays
 *              - arrays are implemented as a single class for every array type
 *              - fields of array are the same as for java.lang.Object
 *   <li> classes and interfaces
 *              - ideally implemented s a IClass interface
 *   <li> null, void and unknown types
 * </ul>
 * The different methods on the interface return the type implementors as ITypeInfo interface,
 * or if the type information is needed in more details, casts the objects to the correct
 * interface.
 */
public interface ITypeInfo
{
    //------------------------------------------[resolution levels of classes]

    public static final int RESOLVED_NONE        = 0;
    /**
     * Levels rise in order from 0 to 8, so a state can be compared with >=. A new level must keep
     * that order.
     */
    public static final int RESOLVED_MODIFIERS   = 1;
    public static final int RESOLVED_SUPERTYPES  = 2;
    public static final int RESOLVED_MEMBERTYPES = 3;
    public static final int RESOLVED_TPBOUNDS    = 4;
    public static final int RESOLVED_ALLMEMBERS  = 5;
    public static final int RESOLVED_CONSTANTS   = 6;
    public static final int RESOLVED_ANNOTATIONS = 7;
    public static final int RESOLVED_FULLY       = 8;
    /**
     * This has the same value as RESOLVED_ANNOTATIONS (7), one step short of RESOLVED_FULLY.
     */
    public static final int RESOLVED_WITHOUT_CHECK  = RESOLVED_ANNOTATIONS;

    /**
     * Primitive codes 0 to 7 match IConstant's TC_* values for the same types, and the two must
     * stay in step. IConstant adds TC_STRING = 8, which has no entry here.
     */
    public static final int TC_BOOLEAN  = 0;
    public static final int TC_BYTE     = 1;
    public static final int TC_CHAR     = 2;
    public static final int TC_SHORT    = 3;
    public static final int TC_INT      = 4;
    public static final int TC_LONG     = 5;
    public static final int TC_FLOAT    = 6;
    public static final int TC_DOUBLE   = 7;
    

    //---------------------------------------------------------[member methods]

    public Name
    getName();


    public String
    getLocalName(); 


    public String
    getDisplayName();


    public String
    getSimpleName();


    public IPackage
    getPackage();


    public Name
    getPackageName(); 


    public IJavelinFile
    getDeclaringFile();


    public IJavelinFile
    getDiskFile();
    

    public ICPL
    getCPL();
    

    public int
    getResolutionState();


    public boolean
    isArray();


    public boolean
    isPrimitive();
    
    
    public boolean
    isTypeVariable();

    public boolean
    isParameterizedClass();

    public boolean
    isWildcardType();

    public boolean
    isRawType();


    public boolean
    isNullType();


    public boolean
    isVoidType();


    public boolean
    isErrorType();


    public boolean
    isNoType();


    public boolean
    isSource(); 


    public boolean
    isReferenceType(); 


    /**
     * True if this type is a nested or inner class, ie. not a top type
     */
    public boolean
    isNested();


    public boolean
    isAnonymous();


    public boolean
    isLocal();


    public ITypeInfo
    getOuterType(); 


    public ITypeInfo
    getTopType();


    public List<? extends ITypeInfo>
    getTypes();


    public ITypeInfo
    getType( String localName );

 
    public String
    getSignature();


    /**
     * After this call, reset() returns a copy rather than changing this object, as its contract
     * states.
     */
    public void
    setReadOnly();


    /**
     * Resets all cached fields, flags, and other resolved information such that
     * it can be re-resolved.
     *
     * @return this if modifiable, otherwise a copy of this object
     */ 
    public ITypeInfo
    reset();


    public boolean
    hasCanonicalName();


    public int
    getTypeNameIndex();


    public int
    getTypeCode();


    /**
     * Return a hash code that does not depend on the hash codes of nested types.
     * This method is necessary for generic TypeVariable clones which are
     * recursive.
     */
    public int
    getNonRecursiveHashCode();


    /**
     * Equality method that does not attempt to recursively resolve generic
     * TypeVariable when both arguments are recursive.
     */
    public boolean
    equalsNonRecursive( Object value );
}
