/*
 * Catch clause pairing its caught-exception parameter with the handler block.
 */
package com.bea.languages.java.ast;

public interface ICatch extends IJavaAstNode {
    IFormalParameter getParameter();

    IBlock getBody();
}
