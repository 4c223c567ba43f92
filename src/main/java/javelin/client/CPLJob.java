/*
 * A job bound to one CPL: its errors go to that CPL's application context, and its thread label is
 * the CPL's name.
 */
package javelin.client;

import javelin.CPL;

public abstract class CPLJob extends Job {
  protected final CPL _cpl;
  
  public CPLJob(CPL cpl) {
    _cpl = cpl;
  }
  
  protected CPL getCPL() {
    return _cpl;
  }
  
  protected void logException(Throwable t) {
    _cpl.getApplication().getContext().exceptionEncountered(t, null);
  }
  
  public int hashCode() {
    return _cpl.hashCode();
  }
  
  /**
   * Jobs match only when they are the same concrete class over equal CPL values, which lets
   * ThreadPool's maps merge repeats.
   */
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    else if (this.getClass() != that.getClass()) {
      return false;
    }
    
    CPLJob job = (CPLJob) that;
    if (job._cpl.equals(this._cpl)) {
      return true;
    }
    return false;
  }
  
  protected String getName() {
    return _cpl.getName();
  }
}
