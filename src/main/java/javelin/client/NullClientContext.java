/*
 * A client context that ignores file listener requests and only prints compile exceptions to
 * standard error, with the file's display path, or with no path when the file is null.
 */
package javelin.client;

import com.bea.compiler.IClientContext;
import com.bea.wlw.filesystem.IFile;

public class NullClientContext implements IClientContext {
  public void removeFileListener(IFile file) {
  }
  
  public void addFileListener(IFile file) {
  }

  public void synchronizeFileListeners() {
  }
  
  public void exceptionEncountered(Throwable t, IFile file) {
    System.err.println("Exception encountered while compiling " +
        (file == null ? "" : file.getDisplayPath()));
    t.printStackTrace();
  }
}
