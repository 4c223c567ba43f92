package com.bea.languages.java.javadoc;

import com.bea.wlw.lang.StructureCode;

/**
 * Interfact that represents the structure
 * of a JavaDoc tree.
 *
 * Thread Safety: This interface must be thread-safe.
 *
 */
public interface IJavaDocStructure
{
    /**
     * StructureCode for the IStructure that
     * represents and holds all data on a JavaDoc comment.
     *
     * This IStructure holds another IStructure stored
     * in a sub-folder for each nested IJavaDocText and/
     * or each IJavaDocTag.
     */
    static final public StructureCode JAVA_DOC_COMMENT =
            new StructureCode( IJavaDocStructure.class.getName() + ".JAVA_DOC_COMMENT" );

    /**
     * StructureCode for the IStructure that
     * represents and holds all data on a JavaDoc text.
     */
    static final public StructureCode JAVA_DOC_TEXT =
            new StructureCode( IJavaDocStructure.class.getName() + ".JAVA_DOC_TEXT" );

    /**
     * StructureCode for the IStructure that
     * represents and holds all data on a JavaDoc inline tag.
     *
     * This IStructure holds another IStructure stored
     * in a sub-folder for the IJavaDocText in the inline tag.
     */
    static final public StructureCode JAVA_DOC_INLINE_TAG =
            new StructureCode( IJavaDocStructure.class.getName() + ".JAVA_DOC_INLINE_TAG" );

    /**
     * StructureCode for the IStructure that
     * represents and holds all data on a JavaDoc tag.
     *
     * This IStructure holds another IStructure stored
     * in a sub-folder for the IJavaDocText in the tag.
     */
    static final public StructureCode JAVA_DOC_TAG =
            new StructureCode( IJavaDocStructure.class.getName() + ".JAVA_DOC_TAG" );

    /**
     * StructureCode for a string value represented in the text or
     * value attribute for an IJavaDocInlineTag.
     */
    static final public StructureCode VALUE =
            new StructureCode( IJavaDocStructure.class.getName() + ".VALUE" );

    /**
     * StructureCode for a string value represented in the name
     * attribute for an IJavaDocInlineTag.
     */
    static final public StructureCode TAG_NAME =
            new StructureCode( IJavaDocStructure.class.getName() + ".TAG_NAME" );

    /**
     * StructureCode for a string value represented in the name
     * attribute for a member, class, or file name
     */
    static final public StructureCode NAME =
            new StructureCode( IJavaDocStructure.class.getName() + ".NAME" );

    /**
     * StructureCode for a string value represented in the target
     * of a tag.
     */
    static final public StructureCode TAG_TARGET =
            new StructureCode( IJavaDocStructure.class.getName() + ".TAG_TARGET" );

    /**
     * StructureCode for an IJavaDocSection representing the content
     * of sections specified in an IJavaDocComment.
     */
    static final public StructureCode SECTION =
            new StructureCode( IJavaDocStructure.class.getName() + ".SECTION" );
}
