/*
 * Shared base for method and constructor declarations in the mirror API, wrapping one IMethod held
 * as the entity of the member-declaration superclass. Type parameters, thrown types and position
 * come from the type system through Utilities. Parameter declarations and parameter type text
 * prefer the method's AST node from the locator, so source spelling is kept; without a locator
 * they fall back to the resolved types. Constructing one asserts that the method's annotations are
 * already resolved.
 */
package javelin.mirror;

import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.IType;
import com.sun.mirror.declaration.ExecutableDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.util.SourcePosition;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javelin.EnvironmentBuilder;
import javelin.java.IJavaLocator;
import javelin.java.typesystem.DeclaredEntity;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;

public abstract class ExecutableDeclarationImpl extends MemberDeclarationImpl
implements ExecutableDeclaration {

    protected ExecutableDeclarationImpl(EnvironmentBuilder toolEnv, IMethod method) {
        super(toolEnv, method);
        // Checked only when assertions are enabled.
        assert ((DeclaredEntity)method).isResolvedAnnotations()
            : "method " + method.getID() + " is not resolved through annotation.";

    }

    /**
     * Each type variable is wrapped in declaration order; the cast relies on Utilities returning a
     * TypeParameterDeclaration for an ITypeVariable.
     */
    public Collection<TypeParameterDeclaration> getFormalTypeParameters() {
        IMethod method = getMethod();
        List typeParams = method.getTypeParameters();
        List<TypeParameterDeclaration> result = new ArrayList<TypeParameterDeclaration>(typeParams.size());
        int size = typeParams.size();
        for (int i = 0; i < size; i++) {
            ITypeVariable typeVar = (ITypeVariable)typeParams.get(i);
            TypeParameterDeclaration decl = (TypeParameterDeclaration)Utilities.createMirrorType(typeVar, _toolEnv);
            result.add(decl);
        }
        return result;
    }

    /**
     * Returns the unerased parameter types as a 1 to 1 ordered list.
     */
    public Collection<String> getParameterTypeNames () {
        // Without a locator, the resolved types' names; empty when there is no AST node for the method.
        IJavaLocator locator = getLocator(); 
        if (locator == null) {
            Collection<String> names = new ArrayList<String>();
            for (ITypeInfo type : getMethod().getParameterTypes())
                names.add(type.getDisplayName());
            return names;
        }
        // The locator maps this method's entity to its declaration node, from which the parameter
        // nodes are read.
        IMethodDeclaration decl = (IMethodDeclaration)locator.getAstNode(_entity);

        if (decl == null) { 
            return Collections.EMPTY_LIST;
        }

        List paramNodes = decl.getParameters();

        if(paramNodes.isEmpty()) { 
            return Collections.emptyList();
        }
        final int len = paramNodes.size();

        Collection<String> result = new ArrayList<String> (len);

        for (int i = 0; i < len; i++) { 
            IFormalParameter formal = (IFormalParameter) paramNodes.get(i);
            IType type = formal.getParamType();
            // A formal with no type node adds null rather than being skipped, which keeps the list
            // aligned one to one with the parameters.
            if(type == null) {
                result.add(null);
            } else {
                result.add(type.toString());
            }
        }
        return result;
    }

    /**
     * Prefers AST-backed parameters when the locator finds the method's node, passing the
     * declaring file when the outer type comes from source; otherwise each parameter is built from
     * the type system's name and type at the same index.
     */
    public Collection<ParameterDeclaration> getParameters() {
        IJavaLocator locator = getLocator(); 
        IMethodDeclaration decl = locator == null ? null : 
            (IMethodDeclaration)locator.getAstNode(_entity);
        ITypeInfo outerType = getMethod().getOuterType();
        // A file is known only for an outer type from source; for any other outer type the file is
        // null.
        File file = outerType != null && outerType.isSource() ? 
           outerType.getDeclaringFile().getIFile().getFile() : null;
        boolean hasAstNode = decl != null;

        List paramNodes = hasAstNode ? decl.getParameters() : null;
        List paramNames = getMethod().getParameterNames();

        // No parameter names means no parameters, even when an AST node exists.
        if (paramNames.isEmpty()) {
            return Collections.emptyList();
        }

        List paramTypes = getMethod().getParameterTypes();
        if(hasAstNode && paramNodes.size() != paramNames.size()) {
            // AST and type system disagree on the parameter count
            return Collections.emptyList();
        }

        List<ParameterDeclaration> result = new ArrayList<ParameterDeclaration> (paramNames.size());
        int size = paramNames.size();
        // Example: a method with two parameters and a matching two-node AST gets two AST-backed
        // declarations; without a node it gets two declarations built from names[i] and types[i].
        for (int i = 0; i < size; i++) {
            String name = (String)paramNames.get(i);
            ITypeInfo type = (ITypeInfo) paramTypes.get(i);
            if(hasAstNode) {
                result.add(new ParameterDeclarationImpl((IFormalParameter)paramNodes.get(i), file, _toolEnv));
            } else {
                result.add(new ParameterDeclarationImpl(name, type, _toolEnv));
            }
        }
        return result;
    }

    public SourcePosition getPosition() {
        // The position is resolved through the method's outer type together with the method
        // entity.
        return getPosition(((IMethod)_entity).getOuterType(), _entity, _toolEnv);
    }

    /**
     * Each declared exception is wrapped in order, and the cast relies on Utilities returning a
     * ReferenceType for it; with no exceptions the shared empty list is returned.
     */
    public Collection<ReferenceType> getThrownTypes() {
        List throwList = getMethod().getExceptionTypes();
        int size = throwList.size();
        if (size == 0)
            return Collections.emptyList();
        List<ReferenceType> result = new ArrayList<ReferenceType>(size);
        for (int i = 0; i < size; i++) {
            ReferenceType refType = (ReferenceType) Utilities.createMirrorType((ITypeInfo)throwList.get(i), _toolEnv);
            result.add(refType);
        }
        return result;
    }

    public boolean isVarArgs() {
        return getMethod().isVarArgs();
    }

    public IMethod getMethod() {
        return (IMethod)_entity;
    }

    @Override
    public String toString() {
        // The text form comes from the entity's own format().
        return ((DeclaredEntity)getMethod()).format();
    }
}
