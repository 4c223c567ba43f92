/*
 * Describes a Java class, interface, enum or annotation type as both a declared entity and a type.
 * It exposes its supertypes, fields, methods, constructors, generic parameters and member types
 * for lookup by name or by parameter types. Callers can narrow a type through the kind predicates.
 * They can walk its hierarchy with the subclass and implementor checks, which accept either a Name
 * or an IClass.
 */
package javelin.java.typesystem;

import java.util.List;

/**
 * Interface to a single java class
 */
public interface IClass
    extends IDeclaredEntity, ITypeInfo
{
    //-------------------------------------------------------[getting classes]

    public boolean  isClass();
    public boolean  isInterface();
    public boolean  isEnum();
    public boolean  isAnnotation();
    public boolean  isInnerClass();

    //-----------------------------------------------------------[supertypes()]

    public IClass
    getSuperclass();

    public List<IClass>
    getInterfaces();

    /**
     * Overloaded so that a supertype can be tested by its Name alone or by an IClass already in
     * hand; isImplementorOf follows the same pairing.
     */
    public boolean
    isSubclassOf( Name typeName );

    public boolean
    isSubclassOf( IClass type );

    public boolean
    isImplementorOf( Name typeName );

    public boolean
    isImplementorOf( IClass type );


    //----------------------------------------------------------------[fields()]

    public List<IField>
    getFields();

    public IField
    getField(String id);


    //-------------------------------------------------------------[methods()]

    public List<IMethod>
    getMethods();

    public List<IMethod>
    getDeclaredMethods();

    public List<IMethod>
    getMethods( String id );

    public List<IMethod>
    getMethods( String id, int argCount, boolean includeVarargs );

    public IMethod
    getMethod( String id, List<ITypeInfo> paramTypes );

    public List<IMethod>
    getMethods( String id, List<ITypeInfo> paramTypes );

    public IMethod
    getMethod( String id );

    public boolean
    hasMethod( IMethod m );

    //--------------------------------------------------------[constructors()]

    public List<IMethod>
    getConstructors();

    public List<IMethod>
    getConstructors(int argCount);

    public IMethod
    getConstructor( List<? extends ITypeInfo> paramTypes );


    public ITypeInfo
    getElementType();

    //----------------------------------------------------------[generics()]

    public List<ITypeVariable>
    getTypeParameters();

    public boolean
    hasTypeParameters();

    public ITypeVariable
    getTypeParameter( String localName );

    /**
     * Returns the parameterized form of this class for the given type arguments, as with the
     * method-level reify on IMethod.
     */
    public IParamType
    reify( boolean curryArgs, ITypeInfo... typeArgs );

    //--------------------------------------------------------[member types()]

    public List<? extends IClass>
    getTypes();

    /**
     * Narrows the ITypeInfo lookup of member types to return IClass, as getTypes does for the
     * list.
     */
    public IClass
    getType( String localName );

    //----------------------------------------------------------------[types()]

    public static class
    Types
    {
        /**
         * Shared IClass instances for the primitive types, void, and the null, error and no-type
         * markers. These static fields are not final and hold null until assigned, so they must be
         * set before any code reads them.
         */
        public static IClass  BOOLEAN;
        public static IClass  BYTE;
        public static IClass  SHORT;
        public static IClass  INT;
        public static IClass  LONG;
        public static IClass  CHAR;
        public static IClass  FLOAT;
        public static IClass  DOUBLE;

        public static IClass  VOID;

        public static IClass  NULL;
        public static IClass  ERROR;
        public static IClass  NOTYPE;
    }
}
