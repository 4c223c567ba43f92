/*
 * Keeps, for each file key, the set of filesystem listeners registered directly on a directory
 * plus those inherited from recursive listeners on its ancestors, and keeps these sets in step as
 * listeners are added, removed or garbage collected. Listeners are held only through weak
 * InternalFSL wrappers, so a collected listener is found by ListenerGCThread and removed from
 * every set. addListener registers the wrapper on one directory and, for recursive listeners,
 * walks its subdirectories adding it as inherited, either on the caller's thread or on the
 * populate thread. During that walk the wrapper buffers incoming events and replays them once the
 * walk ends. All reads and writes of _mListeners happen while holding the FSListenerStore class
 * lock.
 */
package workshop.util.filesystem;

import com.bea.wlw.filesystem.FileSystemEvent;
import com.bea.wlw.filesystem.FileSystemListener;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.IFileFilter;
import com.bea.wlw.filesystem.spi.InternalFile;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import workshop.util.Queue;

public class FSListenerStore
{
    /**
     * The Filter that accepts directories which also pass the wrapped filter.
     */
    static class ListenFilter implements IFileFilter
    {
        /**
         * create the filter
         */
        ListenFilter (IFileFilter ff)
        {
            // _f2 may be null, in which case every directory is accepted.
            _f2 = ff;
        }

        /**
         * dont' listen for anything but directories which themselves get listened.
         * @param f
         */
        public boolean accept (IFile f)
        {
            // Non-directories are rejected before the wrapped filter is consulted.
            return f.isDirectory() && ((_f2 == null) || _f2.accept(f));
        }

        private IFileFilter _f2;
    }

    /**
     * Holds the listener weakly, with no reference queue, and buffers events while its InternalFSL
     * is suspended; flush replays them in the order they arrived.
     */
    static class DelayListener extends WeakReference implements FileSystemListener
    {
        DelayListener (FileSystemListener fsl)
        {
            super(fsl);
        }

        public void fileSystemChanged (FileSystemEvent fse)
        {
            synchronized (_l)
            {
                _l.add(fse);
            }
        }

        public void flush ()
        {
            // copy out to avoid concur mod ex.
            List lOld;

            // The list is swapped rather than iterated in place, so events arriving during replay
            // go to the fresh list and the listener's callbacks run without holding this lock.
            synchronized (_l)
            {
                lOld = _l;
                _l   = new ArrayList();
            }

            for (Iterator it = lOld.iterator(); it.hasNext();)
            {
                // The referent is rechecked before each event; if the listener is collected
                // partway through, the remaining events are dropped.
                FileSystemListener fsl = (FileSystemListener) get();

                if (fsl == null)
                    break;

                fsl.fileSystemChanged((FileSystemEvent) it.next());
            }
        }

        List _l = new ArrayList();
    }

    /**
     * Weak wrapper registered on ListenerGCThread.queue, so once the listener is collected the GC
     * thread strips the wrapper from every set. The recursion flag and include filter are read
     * once here because the referent may later be cleared.
     */
    static class InternalFSL extends WeakReference implements FileSystemListener
    {
        InternalFSL (FileSystemListener fsl)
        {
            super(fsl, ListenerGCThread.queue);
            // Cached so hashCode stays the same after get() starts returning null.
            _hc          = fsl.hashCode();
            _isRecursive = fsl instanceof FileSystemListener.Recurse;

            if (fsl instanceof FileSystemListener.Filter)
                _ffIncludes = ((FileSystemListener.Filter) fsl).getIncludeFilter();
        }

        public void fileSystemChanged (FileSystemEvent fse)
        {
            // The suspended check is made under this wrapper's lock so it agrees with suspend and
            // resume; delivery to a live listener happens outside the lock.
            synchronized (this)
            {
                if (_fslDelay != null)
                {
                    _fslDelay.fileSystemChanged(fse);

                    return;
                }
            }

            FileSystemListener fsl = (FileSystemListener) get();

            if (fsl == null)
                return;

            fsl.fileSystemChanged(fse);
        }

        public boolean isRecursive ()
        {
            return _isRecursive;
        }

        public IFileFilter getIncludes ()
        {
            return _ffIncludes;
        }

        public int hashCode ()
        {
            return _hc;
        }

        /**
         * Compares the referent by identity, so wrapper W of listener L gives W.equals(L) true;
         * once L is collected, W equals only itself.
         */
        public boolean equals (Object o)
        {
            FileSystemListener fsl = (FileSystemListener) get();

            return (fsl == null) ? (this == o) : (fsl == o);
        }

        /**
         * Chosen when the argument's static type is InternalFSL: two wrappers of the same live
         * listener compare equal because ifsl.equals(fsl) lands in equals(Object). ListenerSet.add
         * relies on this to refuse a second wrapper.
         */
        public boolean equals (InternalFSL ifsl)
        {
            FileSystemListener fsl = (FileSystemListener) get();

            return (fsl == null) ? (ifsl == this) : ifsl.equals(fsl);
        }

        public synchronized void suspend ()
        {
            FileSystemListener fsl = (FileSystemListener) get();

            // If the listener is already collected no buffer is made, and later events are dropped
            // by fileSystemChanged.
            if (fsl != null)
                _fslDelay = new DelayListener(fsl);
        }

        public void resume ()
        {
            DelayListener dl;

            synchronized (this)
            {
                if (_fslDelay == null)
                    return;

                // The buffer is detached under the lock so new events go straight to the listener,
                // then replayed outside the lock.
                dl         = _fslDelay;
                _fslDelay = null;
            }
            dl.flush();
        }

        private int                     _hc;
        private boolean                 _isRecursive;
        private IFileFilter             _ffIncludes;
        private DelayListener           _fslDelay = null;
    }

    /**
     * Entries from index 0 up to iInherited were added by add; entries after that were added by
     * addInherited. Every change allocates a new array instead of editing rgfsl, so an array
     * already returned by getListeners is not altered by later changes.
     */
    static class ListenerSet
    {
        /**
         * iInherited stays 0 here, so every entry of l counts as inherited.
         */
        private ListenerSet (List l)
        {
            rgfsl = (InternalFSL[]) l.toArray(new InternalFSL[l.size()]);
        }

        ListenerSet ()
        {
            rgfsl = new InternalFSL[0];
        }

        static ListenerSet merge (ListenerSet ls1, ListenerSet ls2)
        {
            // Requires one argument to hold only inherited entries and the other only entries
            // added by add.
            assert ((ls1.iInherited == 0) && (ls2.iInherited == ls2.rgfsl.length))
            || ((ls2.iInherited == 0) && (ls1.iInherited == ls1.rgfsl.length));

            ListenerSet lsRet = new ListenerSet();

            lsRet.rgfsl   = new InternalFSL[ls1.rgfsl.length + ls2.rgfsl.length];
            lsRet.iInherited = ls1.iInherited + ls2.iInherited;

            if( ls1.iInherited == 0 )
            {
                
            }
            else if( ls2.iInherited == 0  )
            {
                
            }

            return lsRet;
        }

        boolean isEmpty ()
        {
            return rgfsl.length == 0;
        }

        void add (InternalFSL fsl)
        {
            // see if it's already there.
            for (int i = 0; i < iInherited; i++)
            {
                // Only the front section is searched, using equals(InternalFSL), so a second
                // wrapper of an already registered listener is refused; AddListenerTask detects
                // the refusal by the unchanged length.
                if (rgfsl[i].equals(fsl))
                {
                    // it's a master listener
                    return;
                }
            }

            InternalFSL[] rgfslNew = new InternalFSL[rgfsl.length + 1];

            // The new entry goes at the end of the front section; example: [D1, I1] with
            // iInherited 1, adding D2, gives [D1, D2, I1] with iInherited 2.
            System.arraycopy(rgfsl, 0, rgfslNew, 0, iInherited);
            rgfslNew[iInherited] = fsl;
            System.arraycopy(rgfsl, iInherited, rgfslNew, iInherited + 1, rgfsl.length - iInherited);
            rgfsl = rgfslNew;

            iInherited++;
        }

        void addInherited (InternalFSL ifsl)
        {
            // see if it's already there.
            for (int i = 0; i < rgfsl.length; i++)
            {
                // Identity test over the whole array, so the same wrapper object is never stored
                // twice in one set.
                if (rgfsl[i] == ifsl)
                {
                    // it's a master listener
                    return;
                }
            }

            InternalFSL[] rgfslNew = new InternalFSL[rgfsl.length + 1];

            System.arraycopy(rgfsl, 0, rgfslNew, 0, rgfsl.length);
            // Appended after all entries; iInherited is left unchanged.
            rgfslNew[rgfsl.length] = ifsl;
            rgfsl = rgfslNew;
        }

        /**
         * return the removed listener, or null if fsl is not found.
         * @param fsl
         */
        InternalFSL remove (FileSystemListener fsl)
        {
            int iRemove;

            // Only the front section is searched, with equals(Object), so a match is the wrapper
            // whose referent is fsl; inherited entries stay. The removed wrapper is returned so
            // callers can strip it from descendants by identity.
            for (iRemove = 0; iRemove < iInherited; iRemove++)
            {
                if (rgfsl[iRemove].equals(fsl))
                    break;
            }

            if (iRemove == iInherited)
                return null;

            InternalFSL ifslRemoved = rgfsl[iRemove];
            InternalFSL[] rgfslNew = new InternalFSL[rgfsl.length - 1];

            System.arraycopy(rgfsl, 0, rgfslNew, 0, iRemove);
            System.arraycopy(rgfsl, iRemove + 1, rgfslNew, iRemove, rgfsl.length - (iRemove + 1));
            rgfsl = rgfslNew;
            iInherited--;

            return ifslRemoved;
        }

        /**
         * remove all entries of fsl in the set.
         *
         * @param fsl
         */
        void removeAll (FileSystemListener fsl)
        {
            int iFound = 0;

            // Matches in both sections are counted first to size the new array.
            for (int i = 0; i < rgfsl.length; i++)
            {
                if (rgfsl[i].equals(fsl))
                    iFound++;
            }

            if (iFound == 0)
                return;

            InternalFSL[] rgfslNew = new InternalFSL[rgfsl.length - iFound];

            int iLast    = 0;
            int iRemoved = 0;

            // Example: [A, B, A] with iInherited 2, removing A: i=0 matches, so iLast 1, iRemoved
            // 1, iInherited 1; i=2 matches, copying B to index 0 and setting iLast 3; the result
            // is [B] with iInherited 1.
            for (int i = 0; i < rgfsl.length; i++)
            {
                if (rgfsl[i].equals(fsl))
                {
                    // Copies the run of kept entries between the previous match and this one.
                    if (iLast < i)
                        System.arraycopy(rgfsl, iLast, rgfslNew, iLast - iRemoved, i - iLast);
                    iLast = i + 1;
                    iRemoved++;

                    if (i < iInherited)
                        iInherited--;
                }
            }

            // Copies the kept run after the last match.
            if (iLast < rgfsl.length)
                System.arraycopy(rgfsl, iLast, rgfslNew, iLast - iRemoved, rgfsl.length - iLast);

            rgfsl    = rgfslNew;
        }

        boolean removeInternal (InternalFSL ifsl)
        {
            int iRemove;

            // Identity search across both sections; the boolean result lets the recursive
            // removeListener walk descend only where the wrapper was found.
            for (iRemove = 0; iRemove < rgfsl.length; iRemove++)
            {
                if (rgfsl[iRemove] == ifsl)
                    break;
            }

            if (iRemove == rgfsl.length)
                return false;

            InternalFSL[] rgfslNew = new InternalFSL[rgfsl.length - 1];

            System.arraycopy(rgfsl, 0, rgfslNew, 0, iRemove);
            System.arraycopy(rgfsl, iRemove + 1, rgfslNew, iRemove, rgfsl.length - (iRemove + 1));
            rgfsl = rgfslNew;

            if (iRemove < iInherited)
                iInherited--;

            return true;
        }

        ListenerSet createInherited (InternalFile f)
        {
            List l = new ArrayList();

            for (int i = 0; i < rgfsl.length; i++)
            {
                // Only recursive listeners propagate, and each one's include filter is tested
                // against the new directory f.
                if (rgfsl[i].isRecursive())
                {
                    IFileFilter ff = rgfsl[i].getIncludes();

                    if ((ff == null) || (ff.accept(f)))
                        l.add(rgfsl[i]);
                }
            }

            // Returns null rather than an empty set when no listener qualifies.
            return l.size() == 0 ? null : new ListenerSet(l);
        }

        boolean removeAllInherited ()
        {
            // Keeps only the front section; the result is true when entries added by add remain.
            InternalFSL[] rgfslNew = new InternalFSL[iInherited];
            System.arraycopy(rgfsl, 0, rgfslNew, 0, iInherited);
            rgfsl = rgfslNew;

            return iInherited != 0;
        }

        boolean containsInherited ()
        {
            return iInherited != rgfsl.length;
        }

        InternalFSL[] getListeners ()
        {
            return rgfsl;
        }

        private InternalFSL[] rgfsl;
        int                   iInherited = 0;
    }

    public static void addListener (FileSystemListener fsl, InternalFile f, List l)
    {
        // A fresh wrapper is made on every call. With a non-null l the task runs on the caller's
        // thread; with null it is queued for the populate thread and this method returns before
        // registration is done.
        AddListenerTask alt = new AddListenerTask(new InternalFSL(fsl), f, l);

        if (l != null)
        {
            alt.run();
        }
        else
        {
            PopulateThread.enqueue(alt);
        }
    }

    private static class AddListenerTask implements Runnable
    {
        AddListenerTask (InternalFSL fsl, InternalFile f, List l)
        {
            _fsl = fsl;
            _l   = l;
            _f   = f;
        }

        public void run ()
        {
            // Suspended first so events fired during the walk are buffered; the finally block
            // resumes and replays them, including after the early returns.
            _fsl.suspend();

            try
            {
                // Child listing is limited to directories that pass the listener's include filter,
                // so only those branches are walked.
                IFileFilter ff = new ListenFilter(_fsl.getIncludes());
                Stack       stk = new Stack();

                // f and children. 
                synchronized (FSListenerStore.class)
                {
                    ListenerSet setl = (ListenerSet) _mListeners.get(_f.getKey());

                    if (setl == null)
                    {
                        setl = new ListenerSet();
                        _mListeners.put(_f.getKey(), setl);
                    }

                    // The length is compared before and after add to detect a refused duplicate.
                    int cOld = setl.getListeners().length;
                    setl.add(_fsl);

                    // Already registered directly here; the earlier registration covers the tree.
                    if (setl.getListeners().length == cOld)
                        return;

                    FS.synchronize(_f, _l, false);

                    IFile[] rgf = _f.listIFiles(ff);

                    for (int i = 0; i < rgf.length; i++)
                        stk.push(rgf[i]);
                }

                // A non-recursive listener is registered on _f alone; the pushed children are
                // discarded.
                if (!_fsl.isRecursive())
                    return;

                // Depth-first walk with an explicit stack; each directory takes the lock
                // separately, so other store calls may run between directories.
                while (!stk.isEmpty())
                {
                    InternalFile f = (InternalFile) stk.pop();

                    synchronized (FSListenerStore.class)
                    {
                        ListenerSet setl = (ListenerSet) _mListeners.get(f.getKey());

                        if (setl == null)
                        {
                            setl = new ListenerSet();
                            _mListeners.put(f.getKey(), setl);
                        }

                        // Descendants get the wrapper as inherited; the identity check keeps one
                        // copy per set.
                        setl.addInherited(_fsl);
                        FS.synchronize(f, _l, false);

                        IFile[] rgf = f.listIFiles(ff);

                        for (int i = 0; i < rgf.length; i++)
                            stk.push(rgf[i]);
                    }
                }
            }
            finally
            {
                _fsl.resume();
            }
        }
        private InternalFSL _fsl;
        private InternalFile  _f;
        private List       _l;
    }

    /**
     * remove a listener.
     * @param fsl
     * @param f
     */
    public static void removeListener (FileSystemListener fsl, InternalFile f)
    {
        // The whole removal, subtree walk included, runs under a single hold of the class lock.
        synchronized (FSListenerStore.class)
        {
            ListenerSet setl = (ListenerSet) _mListeners.get(f.getKey());

            if (setl == null)
                return;

            // ifsl is null when fsl was not added directly at f; removeInternal then matches
            // nothing, so the walk stops at f's children.
            InternalFSL ifsl = setl.remove(fsl);

            if (setl.isEmpty())
                _mListeners.remove(f.getKey());

            // The test uses the listener passed in, not the flag stored in the wrapper.
            if (!(fsl instanceof FileSystemListener.Recurse))
                return;

            Stack     stk = new Stack();
            // A null include filter here walks every subdirectory, regardless of the filter used
            // when adding.
            IFileFilter ff  = new ListenFilter(null);
            IFile[]   rgf = f.listIFiles(ff);

            for (int i = 0; i < rgf.length; i++)
                stk.push(rgf[i]);

            while (!stk.isEmpty())
            {
                InternalFile fInherit = (InternalFile) stk.pop();
                setl = (ListenerSet) _mListeners.get(fInherit.getKey());

                if (setl == null)
                    continue;

                // Branches where the wrapper is absent are pruned, since nothing below them
                // inherited it through this path.
                if (!setl.removeInternal(ifsl))
                    continue;

                if (setl.isEmpty())
                    _mListeners.remove(fInherit.getKey());

                rgf = fInherit.listIFiles(ff);

                for (int i = 0; i < rgf.length; i++)
                    stk.push(rgf[i]);
            }
        }
    }

    /**
     * remove the given filesystem listener from the listener sets of all keys.
     * @param fsl
     */
    public static void removeListener (FileSystemListener fsl)
    {
        List     l = new ArrayList();
        Object[] rgkey;

        synchronized (FSListenerStore.class)
        {
            // Keys are copied out so each key can be locked on its own; a key removed in between
            // gives null and is skipped.
            rgkey     = _mListeners.keySet().toArray();
        }

        for (int i = 0; i < rgkey.length; i++)
        {
            synchronized (FSListenerStore.class)
            {
                ListenerSet setl = (ListenerSet) _mListeners.get(rgkey[i]);

                if (setl == null)
                    continue;

                // Removes entries wrapping fsl from both the direct and the inherited section.
                setl.removeAll(fsl);

                if (setl.isEmpty())
                    _mListeners.remove(rgkey[i]);
            }
        }
    }

    /**
     * remove the given internal listener from the listener sets of all keys.
     * @param ifsl
     */
    public static void removeListener (InternalFSL ifsl)
    {
        List     l = new ArrayList();
        Object[] rgkey;

        synchronized (FSListenerStore.class)
        {
            rgkey     = _mListeners.keySet().toArray();
        }

        for (int i = 0; i < rgkey.length; i++)
        {
            synchronized (FSListenerStore.class)
            {
                ListenerSet setl = (ListenerSet) _mListeners.get(rgkey[i]);

                if (setl == null)
                    continue;

                // Identity removal, needed because this is called with a cleared wrapper that no
                // longer matches its listener.
                setl.removeInternal(ifsl);

                if (setl.isEmpty())
                    _mListeners.remove(rgkey[i]);
            }
        }
    }

    /**
     * hook to stay in synch when a new directory is added.
     *
     * @param f
     */
    public static void directoryAdded (InternalFile f)
    {
        synchronized (FSListenerStore.class)
        {
            // For a plain file, its parent directory is used instead.
            if (!f.isDirectory())
                f = (InternalFile) f.getParentIFile();

            InternalFile fParent = (InternalFile) f.getParentIFile();

            ListenerSet setl       = (ListenerSet) _mListeners.get(f.getKey());
            ListenerSet setlParent = (ListenerSet) _mListeners.get(fParent.getKey());
            ListenerSet setlInherited = null;

            if ((setlParent == null) && (setl == null))
                return;

            if (setlParent != null)
            {
                // The directory inherits those of the parent's recursive listeners whose include
                // filter accepts it.
                setlInherited = setlParent.createInherited(f);

                if (setl == null)
                    setl = setlInherited;
                else if (setlInherited != null)
                    setl = ListenerSet.merge(setl, setlInherited);
            }

            // The map is written only when some set applies; otherwise it is left unchanged.
            if (setl != null)
                _mListeners.put(f.getKey(), setl);
        }
    }

    /**
     * hook to stay in synch when a directory is removed.
     *
     * @param f
     */
    public static void directoryRemoved (InternalFile f)
    {
        synchronized (FSListenerStore.class)
        {
            if (!f.isDirectory())
                f = (InternalFile) f.getParentIFile();

            InternalFile fParent = (InternalFile) f.getParentIFile();
        }
    }

    public static boolean hasListeners (InternalFile f)
    {
        synchronized (FSListenerStore.class)
        {
            // True when either f or its parent has a listener set.
            return _mListeners.containsKey(f.getKey()) || _mListeners.containsKey(((InternalFile) f.getParentIFile()).getKey());
        }
    }

    /**
     * The ListenerGCThread is instantiated once; it listens on the listener
     * ReferenceQueue and removes collected listeners from the store.
     */
    private static class ListenerGCThread extends Thread
    {
        /**
         * Shared with the InternalFSL constructor; wrappers are enqueued here once their listener
         * is collected.
         */
        private static ReferenceQueue queue = new ReferenceQueue();

        public ListenerGCThread ()
        {
            super("FileSystemListener GC");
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
                    // remove() blocks until a wrapper is enqueued; an interrupt ends the thread.
                    InternalFSL ifsl = (InternalFSL) queue.remove();
                    removeListener(ifsl);
                }
            }
            catch (InterruptedException ie)
            {
            }
        }
    }

    private static class PopulateThread implements Runnable
    {
        private static Queue q = new Queue();

        /**
         * One daemon thread is started when this class is first used, which the first enqueue call
         * triggers.
         */
        static
        {
            Thread t = new Thread(new PopulateThread(), "FileSystemListener populate");
            t.setDaemon(true);
            t.start();
        }

        static void enqueue (Runnable r)
        {
            q.push(r);
        }

        public void run ()
        {
            while (true)
            {
                try
                {
                    // Tasks run one after another on this single thread; any Throwable is printed
                    // and caught so a failing task does not stop later ones.
                    Runnable r = (Runnable) q.pop(true);
                    r.run();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * TreeMap keyed by file key, so all keys must be mutually comparable; guarded by the
     * FSListenerStore class lock.
     */
    private static Map _mListeners = new TreeMap();
    private static Map _mExcludes  = new HashMap();
    /**
     * Creating this during class initialization starts the GC thread.
     */
    private static ListenerGCThread _thread = new ListenerGCThread();
}
