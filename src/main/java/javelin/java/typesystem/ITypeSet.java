package javelin.java.typesystem;

import com.bea.compiler.ICPL;

/**
 * Interface for any sets of types.
 */
public interface ITypeSet
{
    /**
     * The result depends on the ICPL passed in, so one set can serve several.
     */
    public ITypeInfo
    getType( ICPL cpl );

    public int
    size(); 
}
