/*
 * Javadoc comment node exposing only an isTerminated flag beyond IJavaAstNode.
 */
package com.bea.languages.java.ast;

public interface IJavaDocComment extends IJavaAstNode {
    boolean isTerminated();
}
