/*
 * Delivers file change events to registered listeners on one low-priority daemon thread that
 * starts as soon as the object is built. Callers of fileChanged only queue the event and return,
 * while run takes events in arrival order and hands each one to a snapshot of the listener set.
 * shutdown clears the run flag and wakes the thread so that it can exit.
 */
package javelin.client;

import com.bea.compiler.client.FileChangeEvent;
import com.bea.compiler.client.IChangeListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ChangeNotifier extends Thread {
  private volatile boolean _shouldRun = true;
  
  private Set _listeners = new HashSet();
  private LinkedList _queue = new LinkedList();
  
  public ChangeNotifier() {
    super("Javelinx Change Notifier");
    setPriority(Thread.MIN_PRIORITY);
    setDaemon(true);
    start();
  }
  
  public void fileChanged(FileChangeEvent evt) {
    synchronized (_queue) {
      _queue.add(evt);
      _queue.notify();
    }
  }
  
  public void addListener(IChangeListener listener) {
    synchronized (_listeners) {
      _listeners.add(listener);
    }
  }
  
  public void removeListener(IChangeListener listener) {
    synchronized (_listeners) {
      _listeners.remove(listener);
    }
  }
  
  public void shutdown() {
    _shouldRun = false;
    synchronized (_queue) {
      _queue.notify();
    }
  }

  public void run() {
    while (_shouldRun) {
      FileChangeEvent evt = null;
      
      synchronized (_queue) {
        while (_queue.size() == 0 && _shouldRun) {
          try {
            _queue.wait();
          }
          catch (InterruptedException ie) {
            // We don't really care
          }
        }
        // Events still queued at shutdown are dropped without delivery.
        if (!_shouldRun) {
          return;
        }
        evt = (FileChangeEvent) _queue.removeFirst();
      }
      
      List listeners;
      synchronized (_listeners) {
        // Copying under the lock lets listeners be added or removed while this pass is delivering,
        // without changing the set being iterated.
        listeners = new ArrayList(_listeners);
      }
      
      Iterator iter = listeners.iterator();
      while (iter.hasNext() && _shouldRun) {
        IChangeListener listener = (IChangeListener) iter.next();
        try {
          listener.fileChanged(evt);
        }
        catch (RuntimeException re) {
          // One listener failing must not stop delivery to the others
          re.printStackTrace();
        }
      }
    }
  }
}
