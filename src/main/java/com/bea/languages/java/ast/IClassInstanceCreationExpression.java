/*
 * Object creation expression carrying a qualifier, the class type, arguments and type arguments
 * from IGenerifiable; hasBody signals whether body declarations accompany the call.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IClassInstanceCreationExpression extends IExpression,
        IGenerifiable {
    IExpression getQualifier();

    IClassOrInterfaceType getType();

    IName getNameNode();

    List<? extends IExpression> getArguments();

    int getNumArguments();

    boolean hasBody();

    List<? extends IClassBodyDeclaration> getBodyDeclarations();
}
