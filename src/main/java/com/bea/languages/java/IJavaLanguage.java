/*
 * Adds Java settings to the generic language: debug-info level, JSP compatibility, manifest
 * following and Javadoc checking. It also provides parse entry points for a whole unit, a type, a
 * method, an expression, and one or several statements, each taking either source text or an
 * existing token stream.
 */
package com.bea.languages.java;

import com.bea.compiler.IAst;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITokenStream;
import com.bea.languages.IAnalyzer;

public interface IJavaLanguage extends ILanguage
{
    /**
     * Level of debug info to emit. Value is bitwise OR of DEBUG_EMIT_* constants.
     */
    int DEBUG_EMIT_FILE = 0x01;
    /**
     * These are bit flags, so file plus lines is 0x01 | 0x02 = 0x03, and all three together is
     * 0x07.
     */
    int DEBUG_EMIT_LINES = 0x02;
    int DEBUG_EMIT_VARS = 0x04;
            
    int getEmitDebug();
    void setEmitDebug(int emit);

    /**
     * JSP backwards compatibility mode.
     */
    boolean getJSPBackCompat();
    void setJSPBackCompat(boolean jspBackCompat);

    boolean getFollowManifest();
    void setFollowManifest(boolean b);

    boolean getCheckJavaDoc();
    void setCheckJavaDoc(boolean b);

    IAst parse(String source);
    IAst parse(ITokenStream tokens);
    IAst parseType(String source);
    IAst parseType(ITokenStream tokens);
    IAst parseMethod(String source);
    IAst parseMethod(ITokenStream tokens);
    IAst parseExpression(String source);
    IAst parseExpression(ITokenStream tokens);

    IAst parseStatement(String source);
    IAst parseStatement(ITokenStream tokens);
    IAst parseStatements(String source);
    IAst parseStatements(ITokenStream tokens);

    ITokenStream tokenize(String source);
    ITokenStream tokenize(IAnalyzer.ITokenStreamBuilder streamBuilder);

    /**
     * Tokenizes text that begins partway into a larger source, given its line info, starting
     * offset and starting line.
     */
    ITokenStream tokenize( String source, ILineInfo lineInfo, int startOffset, int startLine);
}
