/*
 * Expression wrapper that carries an IType in expression position.
 */
package com.bea.languages.java.ast;

public interface ITypeExpression extends IExpression {
    IType getType();
}
