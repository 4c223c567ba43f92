/*
 * Method call: the receiver given as a super flag, a class name or an expression, plus the method
 * name, arguments and type arguments.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IMethodInvocation extends IExpression, IGenerifiable {
    boolean isSuper();

    IName getClassName();

    IExpression getClassExpression();

    IName getMethodName();

    List<? extends IExpression> getArguments();

    int getNumArguments();
}
