/*
 * Root of a parsed source file: the package name, the imports and the class declarations.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface ICompilationUnit extends IJavaAstNode {
    IName getPackage();

    List<? extends IClassDeclaration> getClasses();

    List<? extends IImportDeclaration> getImports();
}
