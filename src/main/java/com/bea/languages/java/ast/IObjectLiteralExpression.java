/*
 * Object literal expression node pairing a name string with an expression.
 */
package com.bea.languages.java.ast;

public interface IObjectLiteralExpression extends IExpression {
    String getName();
    IExpression getExpression();
}
