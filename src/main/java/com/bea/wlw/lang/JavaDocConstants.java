package com.bea.wlw.lang;

import com.bea.languages.java.javadoc.IJavaDocStructure;

/**
 * The structure codes of javadoc structure nodes; they are the codes of IJavaDocStructure
 * themselves.
 */
public final class JavaDocConstants implements IJavaDocStructure
{
    private JavaDocConstants()
    {
    }

    /**
     * True for the codes of javadoc structure nodes and properties.
     */
    public static boolean isJavaDocConstant(StructureCode code)
    {
        return code == JAVA_DOC_COMMENT || code == JAVA_DOC_TEXT || code == JAVA_DOC_INLINE_TAG ||
            code == JAVA_DOC_TAG || code == VALUE || code == TAG_NAME || code == NAME ||
            code == TAG_TARGET || code == SECTION;
    }
}
