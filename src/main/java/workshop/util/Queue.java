package workshop.util;

import java.util.LinkedList;

/**
 * A FIFO queue shared between threads.
 */
public class Queue
{
    private final LinkedList _l = new LinkedList();

    public synchronized void push( Object o )
    {
        _l.addLast( o );
        notifyAll();
    }

    /**
     * The oldest element. When the queue is empty, waits for one if wait is set, else returns null.
     */
    public synchronized Object pop( boolean wait )
    throws InterruptedException
    {
        while ( _l.isEmpty() )
        {
            if ( !wait )
                return null;
            wait();
        }
        return _l.removeFirst();
    }
}
