/*
 * Type parameter: its variable name and a list of bound types.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface ITypeParameter extends IJavaAstNode {
    IName getTypeVariable();

    List<? extends IClassOrInterfaceType> getBounds();
}
