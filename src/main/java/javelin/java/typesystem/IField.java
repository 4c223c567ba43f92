package javelin.java.typesystem;

/**
 * Interface to a field.
 */
public interface
IField
    extends IDeclaredEntity
{
    public ITypeInfo
    getType();


    public boolean
    isTransient();


    public boolean
    isVolatile();


    /**
     * Field.isConstant and getConstant throw IllegalStateException until constants are resolved,
     * so check isResolvedConstants first. Enum constants report false without that check.
     */
    public boolean
    isConstant();


    public boolean
    isEnumConstant();


    public IConstant
    getConstant();


    public boolean
    isResolvedConstants();

    //----------------------------------------------------------------[generics]

    public boolean isParameterizedField();

    //========================================================================[IParamField]

    /**
     * Represents a field with type arguments.
     */
    public static interface
    IParamField
        extends IField
    {
        /**
         * Returns the declared field corresponding to this parameterized field.
         */
        IField
        getDeclaredField();
    }
}
