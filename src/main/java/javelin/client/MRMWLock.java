/*
 * A lock that any number of reader threads, or any number of writer threads, may hold together,
 * but never readers and writers at once. Each thread has one node in a list kept in arrival order.
 * A thread proceeds once no node of the other kind stands before it, so the two kinds take turns
 * in queue order. Acquires are counted per thread, and when a thread's count returns to zero its
 * node leaves the list and all waiters are woken.
 */
package javelin.client;

import java.util.ArrayList;

public class MRMWLock {
  // Multiple Readers, Multiple Writer Lock
  private static final int READER = 0;
  private static final int WRITER = 1;
  
  private ArrayList _waiters = new ArrayList();

  
  public MRMWLock() {
  }
  
  
  public synchronized void lockRead() {
    Thread myThread = Thread.currentThread();

    RWNode node;
    
    int index = getIndex(myThread);
    if (index == -1) {
      node = new RWNode(myThread, READER);
      _waiters.add(node);
    }
    else {
      // A thread that is already queued may re-enter only with the same kind of lock; mixing kinds
      // on one thread is refused.
      node = (RWNode) _waiters.get(index);		
      if (node._state != READER) {
        throw new IllegalStateException("Attempt to change lock from Writer to Reader");
      }
    }

    // Example: with the list [W1, R1], firstWriter is 0, so R1 at index 1 waits until W1 unlocks
    // and its node is removed.
    while (getIndex(myThread) > firstWriter()) {
      try {
        wait();
      }
      catch (InterruptedException e) {
      }
    }
    
    node._nAcquires++;
  }
  
  
  public synchronized void lockWrite() {
    Thread myThread = Thread.currentThread();

    RWNode node;
    
    int index = getIndex(myThread);
    if (index == -1) {
      node = new RWNode(myThread, WRITER);
      _waiters.add(node);
    }
    else {
      node = (RWNode) _waiters.get(index);		
      if (node._state != WRITER) {
        throw new IllegalStateException("Attempt to change lock from Reader to Writer");
      }
    }

    while (getIndex(myThread) > firstReader()) {
      try {
        wait();
      }
      catch (InterruptedException e) {
      }
    }
    
    node._nAcquires++;
  }
  
  
  public synchronized void unlock() {
    Thread myThread = Thread.currentThread();
    
    // Must be called by the thread that acquired the lock, once for each lockRead or lockWrite.
    RWNode node = (RWNode) _waiters.get(getIndex(myThread));
    
    if (node == null) {
      throw new IllegalStateException("Lock not held");
    }

    node._nAcquires--;
    
    if (node._nAcquires < 0) {
      throw new IllegalStateException("Lock not held");
    }
    else if (node._nAcquires == 0) {
      _waiters.remove(getIndex(myThread));
      notifyAll();
    }
  }
  
  
  private int firstWriter() {
    for (int i = 0; i < _waiters.size(); i++) {
      RWNode node = (RWNode) _waiters.get(i);
      if (node._state == WRITER) {
        return i;
      }
    }
    // MAX_VALUE means no node of that kind exists, so every index passes the wait test.
    return Integer.MAX_VALUE;
  }
	
	
  private int firstReader() {
    for (int i = 0; i < _waiters.size(); i++) {
      RWNode node = (RWNode) _waiters.get(i);
      if (node._state == READER) {
        return i;
      }
    }
    return Integer.MAX_VALUE;
  }
	
	
  private int getIndex(Thread thread) {
    for (int i = 0; i < _waiters.size(); i++) {
      RWNode node = (RWNode) _waiters.get(i);
      if (node._thread == thread) {
        return i;
      }
    }
    return -1;
  }

  
  private static class RWNode {
    Thread _thread;
    int _state;
    int _nAcquires;
    
    public RWNode(Thread thread, int state) {
      this._thread = thread;
      this._state = state;
      this._nAcquires = 0;
    }
  }
}
