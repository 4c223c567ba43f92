/*
 * Mixin for nodes that may carry explicit type arguments, with hasTypeArguments paired to the
 * list.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IGenerifiable extends IJavaAstNode {
    boolean hasTypeArguments();

    List<? extends IType> getTypeArguments();
}
