/*
 * Provides the mirror-API view of one element of an annotation type, reusing the
 * method-declaration view and reporting its own instance type for checks elsewhere.
 * getDeclaringType narrows the inherited declaring type to the annotation declaration, returning
 * null for any other kind of type. getDefaultValue wraps the method's stored default together with
 * its AST node and source file, whenever those can be found.
 */
package javelin.mirror;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.AnnotationValue;
import com.sun.mirror.util.DeclarationVisitor;

import javelin.EnvironmentBuilder;
import javelin.java.IJavaLocator;
import javelin.java.typesystem.IMethod;

public class AnnotationElementDeclarationImpl
    extends MethodDeclarationImpl
    implements AnnotationTypeElementDeclaration
{
    public AnnotationElementDeclarationImpl(IMethod method, EnvironmentBuilder toolEnv)
    {
        super(method, toolEnv);
    }

    public int getInstanceType()
    {
        return 11;
    }

    public void accept(DeclarationVisitor visitor)
    {
        visitor.visitAnnotationTypeElementDeclaration(this);
    }

    public AnnotationDeclarationImpl getDeclaringType()
    {
        TypeDeclarationImpl outer = super.getDeclaringType();
        // Returns null instead of casting when the declaring type is not an annotation
        // declaration, that is, when its instance type is not 3.
        return outer.getInstanceType() == 3 ? (AnnotationDeclarationImpl) outer : null;
    }

    public AnnotationValue getDefaultValue()
    {
        IMethod method = getMethod();

        // Elements without a default return null, and no value wrapper is built for them.
        if (method.getDefaultValue() == null)
            return null;

        IFile ifile;
        // A file is attached only when the declaring type comes from source; for other types it
        // stays null.
        if (method.getOuterType() != null && method.getOuterType().isSource())
            ifile = method.getOuterType().getDeclaringFile().getIFile();
        else
            ifile = null;

        IJavaLocator locator = Utilities.getLocator(_toolEnv);
        // When there is no locator, or no AST node for the method, a null node is passed on, and
        // the value is built without source information.
        IMethodDeclaration methodDeclAstNode = locator == null ? null : (IMethodDeclaration) locator.getAstNode(method);
        IAstNode node = methodDeclAstNode == null ? null : methodDeclAstNode.getDefaultValue();

        return new AnnotationValueImpl(method.getDefaultValue(), node, ifile, _toolEnv);
    }
}
