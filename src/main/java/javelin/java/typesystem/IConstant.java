package javelin.java.typesystem;

/**
 * Interface for storing literal data for final variables, fields etc.
 * String is not a primitive type, but the literals for String are accepted and stored
 * for such variables.
 */
public interface
IConstant
{
    /**
     * These codes share ITypeInfo's numbering for the same primitives. Byte (1) and short (3) have
     * no constant code, and TC_STRING takes 8, past the last primitive. The list is out of numeric
     * order, so check values rather than positions.
     */
    public static final int
        TC_BOOLEAN = 0,
        TC_INT     = 4,
        TC_LONG    = 5,
        TC_DOUBLE  = 7,
        TC_FLOAT   = 6,
        TC_CHAR    = 2,
        TC_STRING  = 8;

    /**
     * Gets the value wrapped in an instance of Object
     * @return Object that is valid instance of java primitive wrapper classes
     */
    public Object
    getValue();

    /**
     * Casts the constant to the given type code.
     * No type checking is performed. Use ITypeInfo methods for that.
     * @param destCode Type code to which to cast.
     * @return IConstant that is result of the conversion
     */
    public IConstant
    cast(int destCode);

    /**
     * Gets type code for constant.
     */
    public int
    getTypeCode(); 

    /**
     * Converts the constants value to a string value.
     * @return IConstant the constant value as a string constant.
     */
    public IConstant
    convertToString();

    /**
     * Checks if the constant fits in the type given.
     * @param typeCode type code to check if this can be converted to.
     * @return true if this fits in the type, false if it doesnt.
     */
    public boolean
    fits( int typeCode );
}
