/*
 * Enhanced for loop: the loop variable declaration and the iterated expression; it also inherits
 * every IForStatement getter.
 */
package com.bea.languages.java.ast;

public interface IEnhancedForStatement extends IForStatement {
    ILocalVariableDeclaration getLocalVariableDeclaration();
    IExpression getExpression();
}
