package com.bea.compiler.client;

/**
 * A listener of file change events.
 */
public interface IChangeListener
{
    /**
     * This method is called when files have changed.
     */
    public void fileChanged(FileChangeEvent fce);

}
