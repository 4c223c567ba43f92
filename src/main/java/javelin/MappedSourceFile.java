/*
 * Adapts a MappedJavaSourceFile to the composite-file builder's mapped-source interface, pairing
 * it with a check result and a mirror locator that are fixed at construction. Each offset and
 * range mapping call, and diagnostic harvesting, goes to the source file along with the Java
 * locator taken from the stored mirror locator.
 */
package javelin;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.ICheckResult;
import com.bea.languages.ICompositeFileBuilder;
import com.bea.languages.java.IMirrorLocator;
import com.bea.wlw.filesystem.IFile;

import javelin.java.JavaLocator;
import javelin.java.MappedJavaSourceFile;
import javelin.mirror.apt.MirrorLocator;

public final class MappedSourceFile implements ICompositeFileBuilder.IMappedSourceFile
{

  public MappedSourceFile(MappedJavaSourceFile srcFile, ICheckResult checkResult, IMirrorLocator locator)
  {
    _srcFile = srcFile;
    _checkResult = checkResult;
    // The cast throws ClassCastException unless the given locator is a MirrorLocator.
    _locator = (MirrorLocator)locator;
  }

  public IFile getIFile()
  {
    return _srcFile.getIFile();
  }

  public String getName()
  {
    return _srcFile.getIFile().getName();
  }

  public ICheckResult getCheckResult()
  {
    return _checkResult;
  }

  public DiagnosticList harvestDiagnostics(boolean aggregateUpstream, DiagnosticList.Filter filter)
  {
    // Unlike the mapping methods, this passes the Java locator on without casting it to
    // JavaLocator.
    return _srcFile.harvestDiagnostics(aggregateUpstream, filter, _locator.getJavaLocator());
  }
  
  public int inverseMapOffset(int generatedOffset)
  {
    // The Java locator is looked up again on every call rather than cached.
    JavaLocator javaLocator = (JavaLocator)_locator.getJavaLocator();
    return _srcFile.inverseMapOffset(javaLocator, generatedOffset);
  }
  
  public ICompositeFileBuilder.Range inverseMapRange(ICompositeFileBuilder.Range generatedRange)
  {
    JavaLocator javaLocator = (JavaLocator)_locator.getJavaLocator();
    return _srcFile.inverseMapRange(javaLocator, generatedRange);
  }
  
  public int mapOffset(int originalOffset)
  {
    JavaLocator javaLocator = (JavaLocator)_locator.getJavaLocator();
    return _srcFile.mapOffset(javaLocator, originalOffset);
  }
  
  public ICompositeFileBuilder.Range mapRange(ICompositeFileBuilder.Range originalRange)
  {
    JavaLocator javaLocator = (JavaLocator)_locator.getJavaLocator();
    return _srcFile.mapRange(javaLocator, originalRange);
  }

  public IMirrorLocator getLocator()
  {
    return _locator;
  }

  /**
   * All three fields are final and set only by the constructor.
   */
  final MappedJavaSourceFile _srcFile;
  final MirrorLocator _locator;
  final ICheckResult _checkResult;
}
