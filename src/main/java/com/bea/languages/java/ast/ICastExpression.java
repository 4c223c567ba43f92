/*
 * Cast expression; the target type is carried as an expression rather than as an IType.
 */
package com.bea.languages.java.ast;

public interface ICastExpression extends IExpression {
    IExpression getTypeExpression();

    IExpression getExpression();
}
