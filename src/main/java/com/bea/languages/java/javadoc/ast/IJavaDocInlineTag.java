/*
 * Exposes an inline JavaDoc tag's type, name, optional target, description list and source token.
 */
package com.bea.languages.java.javadoc.ast;

import com.bea.compiler.IToken;

import java.util.List;

public interface IJavaDocInlineTag
    extends IJavaDocAstNode
{
    int getTagType();

    String getTagName();

    boolean hasTarget();

    String getTarget();

    List getDescription();

    IToken getTagToken();
}
