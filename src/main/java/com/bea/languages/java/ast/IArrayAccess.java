/*
 * Array subscript expression holding the array operand and the index operand as separate
 * expressions.
 */
package com.bea.languages.java.ast;

public interface IArrayAccess extends IExpression {
    IExpression getArrayExpression();

    IExpression getSubscriptExpression();
}
