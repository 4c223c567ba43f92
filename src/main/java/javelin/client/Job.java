/*
 * Base for pool work items that track the JobWaiter objects waiting on them. A job holds a single
 * waiter inline and switches to a set once a second distinct waiter arrives. Each waiter is
 * incremented once when added, and is later either decremented once after run ends or told to
 * fail. addWaiters copies the waiters of an earlier job, so a merged duplicate reports to everyone
 * who asked for it.
 */
package javelin.client;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class Job {
  private Set _waiters;
  private JobWaiter _waiter;
  
  protected abstract void run();

  public void addWaiter(JobWaiter waiter) {
    if (waiter == null) {
      return;
    }
    if (_waiters == null) {
      if (_waiter == waiter) {
        return;
      }
      if (_waiter == null) {
        _waiter = waiter;
        _waiter.increment();
        return;
      }
      else {
        // When switching to a set, the existing waiter is moved over without a second increment.
        _waiters = new HashSet();
        _waiters.add(_waiter);
        _waiter = null;
      }
    }
    boolean added = _waiters.add(waiter);
    if (added) {
      waiter.increment();
    }
  }
  
  public void addWaiters(Job previousJob) {
    if (previousJob == null) {
      return;
    }
    if (previousJob._waiters != null) {
      Iterator iter = previousJob._waiters.iterator();
      while (iter.hasNext()) {
        JobWaiter waiter = (JobWaiter) iter.next();
        addWaiter(waiter);
      }
      return;
    }
    if (previousJob._waiter != null) {
      addWaiter(previousJob._waiter);
    }
  }
    
  
  protected void fail() {
    if (_waiter != null) {
      _waiter.fail();
      return;
    }
    if (_waiters != null) {
      Iterator iter = _waiters.iterator();
      while (iter.hasNext()) {
        JobWaiter waiter = (JobWaiter) iter.next();
        waiter.fail();
      }
    }
  }
  
  public void performJob() {
    try {
      run();
    }
    catch (Throwable t) {
      if (!(t instanceof InterruptedException)) {
        logException(t);
      }
      // Need to have the finally to catch InterruptedExceptions,
      // but don't try to return from finally
      return;
    }
    finally {
      // This runs whether run returns or throws, so every waiter's count drops in either case.
      if (_waiter != null) {
        _waiter.decrement();
      }
      if (_waiters != null) {
        Iterator iter = _waiters.iterator();
        while (iter.hasNext()) {
          JobWaiter waiter = (JobWaiter) iter.next();
          waiter.decrement();
        }
      }
    }
  }
  
  protected abstract void logException(Throwable t);
  
  protected abstract String getName();
}
