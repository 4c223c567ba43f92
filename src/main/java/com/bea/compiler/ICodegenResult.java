package com.bea.compiler;

import java.util.Map;

/**
 * The result of <code>write</code>.
 */
public interface ICodegenResult
{
   /**
    * Get the information shared between semantic checking
    * and codegeneration.
    * @return the <code>Locator</code> object
    */
   public ILocator getLocator();

   /**
    * errorsOnly narrows the list to error diagnostics.
    */
   public DiagnosticList getDiagnosticList(boolean errorsOnly);
   /**
    * Diagnostics keyed by generated source file.
    */
   public Map<ISourceFile,DiagnosticList> getGeneratedFileDiagnostics();
}
