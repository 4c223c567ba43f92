/*
 * This expression, with a class-name qualifier node.
 */
package com.bea.languages.java.ast;

public interface IThisExpression extends IExpression {
    IName getClassName();
}
