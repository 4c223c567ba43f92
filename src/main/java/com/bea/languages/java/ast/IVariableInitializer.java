/*
 * Variable initializer holding either an expression or an array initializer, chosen by isArray.
 */
package com.bea.languages.java.ast;

public interface IVariableInitializer extends IJavaAstNode {
    boolean isArray();

    IExpression getInitializerExpression();

    IArrayInitializer getArrayInitializer();
}
