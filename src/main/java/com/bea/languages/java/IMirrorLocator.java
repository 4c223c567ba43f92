/*
 * Links a parsed AST to Mirror API declarations. Each AST kind (class, field, enum constant,
 * method, formal parameter) has a lookup to its declaration and a reverse lookup from the
 * declaration back to its node. It also resolves names and expression types, lists the named
 * types, hands out the diagnostics, and reaches the older locator through getJavaLocator.
 */
package com.bea.languages.java;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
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

import java.util.Collection;

public interface IMirrorLocator extends ILocator
{
    IAst getAst();
    ILanguage getLanguage();
    DiagnosticList getDiagnosticList(boolean clearFlag);

    TypeDeclaration getType(IClassDeclaration astNode);
    FieldDeclaration getField(IFieldDeclaration astNode);    
    EnumConstantDeclaration getEnumConstant(IEnumConstant astNode);    
    /**
     * Returns the general ExecutableDeclaration, and getMethodAstNode accepts that same type to go
     * back to the node.
     */
    ExecutableDeclaration getExecutable(IMethodDeclaration astNode);
    ParameterDeclaration getParameter(IFormalParameter astNode);

    TypeDeclaration getType(IName identifier);
    ILocator.INameInfo getNameInfo(IName identifier);
    TypeMirror getExpressionType(IExpression expr);

    IClassDeclaration getTypeAstNode(TypeDeclaration t);
    IMethodDeclaration getMethodAstNode(ExecutableDeclaration a);
    IFormalParameter getParameterAstNode(ParameterDeclaration pd);
    IFieldDeclaration getFieldAstNode(FieldDeclaration f);
    IEnumConstant getEnumConstantAstNode(EnumConstantDeclaration e);

    Collection<TypeDeclaration> getNamedTypes();
    boolean isNamedType(TypeDeclaration t);

    IDeprecatedJavaLocator getJavaLocator();

    /**
     * These codes differ from the older locator's: here 3 is a parameter, 4 a field and 5 a
     * method, while IDeprecatedJavaLocator uses 3 for a variable, 4 for a method and 5 for a
     * resolved method. Codes from the two locators must not be mixed.
     */
    interface IMirrorNameInfo extends ILocator.INameInfo {
        final static int TYPE_PACKAGE = 1;
        final static int TYPE_USERTYPE = 2;
        final static int TYPE_PARAMETER = 3;
        final static int TYPE_FIELD = 4;
        final static int TYPE_METHOD = 5;
    }
}
