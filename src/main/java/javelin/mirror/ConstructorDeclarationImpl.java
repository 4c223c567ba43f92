/*
 * Mirror-API declaration of a constructor over one IMethod, built on the executable-declaration
 * support; it adds only its kind code, visitor dispatch and a name taken from the declaring type.
 */
package javelin.mirror;

import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.util.DeclarationVisitor;

import javelin.EnvironmentBuilder;
import javelin.java.typesystem.IMethod;

public class ConstructorDeclarationImpl extends ExecutableDeclarationImpl
implements ConstructorDeclaration {

    public ConstructorDeclarationImpl(IMethod method, EnvironmentBuilder toolEnv) {
        // The superclass takes the environment first, and asserts that the method's annotations
        // are already resolved.
        super(toolEnv, method);
    }
    
    public int getInstanceType() {
        return 10;
    }
    
    public void accept(DeclarationVisitor visitor) {
        visitor.visitConstructorDeclaration(this);
    }

    /** The simple name of the constructor's class, as the mirror API asks. */
    public String getSimpleName() {
        return getDeclaringType().getSimpleName();
    }
}
