package com.bea.languages.java;

import com.sun.mirror.apt.Messager;

public interface IJavelinMessager extends Messager
{
    /**
     * These overloads report at an explicit line and column, both counted from 1.
     */
    void printError(int line, int column, String msg);
    void printWarning(int line, int column, String msg);
    void printNotice(int line, int column, String msg);
}
