/*
 * Marks a run of JavaDoc text as its own AST node type.
 */
package com.bea.languages.java.javadoc.ast;

public interface IJavaDocText
    extends IJavaDocAstNode
{
}
