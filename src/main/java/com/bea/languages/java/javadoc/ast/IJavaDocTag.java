/*
 * Exposes a block JavaDoc tag's type, name, optional argument name and description list.
 */
package com.bea.languages.java.javadoc.ast;

import java.util.List;

public interface IJavaDocTag
    extends IJavaDocAstNode
{
    int getTagType();

    String getTagName();

    boolean hasName();

    String getName();

    List getDescription();
}
