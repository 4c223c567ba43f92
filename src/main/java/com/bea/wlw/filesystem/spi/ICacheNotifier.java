package com.bea.wlw.filesystem.spi;

import java.util.List;

/**
 * Joins the file caches to whatever tells of file changes.
 */
public interface ICacheNotifier
{
    /**
     * A file system that keeps a cache of its files to bring up to date.
     */
    public interface ICache
    {
        /**
         * Brings the cache of f up to date, adding the FileSystemEvents found to events.
         */
        void synchronize( InternalFile f, List events, boolean recurse );
    }
}
