/*
 * Finally clause wrapping its body block.
 */
package com.bea.languages.java.ast;

public interface IFinally extends IJavaAstNode {
    IBlock getBody();
}
