/*
 * A generic type variable modelled as an IClass, giving its bounds, optional lower bound and the
 * declaration that introduces it.
 */
package javelin.java.typesystem;

import java.util.List;

/**
 * Interface to type variables.
 */
public interface
ITypeVariable
    extends IClass
{
    //---------------------------------------------------------[member methods]

    // type variable info
    public List<IClass>
    getBounds();

    public boolean
    hasDeclaredBounds();

    public IDeclaredEntity
    getGenericDeclaration();

    public String
    getLocalName();

    public IClass
    getFirstBound();

    public boolean
    hasClassBound();

    public boolean
    hasLowerBound();

    public IClass
    getLowerBound();
}
