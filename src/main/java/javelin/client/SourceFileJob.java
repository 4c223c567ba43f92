/*
 * A job bound to one source file: its errors go to the application context of the file's CPL
 * together with its IFile, and its thread label is the file name.
 */
package javelin.client;

import javelin.SourceFile;

public abstract class SourceFileJob extends Job {
  protected final SourceFile _sourceFile;
  
  public SourceFileJob(SourceFile sourceFile) {
    _sourceFile = sourceFile;
  }
  
  protected void logException(Throwable t) {
    _sourceFile.getCPL().getApplication().getContext().exceptionEncountered(t,
                                                      _sourceFile.getIFile());
  }
  
  public int hashCode() {
    return _sourceFile.hashCode();
  }
  
  /**
   * Jobs are equal for the same concrete class over equal source files, so a repeat job for a file
   * merges in ThreadPool.
   */
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    else if (this.getClass() != that.getClass()) {
      return false;
    }
    
    SourceFileJob job = (SourceFileJob) that;
    if (job._sourceFile.equals(this._sourceFile)) {
      return true;
    }
    return false;
  }
  
  protected String getName() {
    return _sourceFile.getIFile().getName();
  }
}
