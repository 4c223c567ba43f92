package com.bea.wlw.filesystem;

/**
 * Told of changes below the file it listens on.
 */
public interface FileSystemListener
{
    void fileSystemChanged( FileSystemEvent e );

    /**
     * Marker: the listener wants the events of the whole subtree.
     */
    public interface Recurse
    extends FileSystemListener
    {
    }

    /**
     * A listener that only hears of the directories its filter accepts.
     */
    public interface Filter
    extends FileSystemListener
    {
        IFileFilter getIncludeFilter();
    }
}
