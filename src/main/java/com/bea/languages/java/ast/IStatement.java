/*
 * Marker base for statement nodes; it adds nothing to IJavaAstNode.
 */
package com.bea.languages.java.ast;

public interface IStatement extends IJavaAstNode {
}
