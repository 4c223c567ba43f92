package com.bea.wlw.filesystem;

import java.util.EventObject;

/**
 * A change of one file; the source is the file. Types: 1 content changed (length or time), 2 write
 * flag changed, 4 created, 8 removed.
 */
public class FileSystemEvent
extends EventObject
{
    public final int type;
    public final transient Object state;
    public final long time;

    public FileSystemEvent( IFile f, int type, Object state, long time )
    {
        super( f );
        this.type = type;
        this.state = state;
        this.time = time;
    }

    /**
     * A rename, told as two events: 8 on the old file with the new one as other file, then 4 on
     * the new file with the old one.
     */
    public static class Rename
    extends FileSystemEvent
    {
        public final IFile other;

        public Rename( IFile f, IFile other, int type, Object state, long time )
        {
            super( f, type, state, time );
            this.other = other;
        }
    }
}
