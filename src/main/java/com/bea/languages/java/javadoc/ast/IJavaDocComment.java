/*
 * Exposes a parsed JavaDoc comment as first-sentence, body and tag lists.
 */
package com.bea.languages.java.javadoc.ast;

import java.util.List;

public interface IJavaDocComment
    extends IJavaDocAstNode
{
    List getFirstSentence();

    List getBody();

    List getTags();
}
