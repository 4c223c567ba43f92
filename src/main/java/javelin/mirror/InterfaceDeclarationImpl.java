/*
 * Mirror-API declaration and type of an interface over one IClass, parallel to the class version:
 * a parameterized use maps back to its generic declaration, and methods are listed from the type
 * declaration.
 */
package javelin.mirror;

import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.TypeVisitor;

import java.util.Collection;

import javelin.EnvironmentBuilder;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IParamType;

public class InterfaceDeclarationImpl extends TypeDeclarationImpl
implements InterfaceDeclaration, InterfaceType {

    InterfaceDeclarationImpl(IClass type, EnvironmentBuilder toolEnv) {
        super(type, toolEnv);
    }

    public int getInstanceType() {
        return 2;
    }

    /**
     * A parameterized use is rewrapped from getTypeDeclaration() of the IParamType. The assert
     * expects kind code 2, the code this class reports, so the cast holds; an interface that is
     * not parameterized is its own declaration.
     */
    public InterfaceDeclaration getDeclaration() {
        IClass clazz = getType();
        if (clazz.isParameterizedClass()) {
            TypeDeclarationImpl gClass =
                Utilities.createReferenceType(((IParamType)clazz).getTypeDeclaration(), _toolEnv);
            assert gClass.getInstanceType() == 2;
            return (InterfaceDeclaration)gClass;
        }
        else
            return this;
    }

    public void accept(DeclarationVisitor visitor) {
        visitor.visitInterfaceDeclaration(this);
    }

    public void accept(TypeVisitor visitor) {
        visitor.visitInterfaceType(this);
    }

    /**
     * Methods come from getTypeDeclaration() of the wrapped class through the shared
     * getDeclaredMethods helper, as for classes.
     */
    public Collection<? extends MethodDeclaration> getMethods() {
        return getDeclaredMethods(getTypeDeclaration(), _toolEnv);
    }

}
