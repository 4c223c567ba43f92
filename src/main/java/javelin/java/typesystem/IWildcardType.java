package javelin.java.typesystem;

public interface 
IWildcardType
    extends IClass
{
    /**
     * Get the bounding type for this wildcard generic.
     */
    public IClass
    getBound();

    /**
     * Returns true if a bound type has been declared for this wildcard generic.
     */
    public boolean
    hasBound();

    public boolean
    hasLowerBound();

    public boolean
    hasUpperBound();

    public BoundKind
    getBoundKind();

    //===================================================================[BoundKind]

    public static enum
    BoundKind
    {
        /**
         * A bounded wildcard of the form ? extends BoundType.
         */
        EXTENDS
        ( "? extends " ),
        /**
         * A bounded wildcard of the form ? super boundType.
         */
        SUPER
        ( "? super " ),
        /**
         * A wildcard of the form ?.
         */
        UNBOUND
        ( "?" );

        /**
         * The trailing space lets a bound name be appended directly: "? extends " + "Number" gives
         * "? extends Number".
         */
        BoundKind( final String name )
        {
            _name = name;
        }

        /**
         * This returns the prefix, not the constant name, so valueOf(toString()) fails. Use name()
         * for "EXTENDS".
         */
        public String
        toString()
        {
            return _name;
        }

        private final String _name;
    }
}
