/*
 * Runs jobs on a fixed set of daemon worker threads. addJob puts a new job in the standard queue.
 * A job equal to one already queued is merged instead: its waiters join the queued job, which
 * moves to the immediate queue if it is not there already. Workers take from the immediate queue
 * first, and from each queue in insertion order. A count of queued plus running jobs backs
 * blockUntilEmpty. shutdown stops the workers and drops queued jobs, and the last worker to exit
 * closes the application's jars and wakes blockDuringShutdown.
 */
package javelin.client;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javelin.Application;

@SuppressWarnings("unchecked")
public class ThreadPool {
  private final WorkerThread[] _workers;
  
  /**
   * Guards both job maps, and workers wait on it for new work.
   */
  private final Object _lock = new Object();
  /**
   * Counts queued plus running jobs and is kept under _numJobsLock. addJob takes that lock inside
   * _lock, never the reverse.
   */
  private int _numJobs;
  private final Object _numJobsLock = new Object();
  /**
   * Maps each job to itself, so an equal job can be looked up and the stored instance reused.
   */
  private final LinkedHashMap _standardJobs = new LinkedHashMap();
  private final LinkedHashMap _immediateJobs = new LinkedHashMap();
  private final AtomicInteger _numRunningThreads;
  
  private volatile Application _appToShutdown;
  
  public ThreadPool(int numThreads, int priority) {
    _workers = new WorkerThread[numThreads];
    for (int i = 0; i < numThreads; i++) {
      WorkerThread worker = new WorkerThread(i);
      worker.setDaemon(true);
      worker.setPriority(priority);
      _workers[i] = worker;
      worker.start();
    }
    _numRunningThreads = new AtomicInteger(numThreads);
  }
  
  public void interrupt() {
    int numJobsRemoved;
    synchronized (_lock) {
      // Dropped jobs are subtracted from the count here, since no worker will ever finish them.
      numJobsRemoved = _standardJobs.size() + _immediateJobs.size();
      _standardJobs.clear();
      _immediateJobs.clear();
      _lock.notifyAll();
      
      // Sets each worker's interrupt flag, which wakes any worker blocked in _lock.wait.
      for (int i = 0; i < _workers.length; i++) {
        _workers[i].interrupt();
      }
    }
    synchronized (_numJobsLock) {
      _numJobs -= numJobsRemoved;
      assert _numJobs >= 0 : "numJobs is negative: " + _numJobs;
      _numJobsLock.notifyAll();
    }
  }
  
  private void addJob(Job job, Job previousJob, JobWaiter waiter) {
    synchronized (_lock) {
      Job existingJob = (Job) _immediateJobs.get(job);
      if (existingJob != null) {
        existingJob.addWaiters(previousJob);
        existingJob.addWaiter(waiter);
        return;
      }
      
      existingJob = (Job) _standardJobs.get(job);
      if (existingJob != null) {
        // Example: job A waits in the standard queue, and adding an equal A moves the stored A to
        // the immediate queue with both callers' waiters, while the count stays the same.
        _standardJobs.remove(existingJob);
        _immediateJobs.put(existingJob, existingJob);
        existingJob.addWaiters(previousJob);
        existingJob.addWaiter(waiter);
        return;
      }
      
      synchronized (_numJobsLock) {
        _numJobs++;
      }
      _standardJobs.put(job, job);
      
      job.addWaiters(previousJob);
      job.addWaiter(waiter);
      // notify wakes a single worker, which is enough for one new job.
      _lock.notify();
    }
  }
  
  public void addJob(Job job, JobWaiter waiter) {
    addJob(job, null, waiter);
  }
  
  public void addJob(Job job, Job previousJob) {
    addJob(job, previousJob, null);
  }
  
  public void addJob(Job job) {
    addJob(job, null, null);
  }
  
  public void shutdown(Application app) {
    // This is set before the workers stop, so the last worker to exit sees it and closes the jars.
    _appToShutdown = app;
    for (int i = 0; i < _workers.length; i++) {
      _workers[i].shutdown();
    }
    interrupt();
  }
  
  public void blockUntilEmpty() {
    synchronized (_numJobsLock) {
      try {
        while (_numJobs > 0) {
          // An interrupt ends the wait silently, so returning does not prove the count is zero.
          _numJobsLock.wait();
        }
      }
      catch (InterruptedException ie) {
        // We don't really care
      }
    }
  }
  
  public void blockDuringShutdown() {
    synchronized (_numRunningThreads) {
      while (_appToShutdown != null) {
        try {
          _numRunningThreads.wait();
        }
        catch (InterruptedException ie) {
          // We don't really care
          return;
        }
      }
    }
  }
  
  private class WorkerThread extends Thread {
    private final String _name;
    
    public WorkerThread(int id) {
      super("Javelin Worker-" + id);
      _name = "Javelin Worker-" + id;
    }
    
    private volatile boolean _shouldRun = true;
    
    public void run() {
      try {
        while (_shouldRun) {
          Job job = null;
          while (job == null && _shouldRun) {
            synchronized (_lock) {
              // Immediate jobs, the ones requested again, are served before any standard job.
              if (_immediateJobs.size() > 0) {
                int prevSize = _immediateJobs.size();
                Iterator iter = _immediateJobs.entrySet().iterator();
                Map.Entry entry = (Map.Entry) iter.next();
                job = (Job) entry.getValue();
                // Removing through the entry iterator takes the oldest entry in insertion order.
                iter.remove();
                assert prevSize - 1 == _immediateJobs.size()
                    : "Removing a job did not decrease the size of the queue";
              }
              else if (_standardJobs.size() > 0) {
                int prevSize = _standardJobs.size();
                Iterator iter = _standardJobs.entrySet().iterator();
                Map.Entry entry = (Map.Entry) iter.next();
                job = (Job) entry.getValue();
                iter.remove();
                assert prevSize - 1 == _standardJobs.size()
                    : "Removing a job did not decrease the size of the queue";
              }
              else if (_shouldRun) {
                try {
                  _lock.wait();
                }
                catch (InterruptedException ie) {
                  // Try again
                }
              }
            }
          }
          // Checked because the wait loop also exits on shutdown with no job taken.
          if (job != null) {
            try {
              // A job taken just as shutdown began is not started, like the queued jobs that
              // interrupt() drops; its waiters are told it failed, and its count is returned below.
              if (_shouldRun) {
                setName(job);
                job.performJob();
                unsetName();
              }
              else {
                job.fail();
              }
            }
            catch (Exception e) {
              // A job that throws is reported, and the worker goes on with the next one.
              if (!(e instanceof InterruptedException)) {
                e.printStackTrace();
              }
            }
            finally {
              synchronized (_numJobsLock) {
                // This runs for every job taken, whether it was performed, failed or threw, so the
                // count matches the jobs removed from the queues.
                _numJobs--;
                assert _numJobs >= 0 : "numJobs is negative: " + _numJobs;
                _numJobsLock.notifyAll();
              }
            }
          }
        }
      }
      finally {
        synchronized (_numRunningThreads) {
          // The decrement and the close test share one monitor, so only one worker can see zero.
          int numThreads = _numRunningThreads.decrementAndGet();
          if (numThreads == 0 && _appToShutdown != null) {
            _appToShutdown.closeJars();
            _appToShutdown = null;
          }
          _numRunningThreads.notifyAll();
        }
      }
    }
    
    private void setName(Job job) {
      setName(_name + "-" + job.getName());
    }
    
    private void unsetName() {
      setName(_name);
    }
    
    public void shutdown() {
      synchronized (_lock) {
        _shouldRun = false;
        _lock.notifyAll();
      }
    }
  }
}
