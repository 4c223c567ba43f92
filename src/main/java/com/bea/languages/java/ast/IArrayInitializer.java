/*
 * Array initializer whose entries are variable initializers, so an entry can itself hold a nested
 * array initializer.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IArrayInitializer extends IJavaAstNode {
    List<? extends IVariableInitializer> getInitializerList();
}
