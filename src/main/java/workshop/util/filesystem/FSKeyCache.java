package workshop.util.filesystem;

import com.bea.wlw.filesystem.spi.CacheData;

import java.lang.ref.ReferenceQueue;

import workshop.util.WeakHashListSet;

/**
 * static utility class for interfacing to the global canonical key cache
 */
public class FSKeyCache
{
    /**
     * The FSKeyCacheRefQueueThread listens on the key cache's ReferenceQueue and removes
     * cleared entries from s_setKeys.
     */
    private static class FSKeyCacheRefQueueThread extends Thread
    {
        public FSKeyCacheRefQueueThread ()
        {
            super("FSKeyCacheRefQueueThread");
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
            start();
        }

        public void run ()
        {
            try
            {
                while (true)
                {
                    CacheEntry ce = (CacheEntry) s_queue.remove();

                    synchronized (s_setKeys)
                    {
                        s_setKeys.remove(ce);
                    }
                }
            }
            catch (InterruptedException ie)
            {
            }
        }
    }

    /**
     * The CacheEntry is information for an entry in the set.
     */
    private static class CacheEntry extends WeakHashListSet.Entry
    {
        CacheEntry (String key)
        {
            super(key, s_queue);
        }

        public int hashCode ()
        {
            // The hash is cached on first use, which is add() while the key is still strongly
            // held. Later calls after the string is cleared therefore return the same value.
            if (hc == -1)
            {
                Object o = get();
                hc = (o != null) ? o.hashCode() : 0;
            }

            return hc;
        }

        public boolean equals (Object o)
        {
            Object o2 = get();

            // A cleared entry equals only itself, so lookups never match it, but removal of that
            // exact entry still works.
            return (o == this) ? true : ((o2 != null) ? o.equals(o2) : false);
        }

        int         hc = -1;
        CacheData   cd;
    }

    /**
     * The SearchKey is used to look up an entry in the set.
     */
    private static class SearchKey
    {
        SearchKey (String k)
        {
            key = k;
        }

        public int hashCode ()
        {
            return key.hashCode();
        }

        public boolean equals (Object o)
        {
            if (o instanceof CacheEntry)
            {
                // The entry is asked to compare against the key, so the match is made against its
                // live referent string.
                return ((CacheEntry) o).equals(key);
            }
            else
            {
                return key.equals(o);
            }
        }

        String key;
    }

    /**
     * This is the reference queue that is used to asynchronously remove entries from
     * s_setKeys when a key is GCed.
     */
    static ReferenceQueue   s_queue = new ReferenceQueue();
    static WeakHashListSet  s_setKeys = new WeakHashListSet(1001);

    static
    {
        new FSKeyCacheRefQueueThread();
    }

    /**
     * Returns the canonical instance of key, registering key if none is cached.
     */
    public static String canonicalize (String key)
    {
        String ret = null;
        CacheEntry ce;

        synchronized (s_setKeys)
        {
            ce = (CacheEntry) s_setKeys.get(new SearchKey(key));

            if (ce != null)
                ret = (String) ce.get();

            // A missing or cleared entry makes key canonical. Any stale entry is left for the queue
            // thread.
            if (ret == null)
            {
                ret = key;
                ce  = new CacheEntry(key);
                s_setKeys.add(ce);
            }
        }

        return ret;
    }

    /**
     * Returns the cache data held for key, registering key if none is cached.
     * @param key
     * @return the cache data of the entry
     */
    static CacheData getCacheData (String key)
    {
        String ret = null;
        CacheEntry ce;

        synchronized (s_setKeys)
        {
            ce = (CacheEntry) s_setKeys.get(new SearchKey(key));
        }

        if (ce != null)
            ret = (String) ce.get();

        if (ret == null)
        {
            ret = key;
            ce  = new CacheEntry(key);

            synchronized (s_setKeys)
            {
                s_setKeys.add(ce);
            }
        }

        // Returns the data of whichever entry holds key, found or newly created.
        return ce.cd;
    }
}
