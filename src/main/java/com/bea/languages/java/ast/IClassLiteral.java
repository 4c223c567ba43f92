/*
 * Class literal expression naming the type it refers to.
 */
package com.bea.languages.java.ast;

public interface IClassLiteral extends IExpression {
    IType getClassType();
}
