package com.bea.wlw.lang;

import com.bea.languages.java.IJavaStructure;

/**
 * The structure codes of Java structure nodes. They are the codes of IJavaStructure themselves,
 * not copies, so a node built with IJavaStructure.CLASS matches JavaConstants.CLASS.
 */
public interface JavaConstants extends IJavaStructure
{
}
