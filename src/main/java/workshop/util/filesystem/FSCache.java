package workshop.util.filesystem;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.InternalFile;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import workshop.util.WeakHashListSet;

/**
 * <p>
 * A cache that canonicalizes InternalFile objects by their keys. Entries are held
 * through weak references and are dropped once the files are garbage collected.
 * </p>
 */
public abstract class FSCache
{
    /**
     * Create a new search key from a given key for searching for a match in the set.
     *
     * @param key
     * @return the search key
     */
    protected abstract SearchKey createSearchKey (Object key);

    /**
     * Create a new cache item for the given File.
     *
     * @param f
     * @return the cache entry
     */
    protected abstract CacheEntry createCacheEntry (InternalFile f);

    /**
     * Create a new search key from a given file for searching for a match in the set.
     *
     * @param file
     * @return the search key
     */
    protected abstract SearchKey createSearchKey (InternalFile file);

    /**
     * the sorted map of all root objects attached to file keys.
     */
    private static Map s_mRootMap = Collections.synchronizedMap(
        new TreeMap());

    /**
     * Maps each CacheEntry class to the set holding its entries. There is one
     * entry in this map for each registered class.
     */
    private static HashMap s_mSets = new HashMap();

    /**
     * This is the reference queue of cleared cache entries, drained by FSCacheRefQueueThread.
     */
    private static ReferenceQueue s_queue = new ReferenceQueue();

    static
    {
        // Starts the single daemon that drains s_queue. The thread starts itself in its
        // constructor.
        new FSCacheRefQueueThread();
    }

    /**
     * This class is a thread that monitors a reference queue and removes cleared cache
     * entries from the set registered for their class.
     */
    private static class FSCacheRefQueueThread extends Thread
    {
        /**
         * Construct the thread.
         */
        public FSCacheRefQueueThread ()
        {
            super("FSCacheRefQueueThread");
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
            // Clearing the context loader keeps this long-lived thread from holding on to the
            // creating thread's loader.
            setContextClassLoader(null);
            start();
        }

        /**
         * The thread entry point.
         */
        public void run ()
        {
            try
            {
                while (true)
                {
                    // remove() blocks until the collector enqueues a cleared entry. The set is
                    // found by the entry's runtime class, so each CacheEntry subclass must be
                    // passed to registerSet before any of its entries can be cleared.
                    CacheEntry ce = (CacheEntry) s_queue.remove();
                    WeakHashListSet c = (WeakHashListSet) s_mSets.get(ce.getClass());

                    // Locks the same set object that get, canonicalize and canonicalizeWithReplace
                    // lock.
                    synchronized (c)
                    {
                        c.remove(ce);
                    }
                }
            }
            catch (InterruptedException ie)
            {
            }
        }
    }


    /**
     * The IPredicate class is used by canonicalizeWithReplace, and asks whether or not to
     * replace A with B in the backing store.
     */
    protected interface IPredicate
    {
        /**
         *
         * @param ifNew The item it is requested be inserted and canonicalized.
         * @param ifOld The item already in the cache for a corresponing key.
         * @return true if ifNew should replace ifOld.
         */
        boolean replace (InternalFile ifNew, InternalFile ifOld);
    }

    /**
     * register a given root object for a file. A collection of root objects is maintained, and
     * there may be more than one root object for a given file.
     *
     * @param f - The file registered.
     * @param o - The object to register as a root of the file.
     */
    public static void registerRoot (InternalFile f, Object o)
    {
        synchronized (s_mRootMap)
        {
            List l = (List) s_mRootMap.get(f.getKey());

            if (l == null)
            {
                l = new ArrayList();
                s_mRootMap.put(f.getKey(), l);
            }

            // Duplicates are kept, so an object registered twice needs two unregisterRoot calls to
            // disappear.
            l.add(o);
        }
    }

    /**
     * Remove the given root object from the set of roots of the given file.
     * @param f
     * @param o
     */
    public static void unregisterRoot (InternalFile f, Object o)
    {
        synchronized (s_mRootMap)
        {
            List l = (List) s_mRootMap.get(f.getKey());

            if (l == null)
                return;

            // An emptied list stays in the map, so findRoot still stops at this file when asked
            // for IFile.
            l.remove(o);
        }
    }

    /**
     * Find the root object of a given type for a file.
     *
     * @param f - The file to start at.
     * @param c - The class to search for.
     * @return A registered root object of that class, or null.
     */
    public static Object findRoot (InternalFile f, Class c)
    {
        // Walks from f up through its parents. The lock is taken per level and released before
        // getParentIFile is called.
        for (; f != null; f = (InternalFile) f.getParentIFile())
        {
            synchronized (s_mRootMap)
            {
                List l = (List) s_mRootMap.get(f.getKey());

                if (l == null)
                    continue;

                // When IFile itself is requested, the first file up the chain with any root list
                // is returned, even if that list is empty.
                if (c == com.bea.wlw.filesystem.IFile.class)
                    return f;

                for (Iterator i = l.iterator(); i.hasNext();)
                {
                    Object o = i.next();

                    if (c.isInstance(o))
                        return o;
                }
            }
        }

        return null;
    }

    /**
     * The CacheEntry is information for an entry in the set.
     */
    protected static abstract class CacheEntry extends WeakHashListSet.Entry
    {
        /**
         * Construct a cache entry from a file.
         * @param f
         */
        protected CacheEntry (InternalFile f)
        {
            super(f, s_queue);
            // The hash is taken from the key while the file is still strongly held. After the
            // referent is cleared, the entry keeps hashing the same way, so the drain thread can
            // still find and remove it.
            hc = f.getKey().hashCode();
        }

        /**
         * The hashcode of the file key.
         */
        public int hashCode ()
        {
            return hc;
        }

        /**
         * Test for equality with another object
         * @param o
         */
        public abstract boolean equals (Object o);

        private int hc = -1;
    }

    /**
     * The SearchKey is used to look up an entry in the set.
     */
    protected static abstract class SearchKey
    {
        /**
         * Construct the search key from a key.
         * @param k
         */
        protected SearchKey (Object k)
        {
            key = k;
            hc = key.hashCode();
        }

        /**
         * The hashcode of the key.
         */
        public int hashCode ()
        {
            return hc;
        }

        /**
         * Test for equality of the search key with another object.
         * @param o
         */
        public abstract boolean equals (Object o);

        protected Object key;
        protected int hc;
    }

    /**
     * register a new set for the given class.
     */
    public static void registerSet (Class c, WeakHashListSet s)
    {
        s_mSets.put(c, s);
    }

    // setKeys provides
    // .get(searchKey)     fetch an existing CacheEntry
    // .add(cacheEntry)    add for an InternalFile f
    // .remove(ce)         remove this CacheEntry
    protected WeakHashListSet _setKeys;

    protected FSCache (int iSize)
    {
        _setKeys = new WeakHashListSet(iSize);
    }

    protected FSCache ()
    {
        this(100001);
    }

    /**
     * The hit ratio is not tracked, so this is always NaN.
     */
    public String getRatio ()
    {
        return Float.toString(Float.NaN);
    }

    public InternalFile get (Comparable key)
    {
        InternalFile ret = null;
        CacheEntry ce;

        synchronized (_setKeys)
        {
            ce = (CacheEntry) _setKeys.get(createSearchKey(key));
        }

        // get() returns null once the file has been collected, even before the drain thread
        // removes the entry.
        if (ce != null)
            ret = (InternalFile) ce.get();

        return ret;
    }

    /**
     * Put f into the cache.
     * @param f
     * @return the canonical value for the key of f
     */
    public InternalFile canonicalize (InternalFile f)
    {
        InternalFile ret = null;
        CacheEntry ce;

        // Lookup and add happen as one step, so callers racing on one key get the same value.
        synchronized (_setKeys)
        {
            ce = (CacheEntry) _setKeys.get(createSearchKey(f));

            if (ce != null)
                ret = (InternalFile) ce.get();

            // A missing or already-cleared entry makes f the canonical value. A stale cleared
            // entry is left for the drain thread.
            if (ret == null)
            {
                ret = f;
                ce  = createCacheEntry(f);
                _setKeys.add(ce);
            }
        }

        return ret;
    }

    /**
     * Canonicalize f, possibly replacing the value previously canonicalized with this key.
     * @param f The InternalFile to make canonical
     * @param filt An instance of an IPredicate object to determine if f should replace the cached value
     * @return The unique canonical value for the key for f.
     */
    public InternalFile canonicalizeWithReplace (InternalFile f, IPredicate filt)
    {
        InternalFile ret = null;

        synchronized (_setKeys)
        {
            CacheEntry ce = (CacheEntry) _setKeys.get(createSearchKey(f));

            if (ce != null)
                ret = (InternalFile) ce.get();

            // The predicate is asked only when a live value exists. It runs while _setKeys is
            // locked, so lookup, decision and replacement happen as one step against other callers
            // on this cache.
            if ((ret == null) || filt.replace(f, ret))
            {
                // The old entry is removed before the new one is added, so the key has one entry
                // in the set afterwards.
                if (ce != null)
                    _setKeys.remove(ce);
                ce = createCacheEntry(f);
                _setKeys.add(ce);
                ret = f;
            }
        }

        return ret;
    }
}
