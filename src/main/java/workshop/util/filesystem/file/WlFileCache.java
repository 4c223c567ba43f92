/*
 * Tracks a tree of cached entries, each holding a WlCacheData snapshot, its child entries and its
 * listeners; _mCache finds an entry by file key. fileChanged() looks up the entry for a key, and
 * refresh() walks down from it with a stack, comparing each new directory listing with the
 * previous children. refreshEntry() re-stats known children. An unseen name becomes an entry only
 * when its directory has listeners. Names that vanished are reported as removals, or as rename
 * pairs when findRename() matches them to a new entry. Events go into the list passed down, with
 * code 8 marking removal and code 4 marking creation.
 */
package workshop.util.filesystem.file;

import com.bea.wlw.filesystem.FileSystemEvent;
import com.bea.wlw.filesystem.FileSystemListener;
import com.bea.wlw.filesystem.spi.CacheData;
import com.bea.wlw.filesystem.spi.InternalFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import workshop.util.HashListSet;
import workshop.util.filesystem.FSListenerStore;

public class WlFileCache
{
    private static class CacheEntry extends HashListSet.Entry
    {
        /**
         * Holds only this path component, not the full path; hashing and equality use it.
         */
        String name; // Components
        WlCacheData cd;
        CacheEntry parent;
        HashListSet sChildren;
        List sListeners;

        CacheEntry( String name, WlFile f, CacheEntry parent )
        {
            this.name = name;
            this.parent = parent;
            this.sChildren = null;
            this.sListeners = null;
            this.cd = new WlCacheData( f );
        }

        public int hashCode()
        {
            return name.hashCode();
        }

        /**
         * Compares against any object's toString(), so a child can be found in its parent's
         * HashListSet by its plain String name, whose hash equals name.hashCode().
         */
        public boolean equals( Object o )
        {
            return name.equals( o.toString() );
        }

        public String toString()
        {
            return name;
        }

        public Comparable getKey()
        {
            return cd._f.getKey();
        }

        FileSystemListener[] getListeners()
        {
            return (FileSystemListener[]) sListeners.toArray( new FileSystemListener[sListeners.size()] );
        }
    }

    /**
     * Maps a file key to its CacheEntry. A key mapped to null is treated as missing by get() and
     * fileChanged().
     */
    static Map _mCache = new HashMap();

    private static void refreshEntry(
         CacheEntry fce
    ,    List l
    ,    Object state )
    {
        // An existing entry is re-stat'ed and emits at most two events. A vanished entry is
        // unlinked from its parent and reported with code 8.
        if ( fce.cd.exists() )
        {
            fce.cd.hasStat( CacheData.STAT_ISDIR );
            int changeType = fce.cd.refresh();
            switch ( changeType )
            {
                case 1:
                case 2:
                    l.add( new FileSystemEvent( fce.cd._f, changeType, state, System.currentTimeMillis() ) );
                    break;
                case 4:
                    assert(false); // Should never happen
                    break;
                case 8:
                    // Type change is reported as a removal followed by a creation
                    l.add( new FileSystemEvent( fce.cd._f, changeType, state, System.currentTimeMillis() ) );
                    l.add( new FileSystemEvent( fce.cd._f, 4, state, System.currentTimeMillis() ) );
                    break;
                default:
                    break;
            }
        }
        else
        {
            // The key stays in _mCache with a null value, which lookups treat as absent.
            fce.parent.sChildren.remove( fce.name );
            _mCache.put( fce.cd._f.getKey(), null );
            l.add( new FileSystemEvent( fce.cd._f, 8, state, System.currentTimeMillis() ) );
        }
    }

    private static CacheEntry createCacheEntry(
        final String name
    ,   final WlFile f
    ,   final CacheEntry parent )
    {
        return new CacheEntry( name, f, parent );
    }

    private static void refresh(
        final CacheEntry fceStart
    ,   final boolean recurse
    ,   final List l
    ,   final Object state )
    {
        Stack stk = new Stack();
        stk.push( fceStart );
        while ( !stk.empty() )
        {
            CacheEntry ceCur = (CacheEntry)stk.pop();
            HashListSet sOldChildren = ceCur.sChildren;
            HashListSet sNewChildren = null;
            String[] rgsChildren = ceCur.cd.list();
            List lNew = null;

            // A null listing, from a non-directory or an unreadable directory, leaves the entry
            // with no child set.
            if ( rgsChildren != null )
            {
                lNew = new ArrayList();
                sNewChildren = new HashListSet( rgsChildren.length );
                for ( int i = 0; i < rgsChildren.length; i++ )
                {
                    CacheEntry ceSub = (CacheEntry) (sOldChildren != null ? sOldChildren.get( rgsChildren[i] ) : null );
                    if ( ceSub != null )
                    {
                        // Taking matched names out of the old set leaves only the vanished
                        // children in it for the rename and removal pass below.
                        sOldChildren.remove( rgsChildren[i] );
                        refreshEntry( ceSub, l, state );
                    }

                    // Add the new ce to the local new list anyway so the rename check will use it
                    else if ( FSListenerStore.hasListeners( ceCur.cd._f ) )
                    {
                        ceSub = createCacheEntry( rgsChildren[i], new WlFile( ceCur.cd._f, rgsChildren[i] ), ceCur );
                        lNew.add( ceSub );
                    }
                    if ( ceSub == null )
                        continue;
                    sNewChildren.add( ceSub );
                    // With recurse set, a child is descended if it already had cached children or
                    // if it now lists as a directory.
                    if ( recurse && ( ceSub.sChildren != null || ceSub.cd.list() != null ) )
                    {
                        stk.push( ceSub );
                    }
                }
            }

            ceCur.sChildren = sNewChildren;

            // Now we have a list of removed entries and probably a list of created entries
            if ( sOldChildren != null )
            {
                Iterator it = sOldChildren.iterator();
                while ( it.hasNext() )
                {
                    CacheEntry ceSub = (CacheEntry)it.next();
                    // Each vanished child takes the first new entry that findRename accepts. That
                    // entry is then dropped from lNew, so it cannot pair twice or be reported as
                    // created.
                    CacheEntry ceRename = lNew != null ? findRename( ceSub, lNew ) : null;

                    if ( ceRename == null )
                    {
                        l.add( new FileSystemEvent( ceSub.cd._f, 8, state, System.currentTimeMillis() ) );
                        _mCache.remove( ceSub.getKey() );
                    }
                    else // Rename
                    {
                        // A rename yields two events that point at each other: the old file with
                        // removal code 8 and the new file with creation code 4.
                        l.add( new FileSystemEvent.Rename( ceSub.cd._f, ceRename.cd._f, 8, state, System.currentTimeMillis() ) );
                        l.add( new FileSystemEvent.Rename( ceRename.cd._f, ceSub.cd._f, 4, state, System.currentTimeMillis() ) );

                        _mCache.remove( ceSub.getKey() );
                        lNew.remove( ceRename );
                    }
                }
            }

            // Add all remaining new entries
            if ( lNew != null && lNew.size() > 0 )
            {
                Iterator it = lNew.iterator();
                while ( it.hasNext() )
                {
                    CacheEntry ceNew = (CacheEntry)it.next();
                    l.add( new FileSystemEvent( ceNew.cd._f, 4, state, System.currentTimeMillis() ) );
                }
            }
        }
    }

    /**
     * Given a cache entry, search the List of new cache entries to see if ce may be a rename.
     */
    private static CacheEntry findRename( final CacheEntry ceOrig, List lNew )
    {
        Iterator it = lNew.iterator();

        while ( it.hasNext() )
        {
            CacheEntry ceNew = (CacheEntry)it.next();
            // Plain files match on equal length and modification time, such as two 120-byte files
            // with the same timestamp. Directories match on equal child count, and a file never
            // matches a directory.
            if ( ( !ceOrig.cd.hasStat( CacheData.STAT_ISDIR )
                    && !ceNew.cd.hasStat( CacheData.STAT_ISDIR ) )
                    && ( ceNew.cd.getLength() == ceOrig.cd.getLength()
                    && ceNew.cd.getLastModified() == ceOrig.cd.getLastModified() ) )
            {
                return ceNew;
            }
            else if ( ceOrig.cd.hasStat( CacheData.STAT_ISDIR )
                    && ceNew.cd.hasStat( CacheData.STAT_ISDIR ) )
            {
                // The number of children of new cache cd is the same as original's
                if ( ceNew.cd.list().length == ceOrig.cd.list().length  )
                {
                    return ceNew;
                }
            }
        }
        return null;
    }

    /**
     * Refresh the cached entry for the key, optionally descending into its children.
     */
    public static void fileChanged( final Comparable key, final boolean recurse )
    {
        List l = new ArrayList();
        // If something here exists, we are in cache, refresh
        CacheEntry ce = (CacheEntry)_mCache.get( key );
        // A key with no cached entry is ignored, so only files already in the cache are refreshed.
        if ( ce == null )
            return;
        refresh( ce, recurse, l, null );
    }

    public static void synchronize( InternalFile f, List l, boolean recurse )
    {
    }

    /**
     * Returns the snapshot for a cached key, or null when the key is absent.
     */
    public static CacheData get( Comparable key )
    {
        CacheEntry ce = (CacheEntry)_mCache.get( key );
        if ( ce != null )
            return ce.cd;
        else
            return null;
    }
}
