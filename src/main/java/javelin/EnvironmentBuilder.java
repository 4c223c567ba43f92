/*
 * Abstract resolver, owned by one CPL, that turns an ITypeInfo into an IClass; the one-argument
 * form returns null for null input and otherwise passes the fixed flag value 7 to the subclass.
 */
package javelin;

import com.bea.compiler.ICPL;

import javelin.java.typesystem.IClass;
import javelin.java.typesystem.ITypeInfo;

public abstract class EnvironmentBuilder {

    protected final CPL _cpl;

    protected EnvironmentBuilder ( final CPL cpl )
    {
        _cpl = cpl;
    }

    /**
     * Returns the CPL owning this builder.
     */
    public ICPL getCPL ( )
    {
        return _cpl;
    }
    
    public IClass getResolvedType(ITypeInfo type)
    {
        if (type == null)
            return null;
        
        return getResolvedType(type, 7);
    }
    
    public abstract IClass getResolvedType(ITypeInfo type, int rflags);    
    
}
