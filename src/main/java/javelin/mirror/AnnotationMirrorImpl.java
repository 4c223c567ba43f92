/*
 * Provides the mirror-API view of one use of an annotation, wrapping an IAnnotation together with
 * the tool environment. getAnnotationType resolves the annotation's class to its declaration
 * mirror, or falls back to an error type. getElementValues pairs each explicitly written element
 * with a value wrapper that carries source information when it is available. equals and hashCode
 * go only by the wrapped IAnnotation, which lets AnnotationInvocationHandler compare proxies
 * through it. getPosition reports the annotation's source range when it can be located.
 */
package javelin.mirror;

import com.bea.compiler.IAstNode;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.AnnotationValue;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.util.SourcePosition;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javelin.EnvironmentBuilder;
import javelin.java.IJavaLocator;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;

import workshop.util.LinkedArrayMap;

public class AnnotationMirrorImpl extends MirrorImpl implements AnnotationMirror
{

    private final IAnnotation _annotationInstance;
    private final EnvironmentBuilder _toolEnv;

    public AnnotationMirrorImpl(IAnnotation annotation, EnvironmentBuilder toolEnv)
    {
        _annotationInstance = annotation;
        _toolEnv = toolEnv;
    }

    public int getInstanceType()
    {
        return 15;
    }

    public AnnotationType getAnnotationType()
    {
        IClass type = _annotationInstance.getAnnotationType();
        TypeDeclarationImpl result = Utilities.createReferenceType(type, _toolEnv);
        // Any reference type whose instance type is not 3, the annotation declaration, yields the
        // annotation error type instead of failing a cast.
        return result.getInstanceType() == 3 ? (AnnotationType) result : new ErrorType.AnnotationErrorType(_toolEnv);
    }

    public Map<AnnotationTypeElementDeclaration, AnnotationValue> getElementValues()
    {
        IJavaLocator locator = Utilities.getLocator(_toolEnv);
        List members = _annotationInstance.getAnnotationMembers();

        if (members.isEmpty())
            return Collections.emptyMap();

        // Sizes the map above the member count: for example, 3 members give 3 * 4 / 3 + 1 = 5.
        Map<AnnotationTypeElementDeclaration, AnnotationValue> results = new LinkedArrayMap(members.size() * 4 / 3 + 1);
        IDeclaredEntity annotated = _annotationInstance.getDeclaration();
        IFile ifile = null;

        if (annotated != null)
        {
            ITypeInfo type;

            // The source file comes from the annotated entity itself when it is a type, and
            // otherwise from its outer type. It is used only when that type comes from source.
            if (annotated.isType())
                type = (ITypeInfo) annotated;
            else
                type = annotated.getOuterType();

            if (type != null && type.isSource())
                ifile = type.getDeclaringFile().getIFile();
        }

        // Element methods are looked up by name on the resolved annotation type, which the keys
        // below are built from.
        IClass type = _toolEnv.getResolvedType(_annotationInstance.getAnnotationType());

        for (int i = 0, size = members.size(); i < size; i++)
        {
            IAnnotationValue annoValue = (IAnnotationValue) members.get(i);

            // Null entries and defaulted values are both skipped, so the map holds only elements
            // written out explicitly.
            if (annoValue == null)
                continue;

            if (annoValue.isDefault())
                continue;

            IAstNode node = locator == null ? null : locator.getAstNode(annoValue);
            IMethod method = type.getMethod(annoValue.getName());
            // Keys and values are new wrapper objects on every call.
            AnnotationTypeElementDeclaration key = new AnnotationElementDeclarationImpl(method, _toolEnv);
            AnnotationValue value = new AnnotationValueImpl(annoValue, node, ifile, _toolEnv);

            results.put(key, value);
        }

        return results;
    }

    public IAnnotation getAnnotationInstance()
    {
        return _annotationInstance;
    }

    public EnvironmentBuilder getToolEnvironment()
    {
        return _toolEnv;
    }

    public String toString()
    {
        // Prints as "@" followed by the type's display name, for example "@Foo".
        return "@" + _annotationInstance.getAnnotationType().getDisplayName();
    }

    public boolean equals(Object obj)
    {
        // The tool environment plays no part; two mirrors are equal when they wrap equal
        // IAnnotations.
        if (obj instanceof AnnotationMirrorImpl)
            return _annotationInstance.equals(((AnnotationMirrorImpl) obj)._annotationInstance);

        return false;
    }

    public int hashCode()
    {
        return _annotationInstance.hashCode();
    }

    /**
     * Null when there is no locator, no AST node for the annotation, no annotated entity (an
     * annotation of a parameter), or the annotated type is not from source.
     */
    public SourcePosition getPosition()
    {
        IJavaLocator locator = Utilities.getLocator(_toolEnv);

        if (locator == null)
            return null;

        IAstNode node = locator.getAstNode(_annotationInstance);

        if (node == null)
            return null;

        IDeclaredEntity annotatedEntity = _annotationInstance.getDeclaration();
        ITypeInfo type;

        if (annotatedEntity == null)
            return null;
        if (annotatedEntity.isType())
            type = (ITypeInfo) annotatedEntity;
        else
            type = annotatedEntity.getOuterType();

        if (type != null && type.isSource())
        {
            // The offsets come from the AST node, the line table from the locator's token stream,
            // and the file from the annotated type's declaring file.
            return new SourcePositionImpl(
                node.getStartingOffset(), node.getEndingOffset(),
                locator.getAst().getTokenStream().getAbsoluteLineInfo(),
                type.getDeclaringFile().getIFile().getFile());
        }
        return null;
    }
}
