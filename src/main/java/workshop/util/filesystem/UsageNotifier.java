/*
 * Runs delayed callbacks on one daemon thread: each Item is a Runnable kept in a circular doubly
 * linked list headed by the sentinel s_hiList, and reset() stamps the item with the current time
 * and moves it to the tail. The worker's run() scans the list while holding the s_hiList lock. It
 * removes and runs each item whose wait has elapsed, and otherwise sleeps until the nearest
 * deadline or until reset() notifies it. All list changes and all item runs happen under that
 * lock, so a reset() from another thread blocks while an item runs.
 */
package workshop.util.filesystem;

public class UsageNotifier extends Thread
{
    static UsageNotifier s_un;
    static HeadItem      s_hiList;
    static boolean       s_running;

    static
    {
        // The worker thread is created and started only when FS.JSP_HACK_ENABLED is false; when it
        // is true, no worker is started here.
        if ( ! FS.JSP_HACK_ENABLED )
        {
            s_un = new UsageNotifier();
            s_un.setDaemon( true );
            s_un.setContextClassLoader( null );
            s_un.start();
        }
        s_hiList = new HeadItem();
        s_running = false;
    }

    /**
     * Walks the ring once from the sentinel and checks both links of every node. It returns true
     * so the call can sit inside an assert and costs nothing when assertions are off.
     */
    private static boolean invariant()
    {
        Item item = s_hiList;
        do
        {
            assert(item.next.previous==item);
            assert(item.previous.next==item);
            item = item.next;
        }
        while(item != s_hiList);
        return true;
    }

    public static abstract class Item
    implements Runnable
    {
        private long _millisInsert;
        private long _millisWait;

        public Item( long waitTime )
        {
            _millisWait = waitTime;
        }

        public void reset()
        {
            synchronized ( s_hiList )
            {
                _millisInsert = System.currentTimeMillis();
                // The move is skipped when the item is already last. A brand-new item links to
                // itself, so remove() detaches it harmlessly before append().
                if ( s_hiList.previous != this )
                {
                    remove();
                    append();
                }
                // The worker may be sleeping for a longer wait than this item's, so it is always
                // notified to recompute its sleep.
                s_hiList.notify();
            }
        }

        /**
         * An item already unlinked by the worker has null links and is left alone.
         */
        void remove()
        {
            if ( previous == null )
            {
                assert(next==null);
                return;
            }

            assert(previous.next==this);
            assert(next.previous==this);

            previous.next = next;
            next.previous = previous;

            previous = null;
            next = null;

            assert invariant();
        }

        void append()
        {
            assert(previous==null);
            assert(next==null);

            // Splices the item between the old tail and the sentinel, which makes it the new tail.
            previous = s_hiList.previous;
            s_hiList.previous = this;

            next = previous.next;
            previous.next = this;

            assert invariant();
        }

        /**
         * Milliseconds left until this item is due; for example, a wait of 500 reset 200 ms ago
         * gives 300, and a negative value means overdue.
         */
        long remaining()
        {
            return _millisWait - ( System.currentTimeMillis() - _millisInsert );
        }

        /**
         * Starting as a self-loop lets the sentinel stand for an empty ring and lets remove() work
         * on an item that was never queued.
         */
        Item previous = this;
        Item next = this;
    }

    private static class HeadItem extends Item
    {
        HeadItem()
        {
            super( 0 );
        }

        public void run()
        {
        }
    }

    public void run()
    {
        synchronized ( s_hiList )
        {
            long msSleep = 0;
            for(;;)
            {
                // Picks the item with the smallest remaining time; for example, items with 300 and
                // 120 ms remaining select the second and give a 120 ms sleep.
                if ( s_hiList.next != s_hiList )
                {
                    Item nItem = s_hiList.next;
                    msSleep = nItem.remaining();
                    for ( Item it = nItem.next; it != s_hiList; it = it.next )
                    {
                        long r = it.remaining();
                        if ( r < msSleep )
                        {
                            nItem = it;
                            msSleep = r;
                        }
                    }
                    if ( msSleep <= 0 )
                    {
                        // The item is unlinked before it runs, so a reset() made during its run
                        // re-queues it. Any Throwable is dropped so the worker keeps going, and
                        // the loop rescans at once.
                        nItem.remove();
                        try
                        {
                            nItem.run();
                        }
                        catch ( Throwable t ) {}
                        msSleep = 0;
                        continue;
                    }
                }
                // This is true while a timed wait is pending. When msSleep is zero because the
                // ring is empty, wait() blocks until reset() notifies.
                s_running = msSleep != 0;
                try
                {
                    s_hiList.wait( msSleep );
                }
                catch ( InterruptedException e ) {}
                msSleep = 0;
            }
        }
    }
}
