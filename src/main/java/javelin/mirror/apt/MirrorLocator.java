/*
 * Translates between the Javelin AST and type system of one source file and Mirror API
 * declarations, in both directions, through a wrapped IJavaLocator and the EnvironmentBuilder that
 * is handed to every wrapper it creates. The methods that take AST nodes ask the locator for the
 * declared entity and wrap it through Utilities or the *Impl constructors. The *AstNode methods
 * unwrap a Javelin Mirror object and ask the locator for its node, checking the node kind before
 * casting. With a null locator each query returns null, false or an empty list, or does nothing,
 * and the remaining methods forward straight to the locator.
 */
package javelin.mirror.apt;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.compiler.client.CodeHelper;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.java.IDeprecatedJavaLocator;
import com.bea.languages.java.IMirrorLocator;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IEnumConstant;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.IName;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.ExecutableDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.TypeMirror;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javelin.EnvironmentBuilder;
import javelin.java.IJavaLocator;
import javelin.java.JavaLocator;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.mirror.EnumConstantDeclarationImpl;
import javelin.mirror.ExecutableDeclarationImpl;
import javelin.mirror.FieldDeclarationImpl;
import javelin.mirror.MirrorImpl;
import javelin.mirror.ParameterDeclarationImpl;
import javelin.mirror.TypeDeclarationImpl;
import javelin.mirror.Utilities;

public final class MirrorLocator implements IMirrorLocator
{
     /**
      * The locator may be null, since every method checks for that before use; env is passed into
      * each Mirror wrapper so that the wrappers resolve further types against it.
      */
     public MirrorLocator(IJavaLocator locator, EnvironmentBuilder env)
    {
        _locator = locator;
        _env = env;
    }


    public EnumConstantDeclaration getEnumConstant(
        IEnumConstant constant)
    {
        // The same null-locator guard opens every query, so an instance without a locator answers
        // null instead of throwing.
        if (_locator == null)
        {
            return null;
        }

        IDeclaredEntity entity = _locator.getDeclaredEntity(constant);

        // An enum constant is also a field in the type system, so isEnumConstant splits the two
        // cases; getField rejects exactly these entities, so an entity is returned by at most one
        // of the two methods.
        if (entity != null && entity.isField() &&
            ((IField)entity).isEnumConstant())
        {
            return new EnumConstantDeclarationImpl((IField)entity, _env);
        }

        return null;
    }


    public FieldDeclaration getField(IFieldDeclaration decl)
    {
        if (_locator == null)
        {
            return null;
        }

        IDeclaredEntity entity = _locator.getDeclaredEntity(decl);

        if (entity != null && entity.isField() &&
            !((IField)entity).isEnumConstant())
        {
            return new FieldDeclarationImpl((IField)entity, _env);
        }

        return null;
    }


    public ExecutableDeclaration getExecutable(IMethodDeclaration decl)
    {
        if (_locator == null)
        {
            return null;
        }

        IDeclaredEntity entity = _locator.getDeclaredEntity(decl);

        // Constructors are accepted as well as methods, so both kinds of declaration go through
        // Utilities.createExecutable.
        if (entity != null && (entity.isMethod() || entity.isConstructor()))
        {
            IMethod method = (IMethod)entity;

            return Utilities.createExecutable(method, _env);
        }

        return null;
    }


    public ParameterDeclaration getParameter(IFormalParameter param)
    {
        if (_locator == null)
        {
            return null;
        }

        // The resolved type serves only as a check: a null result gives null, and the type itself
        // is not passed on. The wrapper records the current source file so that
        // getParameterAstNode can later tell whether the parameter belongs to this locator's file;
        // the cast assumes the locator is a JavaLocator.
        ITypeInfo type =
            (ITypeInfo)_locator.getDeclaredEntity(param.getParamType());

        if (type != null)
        {
            return new ParameterDeclarationImpl(param,
                ((JavaLocator)_locator).getSourceFile().getIFile().getFile(), _env);
        }

        return null;
    }


    public TypeMirror getExpressionType(IExpression expr)
    {
        if (_locator == null)
        {
            return null;
        }

        ITypeInfo type = (ITypeInfo)_locator.getDeclaredEntity(expr);

        return Utilities.createMirrorType(type, _env);
    }


    public TypeDeclaration getType(IName name)
    {
        if (_locator == null)
        {
            return null;
        }

        ILocator.INameInfo info = _locator.getNameInfo(name);

        if (info == null)
        {
            return null;
        }

        // 2: the name resolves to a type
        if (info.getType() == 2)
        {
            // Only reference types give a declaration; any other resolved type falls through to
            // the final null.
            ITypeInfo type = (ITypeInfo)info.get();

            if (type.isReferenceType())
            {
                TypeDeclarationImpl result =
                    Utilities.createReferenceType(type, _env);

                // 7: error type
                return result.getInstanceType() == 7 ?
                    null : result;
            }
        }

        return null;
    }


    public ILocator.INameInfo getNameInfo(IName name)
    {
        if (_locator == null)
        {
            return null;
        }

        ILocator.INameInfo info = _locator.getNameInfo(name);

        if (info == null)
        {
            return null;
        }

        // The -1 kind and null object remain for unhandled kinds such as 4 or anything above 5,
        // and also when a case rejects its entity; since every path that sets object also sets
        // nameType, the -1 is never returned.
        int nameType = -1;
        Object object = null;

        // map the locator's name kinds to the mirror name kinds
        switch (info.getType())
        {
            case 1:
                object = Utilities.createWrapper(info.get(), _env);
                nameType = 1;
                break;

            case 2:
            {
                ITypeInfo type = (ITypeInfo)info.get();

                // Type variables are checked first and become mirror kind 3, so a name resolving
                // to a type variable under locator kind 2 comes back as kind 3, while a class name
                // keeps kind 2. An error-type result leaves object null, which makes the whole
                // lookup return null.
                if (type.isTypeVariable())
                {
                    MirrorImpl result =
                        (MirrorImpl)Utilities.createMirrorType(type, _env);

                    object = result.getInstanceType() == 7 ?
                        null : result;

                    nameType = 3;
                    break;
                }

                if (type.isReferenceType())
                {
                    TypeDeclarationImpl result =
                        Utilities.createReferenceType(type, _env);

                    object = result.getInstanceType() == 7 ?
                        null : result;
                    nameType = 2;
                }

                break;
            }

            case 3:
            {
                IScope.IVariable var = (IScope.IVariable)info.get();

                // Only variables that are fields are reported, as kind 4; any other variable
                // leaves object null.
                if (var.isField())
                {
                    object = Utilities.createWrapper(var.getField(), _env);
                    nameType = 4;
                }

                break;
            }

            case 5:
            {
                IMethod method = (IMethod)info.get();

                // Unlike getExecutable, constructors are excluded here because only isMethod is
                // accepted.
                if (method.isMethod())
                {
                    object = Utilities.createWrapper(method, _env);
                    nameType = 5;
                }
                break;
            }

            default:
        }

        if (object == null)
        {
            return null;
        }

        // MirrorNameInfo asserts a non-null entity; the null check above is what keeps that
        // assertion true.
        return new MirrorNameInfo(nameType, object);
    }


    public TypeDeclaration getType(IClassDeclaration decl)
    {
        if (_locator == null)
        {
            return null;
        }

        IDeclaredEntity entity = _locator.getDeclaredEntity(decl);

        if (entity != null && entity.isType())
        {
            // Unlike getType(IName), this overload does not filter out error-type results.
            return Utilities.createReferenceType((ITypeInfo)entity, _env);
        }

        return null;
    }


    public IEnumConstant getEnumConstantAstNode(EnumConstantDeclaration tDecl)
    {
        if (_locator == null || tDecl == null)
        {
            return null;
        }

        if (tDecl instanceof EnumConstantDeclarationImpl)
        {
            IField field = ((EnumConstantDeclarationImpl)tDecl).getField();
            IAstNode node = _locator.getAstNode(field);

            // Only node kind 107 is cast; any other node, or none, gives null instead of a
            // ClassCastException.
            return node != null && node.getNodeType() == 107 ?
                (IEnumConstant)node : null;
        }

        // A declaration from another Mirror implementation carries no IField to look up, so it
        // throws instead of returning null; the other *AstNode methods and isNamedType act the
        // same way.
        throw new UnsupportedOperationException(
            "only applicable to javelin type system objects.  Found " +
            tDecl.getClass().getName());

    }


    public IFieldDeclaration getFieldAstNode(FieldDeclaration fDecl)
    {
        if (_locator == null || fDecl == null)
        {
            return null;
        }

        if (fDecl instanceof FieldDeclarationImpl)
        {
            IField field = ((FieldDeclarationImpl)fDecl).getField();
            IAstNode node = _locator.getAstNode(field);

            // Only node kind 10 is accepted, so a field whose node is of another kind yields null.
            return node != null && node.getNodeType() == 10 ?
                (IFieldDeclaration)node : null;
        }

        throw new UnsupportedOperationException(
            "only applicable to javelin type system objects.  Found " +
            fDecl.getClass().getName());
    }


    public IMethodDeclaration getMethodAstNode(
        ExecutableDeclaration eDecl)
    {
        if (_locator == null || eDecl == null)
        {
            return null;
        }

        if (eDecl instanceof ExecutableDeclarationImpl)
        {
            IMethod method = ((ExecutableDeclarationImpl)eDecl).getMethod();
            IAstNode node = _locator.getAstNode(method);

            // 11: method declaration, 14: constructor declaration
            return node == null || node.getNodeType() != 11 &&
                   node.getNodeType() != 14 ?
                null : (IMethodDeclaration)node;
        }

        throw new UnsupportedOperationException(
            "only applicable to javelin type system objects.  Found " +
            eDecl.getClass().getName());
    }


    public IFormalParameter getParameterAstNode(
        ParameterDeclaration pDecl)
    {
        if (_locator == null || pDecl == null)
        {
            return null;
        }

        if (pDecl instanceof ParameterDeclarationImpl)
        {
            // Parameter wrappers carry their own AST node, so no locator lookup is needed, only
            // the file check below.
            IFormalParameter paramAstNode =
                ((ParameterDeclarationImpl)pDecl).getFormalParameter();

            // we cannot have this do work across multiple top level classes.
            if (paramAstNode != null)
            {
                File file = ((ParameterDeclarationImpl)pDecl).getFile();
                // The == compares object identity, so the parameter matches only when getFile
                // returns the same File instance that getParameter stored in the wrapper; a
                // parameter recorded from another top-level file gives null.
                if (file == ((JavaLocator)_locator).getSourceFile().getIFile().getFile())
                {
                    return paramAstNode;
                }
            }
            return null;
        }

        throw new UnsupportedOperationException(
            "only applicable to javelin type system objects.  Found " +
            pDecl.getClass().getName());
    }


    public IClassDeclaration getTypeAstNode(TypeDeclaration tDecl)
    {
        if (_locator == null || tDecl == null)
        {
            return null;
        }

        if (tDecl instanceof TypeDeclarationImpl)
        {
            ITypeInfo clazz = ((TypeDeclarationImpl)tDecl).getTypeDeclaration();
            IAstNode node = _locator.getAstNode(clazz);

            // Only node kind 8 is cast; any other kind, or a type with no node, gives null.
            return node == null || node.getNodeType() != 8 ?
                null : (IClassDeclaration)node;
        }

        throw new UnsupportedOperationException(
            "only applicable to javelin type system objects.  Found " +
            tDecl.getClass().getName());
    }


    public IAst getAst()
    {
        return _locator == null ? null : _locator.getAst();
    }


    public boolean isNamedType(TypeDeclaration decl)
    {
        if (_locator == null || decl == null)
        {
            return false;
        }

        if (decl instanceof TypeDeclarationImpl)
        {
            ITypeInfo clazz = ((TypeDeclarationImpl)decl).getTypeDeclaration();

            // A type counts as named when the locator's getClass finds a class for its type info.
            return _locator.getClass(clazz) != null;
        }

        throw new UnsupportedOperationException(
            "only applicable to javelin type system objects.  Found " +
            decl.getClass().getName());
    }


    public Collection<TypeDeclaration> getNamedTypes()
    {
        if (_locator == null)
        {
            return Collections.emptyList();
        }

        // The locator is expected to return a non-null collection; an empty one returns early
        // without allocating a list.
        Collection<? extends IClass> namedTypes = _locator.getNamedTypes();

        if (namedTypes.isEmpty())
        {
            return Collections.emptyList();
        }

        Collection<TypeDeclaration> result =
            new ArrayList<TypeDeclaration>(namedTypes.size());

        for (Iterator<? extends IClass> it = namedTypes.iterator(); it.hasNext();)
        {
            IClass type = it.next();
            TypeDeclarationImpl decl = Utilities.createReferenceType(type, _env);

            // Error types are dropped, so the result can be shorter than namedTypes: three named
            // types of which one is an error type give a list of two.
            if (decl.getInstanceType() != 7)
            {
                result.add(decl);
            }
        }

        return result;
    }


    public DiagnosticList getDiagnosticList(boolean aggregateUpstream)
    {
        if (_locator == null)
        {
            return null;
        }

        // aggregateUpstream is passed through unchanged; with no locator the caller gets null, not
        // an empty list.
        return _locator.getDiagnosticList(aggregateUpstream);
    }


    public ILanguage getLanguage()
    {
        return _locator == null ? null : _locator.getLanguage();
    }


    public CodeHelper createCodeHelper(IHelperEnvironment env)
    {
        return _locator == null ? null : _locator.createCodeHelper(env);
    }


    public ICheckResult getCheckResult()
    {
        return _locator == null ? null : _locator.getCheckResult();
    }


    public Object getCookie(Object key)
    {
        return _locator == null ? null : _locator.getCookie(key);
    }


    public void setCookie(Object key, Object cookie)
    {
        if (_locator == null)
        {
            return;
        }

        _locator.setCookie(key, cookie);
    }


    /**
     * Returns the raw locator, possibly null, so callers can bypass the Mirror wrapping.
     */
    public IDeprecatedJavaLocator getJavaLocator()
    {
        return _locator;
    }

    /**
     * Immutable pair of a mirror name kind and its Mirror wrapper; unlike the locator's own
     * INameInfo, get returns the wrapper rather than the type system object.
     */
    private static class MirrorNameInfo implements ILocator.INameInfo
    {
        MirrorNameInfo(int type, Object entity)
        {
            assert entity != null;
            _type = type;
            _entity = entity;
        }


        public int getType()
        {
            return _type;
        }


        public Object get()
        {
            return _entity;
        }


        private int _type;
        private Object _entity;
    }


    /**
     * Package-private and final, so each instance stays bound to one locator and one environment
     * for its lifetime.
     */
    final EnvironmentBuilder _env;
    final IJavaLocator _locator;
}
