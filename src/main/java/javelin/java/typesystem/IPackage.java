package javelin.java.typesystem;

/**
 * Interface to a package.
 */
public interface
IPackage
{
    //---------------------------------------------------------[member methods]

    // package info
    public Name
    getName();

    public String
    getLocalName();

    public IPackage
    getParentPackage();

    // child access
    public ITypeSet[]
    getTypeSets();

    /**
     * A type set can hold more than one type, and ITypeSet.getType picks one for a given ICPL.
     */
    public ITypeSet
    getTypeSet( String name );

    public IPackage[]
    getSubPackages();

    public IPackage
    getSubPackage( String name );
}
