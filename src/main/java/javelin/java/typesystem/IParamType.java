/*
 * A class type applied to type arguments, linked back to its generic declaration.
 */
package javelin.java.typesystem;

import java.util.List;

public interface
IParamType
    extends IClass
{
    List<ITypeInfo>
    getTypeArguments();

    boolean hasTypeArguments();

    IClass
    getTypeDeclaration();
}
