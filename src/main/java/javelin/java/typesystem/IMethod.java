package javelin.java.typesystem;

import java.util.List;

/**
 * A single method of a class
 */
public interface IMethod
    extends IDeclaredEntity
{
    /**
     * Constructors share this interface, since IClass.getConstructors returns IMethod.
     * isConstructor tells the two apart.
     */
    public ITypeInfo
    getReturnType();

    public List<ITypeInfo>
    getExceptionTypes();

    public List<ITypeInfo>
    getParameterTypes();

    public List<String>
    getParameterNames();

    public int
    getParameterCount();

    public boolean
    isSynchronized();


    public boolean
    isNative();

    /**
     * A varargs method can take more arguments than it declares, which is why IClass.getMethods
     * has an includeVarargs switch.
     */
    public boolean
    isVarArgs();

    /**
     * In Java, only annotation-type elements declare a default value.
     */
    public boolean
    hasDefaultValue();

    public Object
    getDefaultValue();

    /**
     * @return True if other is less specific than this. ie. if
     * other is binary compatible to this.
     */
    public boolean
    isMoreRestrictive(IMethod other);

    /**
     * This compares parameter types, while acceptsNArguments below checks only the count.
     */
    public boolean
    hasParamTypes( List<? extends ITypeInfo> argTypes );

    /**
     * @return True if the nr of parameters in the method is the same as the
     * nr of arguments given. Note, must still use isAssignableTo to see if
     * the types fit!
     */
    public boolean
    acceptsNArguments( int nr );

    /**
     * @return full signature String of the method
     */
    public String
    getSignature();

    public boolean
    isParameterizedMethod();

    //----------------------------------------------------------------[generic]

    public boolean isDeclaredMethod();

    public boolean isRaw();

    /**
     * Returns the generic type parameters for this method
     */
    public List<ITypeVariable>
    getTypeParameters();

    /**
     * Returns true if this method has generic type parameters
     */
    public boolean
    hasTypeParameters();

    /**
     * Returns the generic type parameter for this method for this name, null
     * if not found
     */
    public ITypeVariable
    getTypeParameter( String localName );

    /**
     * Returns a parameterized method, where the given type args are used as
     * replacements for the parameterized parameters of the generic method.
     */
    public IParamMethod
    reify( boolean curryArgs, ITypeInfo... typeArgs );

    /**
     * The class that contains this method.
     */
    public IClass
    getContainingClass();

    //=====================================================================[IParamMethod]

    /**
     * A parameterized index to method for a given List of parameter type
     * arguments.
     */
    public interface
    IParamMethod
        extends IMethod
    {
        /**
         * Return the parameter type arguments of this method.
         */
        public List<ITypeInfo>
        getTypeArguments();

        /**
         * Returns the declared method for this parameterized method
         */
        IMethod
        getDeclaredMethod();
    }
}
