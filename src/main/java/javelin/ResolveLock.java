package javelin;

import java.util.concurrent.locks.ReentrantLock;

import javelin.java.CyclicDependencyException;
import javelin.java.ITypeResolver;
import javelin.java.typesystem.ITypeInfo;

/** Implements a lock around type resolution */
public class ResolveLock
{
  public ResolveLock(BaseLanguageFile file)
  {
    _file = file;
    _lock = new ReentrantLock();
  }

  /**
   * Locks the resolve lock so that the caller may resolve the type. If the type has been
   * resolved, then this method returns a resolved type and does NOT lock the ResolveLock
   * object.
   * 
   * @param type
   *          The type to be resolved
   * @param resolutionPhase
   *          The phase of resolution the caller needs
   * @param resolver
   *          The type resolver used to supply the current state of the type
   * @return the resolved type if it already reached the requested phase, possibly through
   *         another thread that held the lock; null to indicate the caller now has the
   *         lock on this file and should start the type resolution
   * @throws CyclicDependencyException
   */
  public ITypeInfo lockOrReturnType(ITypeInfo type, int resolutionPhase, ITypeResolver resolver)
      throws CyclicDependencyException
  {
    // All state here, including _owner, is guarded by the monitor of _lock. The ReentrantLock is
    // only used as a monitor object and is never locked itself.
    synchronized(_lock)
    {
      // when this method comes back without a type, we know for sure that we got the lock
      ITypeInfo newType = resolver.getCurrentType(type);
      // This fast path takes neither ownership nor the application-wide lock, so the caller must
      // not call unlock.
      if(newType != null && newType.getResolutionState() >= resolutionPhase)
        return newType; // no need to lock!

      // phases 2 and 5 also take the application-wide resolution lock
      if(resolutionPhase == 2 || resolutionPhase == 5)
      	_file._cpl._app.lockForResolution(this);

      // _owner is never compared with the current thread, so a thread that already owns this lock
      // waits here indefinitely.
      boolean interrupted = false;
      while(_owner != null)
      {
	      try
        {
	        _lock.wait();
        }
        catch(InterruptedException e)
        {
        	// InterruptedException clears the interrupt status, so it is remembered and restored
        	// before this method returns; the loop waits again to keep the lock protocol intact.
        	interrupted = true;
        	continue;
        }
        
        // now that we've been notified, check to see if anything has changed state
        newType = resolver.getCurrentType(type);
        if(newType != null && newType.getResolutionState() >= resolutionPhase)
        { // some other thread resolved the type we need!
      		// The application-wide lock taken above is released on this early return. On the
      		// ownership path it stays held until unlock is called with the same phase.
      		if(resolutionPhase == 2 || resolutionPhase == 5)
            _file._cpl._app.unlockForResolution(this);
            
          if(interrupted)
            Thread.currentThread().interrupt();
          return newType;
        }
      }
      
      _owner = Thread.currentThread();
      if(interrupted)
        Thread.currentThread().interrupt();
      
      return null;
    }
  }
  
  /** Unlocks the lock */
  public void unlock(int resolutionPhase)
  {
  	synchronized(_lock)
    {
  		// The caller is not checked against _owner. The phase must match the one given to
  		// lockOrReturnType, or the application-wide lock is released unbalanced.
  		_owner = null;
  		
  		if(resolutionPhase == 2 || resolutionPhase == 5)
  	  	_file._cpl._app.unlockForResolution(this);
      
  		// Every waiter wakes and rechecks its type. Only one can claim _owner; the rest wait
  		// again.
  		_lock.notifyAll();
    }
  }
  
  public boolean isHeldByCurrentThread()
  {
  	return _owner == Thread.currentThread();
  }
  
  final BaseLanguageFile _file;
  private final Object _lock;
  private Thread _owner;
}
