/*
 * Explicit constructor call with arguments, type arguments, a class expression, and an isSuper
 * flag separating the two call forms.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IConstructorInvocation extends IExpression, IGenerifiable {
    IExpression getClassExpression();

    boolean isSuper();

    List<? extends IExpression> getArguments();

    int getNumArguments();
}
