/*
 * Import declaration: the imported name plus the isMultiple, isSynthetic and isStatic flags.
 */
package com.bea.languages.java.ast;

public interface IImportDeclaration extends IJavaAstNode {
    IName getName();

    boolean isMultiple();

    boolean isSynthetic();

    boolean isStatic();
}
