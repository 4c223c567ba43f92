/*
 * Serves as both the declaration and the type of a class in the mirror API, over one IClass held
 * by the superclass. A parameterized class maps back to its generic declaration, methods are
 * listed from the type declaration, and the superclass is rewrapped through Utilities.
 */
package javelin.mirror;

import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.TypeVisitor;

import java.util.Collection;

import javelin.EnvironmentBuilder;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;

public class ClassDeclarationImpl extends TypeDeclarationImpl
implements ClassDeclaration, ClassType {

    ClassDeclarationImpl(IClass type, EnvironmentBuilder toolEnv) {
        super(type, toolEnv);
    }

    public int getInstanceType() {
        return 1;
    }

    /**
     * For a parameterized use such as Box<String>, the generic declaration is wrapped again and
     * cast; the assert expects kind code 1, the code this class reports. A class that is not
     * parameterized is its own declaration.
     */
    public ClassDeclaration getDeclaration() {
        IClass clazz = getType();
        if (clazz.isParameterizedClass()) {
            TypeDeclarationImpl gClass =
                Utilities.createReferenceType(((IParamType)clazz).getTypeDeclaration(), _toolEnv);
            assert gClass.getInstanceType() == 1;
            return (ClassDeclaration)gClass;
        }
        else
            return this;
    }

    public void accept(DeclarationVisitor visitor) {
        visitor.visitClassDeclaration(this);
    }

    public void accept(TypeVisitor visitor) {
        visitor.visitClassType(this);
    }

    public Collection<MethodDeclaration> getMethods() {
        // Methods are taken from getTypeDeclaration() rather than from the wrapped type itself.
        return getDeclaredMethods(getTypeDeclaration(), _toolEnv);
    }

    /**
     * With no superclass the result is null. A wrapper whose kind code is not 1 is replaced by a
     * ClassErrorType, so callers get a ClassType or null rather than a failed cast.
     */
    public ClassType getSuperclass() {
        ITypeInfo superType = ((IClass)_entity).getSuperclass();
        if (superType == null)
            return null;
        TypeDeclarationImpl mSuperType = Utilities.createReferenceType(superType, _toolEnv);
        if (mSuperType.getInstanceType() == 1)
            return (ClassType)mSuperType;
        else
            return new ErrorType.ClassErrorType(_toolEnv);
    }
}
