package com.bea.compiler;

import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.formatting.IColumnCounter;
import com.bea.compiler.formatting.ISourceFormatter;
import com.bea.compiler.options.IOptions;
import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Set;

import javelin.java.typesystem.ITypeInfo;

public interface ISourceFile extends IJavelinFile
{

    /**
     * Don't inherit the isDeleted method. Instead, we should
     * use the isLoaded call.
     *
     * @return true if this source file should no longer show up
     *    in the list of compilation units.
     */
   public boolean isDeleted();

   /**
    * Preferred over isDeleted for telling whether this file still counts as a compilation unit.
    */
   public boolean isLoaded();

   /**
    * returns the transitive set of all SourceFile objects this one could impact during
    * the build process
    */
   public Set<ISourceFile> getSourceDependencies();

    /**
     * Get the associated text for this <code>ISourceFile</code>
     * @return the text
     */
   public ITextBuffer getText() throws IOException;

    /**
     * Get the associated token stream for this <code>ISourceFile</code>
     * if any
     * @return the token stream or null if not loaded
     */
   public ITokenStream getTokenStream();

    public ITokenStream incLex(int start, int end, String text);

    /**
     * Get the associated ast for this <code>SourceFile</code>
     * if any
     * @return the ast or null if not loaded
     */
   public IAst getAst();
   /**
    * Parses from the supplied whole-file token stream instead of the file's own.
    */
   public IAst getAst( ITokenStream wholeFileTokens );

    /**
     * Until load succeeds, getTokenStream and getAst return null per their contracts.
     */
    public void load(Reader inputReader) throws IOException;
    /**
     * After unload the file is no longer loaded, so those accessors return null again.
     */
    public void unload();

    /**
     * Get the associated type info for this compilation unit
     * if any
     * @return the resolved types in the file
     */
    public List<ITypeInfo> getTypes();

   /**
    * Search for Abstract Syntax Tree nodes that match a given offset.
    *
    * @param ast the tree to search
    */
   public StructureHelper createStructureHelper( IAst ast );
   //use this API in preference to the above API - not every source file type has an AST
   public StructureHelper createStructureHelper();

    /**
     * Allows you to attempt to reformat a document between the given positions.
     */
   public ISourceFormatter reformatDocument(int startPos, int endPos, IOptions options, IColumnCounter counter);

   /**
    * Return whether these types are as they have been generated for this file.
    * @return - true if the types have been returned by this class previously for this file.
    */
   public boolean isBuildCurrent( IFile diFile );
}
