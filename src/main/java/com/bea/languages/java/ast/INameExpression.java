/*
 * Expression that consists of a name reference.
 */
package com.bea.languages.java.ast;

public interface INameExpression extends IExpression {
    IName getName();
}
