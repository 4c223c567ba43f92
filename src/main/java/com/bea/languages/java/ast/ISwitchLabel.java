/*
 * Switch label holding its case expression.
 */
package com.bea.languages.java.ast;

public interface ISwitchLabel extends IJavaAstNode {
    IExpression getCaseExpression();
}
