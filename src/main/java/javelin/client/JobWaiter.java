/*
 * Counts the outstanding jobs for one request and lets a caller block until the count reaches zero
 * or a job fails. Jobs call increment when they take this waiter and decrement when they are done.
 * decrement also reports progress as a share of the job count given at construction. The class
 * also collects files with their diagnostic lists, and it records a runtime error separately from
 * job failure.
 */
package javelin.client;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.client.IProgressWatcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JobWaiter {
  private int _counter = 0;
  private boolean _finished = false;
  
  private Throwable _t;
  private IProgressWatcher _watcher;
  private final int _numInitialJobs;
  private int _numFinishedJobs;
  private Map _filesWithDiags;
  
  private boolean _success = true;
  private boolean _exceptionThrown = false;
  
  public JobWaiter() {
    _numInitialJobs = 0;
  }
  
  public JobWaiter(IProgressWatcher watcher, int numberOfJobs) {
    _watcher = watcher;
    if (_watcher != null) {
      _watcher.percentFinished(0);
    }
    _numInitialJobs = numberOfJobs;
  }

  public synchronized void blockUntilFinished() throws InterruptedException {
    // Only fail or a zero count ends the wait; a wake from runtimeError loops back and waits
    // again.
    while (_success && _counter > 0) {
      wait();
    }
  }

  public synchronized void increment() {
    _counter++;
  }
  
  public synchronized void fail() {
    _success = false;
    notify();
  }

  public boolean wasSuccessful() {
    return _success && !_exceptionThrown;
  }
  
  public synchronized void addSourceFileWithDiagnostics(
      IJavelinFile file,
      DiagnosticList diagList) {
    if (_filesWithDiags == null) {
      _filesWithDiags = new HashMap();
    }
    _filesWithDiags.put(file, diagList);
  }
  
  public synchronized void removeSourceFileWithDiagnostics(IJavelinFile file) {
    if (_filesWithDiags != null) {
      _filesWithDiags.remove(file);
    }
  }

  public synchronized Map getSourceFilesWithDiagnostics() {
    if (_filesWithDiags == null) {
      return Collections.EMPTY_MAP;
    }
    return _filesWithDiags;
  }
  
  public void decrement() {
    boolean needToReport = true;
    int percent;
    synchronized (this) {
      _counter--;
      assert _counter >= 0 : "Counter went below zero: " + _counter;
      _numFinishedJobs++;
      if (_counter == 0) {
        notify();
        percent = 100;
        // If the count later rises and falls to zero again, no second 100 is reported.
        if (_finished) {
          needToReport = false;
        }
        _finished = true;
      }
      else {
        // Example: with 8 initial jobs and 3 finished while others remain, 3/8*100 = 37.5 gives
        // 37. The cap at 99 saves 100 for the moment the count reaches zero.
        float fPercent = (float) (_numFinishedJobs) / _numInitialJobs * 100f;
        percent = (int) fPercent;
        if (percent >= 100) {
          percent = 99;
        }
      }
    }
    if (_watcher != null && needToReport) {
      _watcher.percentFinished(percent);
    }
  }
  
  public void runtimeError(Throwable t, String message) {
    synchronized (this) {
      _t = t;
      _exceptionThrown = true;
      System.err.println(message);
      t.printStackTrace();
      notify();
    }
  }
  
  public Throwable getThrowable() {
    return _t;
  }
}
