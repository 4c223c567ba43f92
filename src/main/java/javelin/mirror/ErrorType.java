/*
 * Stands in for a type that could not be resolved, built over IClass.Types.ERROR. It answers every
 * query with an empty collection or null and ignores declaration visitors. Its nested subclasses
 * add the class, enum, interface and annotation type interfaces, so a caller expecting one of
 * those can still be given an error value, as ClassDeclarationImpl.getSuperclass does.
 */
package javelin.mirror;

import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.EnumType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.TypeVisitor;

import java.util.Collection;
import java.util.Collections;

import javelin.EnvironmentBuilder;
import javelin.java.typesystem.IClass;

public class ErrorType extends TypeDeclarationImpl {
    ErrorType(EnvironmentBuilder env) {
        super(IClass.Types.ERROR, env);
    }

    public int getInstanceType() {
        return 7;
    }

    /**
     * Type visitors see an error type as a plain declared type.
     */
    public void accept(TypeVisitor visitor) {
        visitor.visitDeclaredType(this);
    }

    public Collection<? extends MethodDeclaration> getMethods() {
        return Collections.emptyList();
    }

    public Collection<TypeMirror> getActualTypeArguments() {
        return Collections.emptyList();
    }

    public DeclaredType getContainingType() {
        return null;
    }

    public Collection<InterfaceType> getSuperinterfaces() {
        return Collections.emptyList();
    }

    /**
     * Declaration visitors are not called at all for an error type.
     */
    public void accept(DeclarationVisitor visitor) {
    }

    /**
     * Used where a ClassType is required, with no declaration and no superclass.
     */
    public static class ClassErrorType extends ErrorType implements ClassType {
        public ClassErrorType(EnvironmentBuilder env) {
            super(env);
        }

        public ClassDeclaration getDeclaration() {
            return null;
        }

        public ClassType getSuperclass() {
            return null;
        }

    }

    /**
     * Narrows getDeclaration to EnumDeclarationImpl, and it still returns null.
     */
    public static class EnumErrorType extends ClassErrorType implements EnumType {
        public EnumErrorType(EnvironmentBuilder env) {
            super(env);
        }

        public EnumDeclarationImpl getDeclaration() {
            return null;
        }
    }

    public static class InterfaceErrorType extends ErrorType implements InterfaceType {
        public InterfaceErrorType(EnvironmentBuilder env) {
            super(env);
        }

        public InterfaceDeclaration getDeclaration() {
            return null;
        }
    }

    /**
     * Narrows getDeclaration to AnnotationDeclarationImpl, and it still returns null.
     */
    public static class AnnotationErrorType extends InterfaceErrorType implements AnnotationType {
        public AnnotationErrorType(EnvironmentBuilder env) {
            super(env);
        }

        public AnnotationDeclarationImpl getDeclaration() {
            return null;
        }
    }

    /**
     * Reports the same code 7 as getInstanceType.
     */
    public int getDeclarationType() {
        return 7;
    }

    public TypeDeclaration getDeclaration() {
        return null;
    }
}
