package javelin.java.typesystem;

import java.util.List;

/**
 * Interface to a declared entity: a type, field or method.
 */
public interface IDeclaredEntity
{
    /**
     * Access values 0 to 3 are a number in the low two bits, not separate bits. PUBLIC is 0, so
     * read access through getAccess() rather than by masking. The remaining constants are single
     * bits from 0x0004 up, combined by OR. For example, PRIVATE|STATIC|FINAL gives 0x3|0x4|0x10 =
     * 0x17. LAST equals SYNTHETIC, the highest bit used, and Field adds its own bits from 0x10000.
     */
    public static final int
        PUBLIC       = 0,
        PROTECTED    = 1,
        PACKAGE      = 2,
        PRIVATE      = 3,

        STATIC       = 0x0004,
        ABSTRACT     = 0x0008,
        FINAL        = 0x0010,
        NATIVE       = 0x0020,
        SYNCHRONIZED = 0x0040,
        TRANSIENT    = 0x0080,
        VOLATILE     = 0x0100,
        STRICTFP     = 0x0200,
        DEPRECATED   = 0x0400,
        SYNTHETIC    = 0x0800,
        LAST         = 0x0800;


    //----------------------------------------------------------------[access]

    /**
     * @return sum of flags for declared entity
     */
    public int
    getModifiers();

    public boolean
    isPublic();

    public boolean
    isProtected();

    public boolean
    isPackage(); 

    public boolean
    isPrivate();

    /**
     * @return one of PUBLIC, PROTECTED, PACKAGE or PRIVATE constants
     */
    public int
    getAccess();

    //-----------------------------------------------------------------[owners]

    /**
     * @return id of the entity
     */
    public String
    getID();

    /**
     * @return class containing the entity declaration
     */
    public IClass
    getOuterClass();

    /**
     * @return class containing the entity declaration
     */
    public ITypeInfo
    getOuterType();

    /**
     * @return top type containing the entity declaration
     */
    public ITypeInfo
    getTopType();

    public boolean
    isAccessibleFrom( ITypeInfo type );

    public boolean
    isAccessibleFrom( ITypeInfo type, int access );

    public boolean
    isAccessibleFrom( IPackage pkg );

    public boolean
    isType();

    //----------------------------------------------------------------[checks]

    public boolean
    isField();

    public boolean
    isMethod();

    public boolean
    isConstructor();

    public boolean
    isSynthetic();

    //-----------------------------------------------------------[annotations]

    public List<? extends IAnnotation>
    getAnnotations();

    public IAnnotation
    getAnnotation( Name name );

    //----------------------------------------------------------------[info()]

    public boolean
    isAbstract();

    public boolean
    isStatic();

    public boolean
    isFinal();

    public boolean
    isStrictFP();

    public boolean
    isDeprecated();

    //---------------------------------------------------------------[resolve]

    /**
     * @return True if this entity cannot be resolved unambiguously.
     */
    public boolean
    isAmbiguous();
}
