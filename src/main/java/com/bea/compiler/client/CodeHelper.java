package com.bea.compiler.client;

import com.bea.compiler.IAst;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ILocator;
import com.bea.compiler.IToken;
import com.bea.compiler.InvalidRefactorException;
import com.bea.compiler.options.IOptions;
import com.bea.compiler.refactoring.RefactorAction;
import com.bea.compiler.refactoring.RefactorResult;
import com.bea.languages.IHelperEnvironment;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

/**
 * Base class for language-specific completion, navigation and refactoring
 * queries over a locator.
 */
public abstract class CodeHelper
{
    public static interface CompletionInfo
    {
        InfoType getInfoType();

        /**
         * Get an object representing the completion item. The format of
         * the returned object is implementation dependent.
         */
        Object get();

        /**
         * A unique ID of the item, which may be used to determine if two
         * items are the same. Can be used to check for duplicate items
         * in a completion list.
         */
        String getID();

        /**
         * A simple formatted text string that shows name
         * plus signature information.
         */
        String format();
    }

    /**
     * Serves both methods and constructors; isMethod and isConstructor tell them apart.
     */
    public static interface MethodInfo extends CompletionInfo
    {
        /**
         * The return type of the method.
         */
        TypeInfo getReturnType();

        /**
         * The parameters of the method.
         */
        List<VariableInfo> getParameters();

        /**
         * Whether the item represents a method.
         */
        boolean isMethod();

        /**
         * Whether the item represents a constructor.
         */
        boolean isConstructor();
    }

    public static interface VariableInfo extends CompletionInfo
    {
        TypeInfo getType();
        
        /**
         * Whether the item represents a parameter or local variable in scope.
         */
        boolean isParameterOrVariable();
        
        /**
         * Whether the item represents a field of some class in scope.
         */
        boolean isField();
    }

    public static interface TypeInfo extends CompletionInfo
    {
        String getSimpleName();
        String getFullyQualifiedName();
    }
    
    /**
     * Immutable holder. The ranges list is stored as passed, not copied, so later changes to it
     * show through.
     */
    public static final class UseInfo
    {
        public UseInfo( ILineInfo lineInfo, List /*<Range>*/ ranges ) {
            _absLineInfo = lineInfo;
            _ranges = ranges;
            // -1 is never a list index, so it marks that no range is the declaration.
            _declIndex = -1;
        }
        public UseInfo( ILineInfo lineInfo, List /*<Range>*/ ranges, int declIndex ) {
            _absLineInfo = lineInfo;
            _ranges = ranges;
            _declIndex = declIndex;
        }
        
        public ILineInfo getLineInfo() { return _absLineInfo; }
        public List /*<Range>*/ getRanges() { return _ranges; }
        
        /**
         * Index of the corresponding declaration in the list of ranges.
         * @return
         */
        public int getDeclarationIndex() { return _declIndex; }
        
        final private ILineInfo _absLineInfo;
        final private List /*<Range>*/ _ranges;
        final private int _declIndex;
    }
    
    public static enum InfoType { VARIABLE, TYPE, PKG, METHOD, FIELD, OTHER }

    public static interface InvocationContext
    {
      /**
       *  @return whether the invocation represents a method.
       */
      boolean isMethod();

      /**
       * @return whether the invocation represents a constructor.
       */
      boolean isConstructor();

      /**
       * Determines whether the invocation is a new instance of annotation.
       *
       * @return true if it is an invocation of Annotation's constructor.
       */
      boolean isAnnotationInstance();

      /**
       * @return the TypeDeclaration that is defining the method or constructor at the specified position.
       */
      TypeDeclaration getDefiningType();

      /**
       *  @return the method name or null if the invocation is a class constructor.
       */
      String getName();

      /**
       *  @return position of the right-most token in the method or constructor invocation.
       */
      IToken getPosition();

      /**
       *  @return the position of the argument currently being edited, counting from 0.
       */
      int getArgIndex();

      /**
       * @return set of targets the elements of which are objects representing methods or constructors,
       * matched by name only.
       */
      Set getTargetsByName();

      /**
       * Returns the targets matching both the name and the current arguments.
       */
      Set getTargetsByNameAndArgs();

      /**
       * Returns similar information as getTargetsByNameAndArgs, but for methods, parameter types are checked only
       * as a prefix of the target parameter types.
       */
      Set getTargetsByNameAndArgPrefix();
    }

    public static interface Variable
    {
        public String getName();
        public ITypeInfo getType();
    }

    public static interface IdentifierInfo
    {
        InfoType  getInfoType();

        /**
        * Determines the file in which this identifier is found.  May be <code>null</code>.
        */
        IFile getFile();

        /**
        * The single reference name.  This is the name that appears at the reference point.
        */
        public String getReferenceName();

        /**
        * The category of the named reference that occurs at this position.
        */
        public String getReferenceCategory();

        /**
        * Returns an object of a reference type.
        */
        public Object getIDObject();

        /**
         * Returns a list of all objects a certain position refers to.
         */
        public List getIDObjects();

        /**
        * The offset of the identifier.
        */
        public int getOffset();

        /**
         * Returns true if the reference was definite as opposed to trying to guess the best match from incomplete code.
         */
        public boolean isDefinite();

        public boolean isInCurrentFile();

        /** Indicates if there is only one instance of the object, and thus, only one object in getIDObjects(). */
        public boolean hasExactlyOneMatch();
    }

    /** A list of completions together with the range they replace. */
    public interface ICompletionList
    {
        /**
         * The completion items.
         */
        public List<CompletionInfo> getCompletionList();
        /**
         * The range of characters to replace with the list.
         */
        public StructureHelper.Range getCompletionRange();
    }

    /**
     * Set once in the constructor without null checks; isCompletionChar dereferences _locator
     * directly.
     */
    protected final ILocator _locator;
    protected final IHelperEnvironment _env;

    public CodeHelper( ILocator locator, IHelperEnvironment env )
    {
        _locator = locator;
        _env = env;
    }

    /**
     * Defaults below return null, an empty result or 0. A subclass overrides the queries it
     * supports.
     */
    public IdentifierInfo getIdentifierInfo( int offset )
    {
        return null;
    }

    ///UseInfo may be null if we don't have results available.
    public UseInfo getUses( IdentifierInfo info )
    {
        return null;
    }

    public UseInfo getImplementors( IdentifierInfo info )
    {
        return null;
    }

    /**
     * The innermost language at offset decides, so inside a doc comment the JavaDoc language
     * answers.
     */
    public boolean isCompletionChar(int offset, char currentChar)
    {
        IAst ast = _locator.getAst();
        List languages = ast == null ? Collections.singletonList(_locator.getLanguage())
            : ast.getTokenStream().getLanguagesAtOffset(offset);
        return ((ILanguage) languages.get(languages.size() - 1)).isPossibleCompletionChar(currentChar);
    }

    public StructureHelper.Range getCompletionRange( int offset )
    {
        return null;
    }

    /**
     * Gets the completions at the specified offset.
     *
     * @param startingOffset offset within the single file we are operating over
     * @return List of {@link CompletionInfo} objects
     */
    public List /*<CompletionInfo>*/ getCompletions( int startingOffset, char currentChar )
    {
        // The default is null, not an empty list, so callers must null-check.
        return null;
    }

    public ICompletionList getCompletionsWithWrappers( int startingOffset, char currentChar )
    {
        // Also null by default rather than an empty ICompletionList.
        return null;
    }

    /**
    * Returns the code regions enclosing the given offset, most applicable first.
    */
    public List /*<Range>*/ getEnclosingContext( int offset )
    {
        return null;
    }

    /**
     * Gets the references to a specified item.
     *
     * @param decl the declared entity
     * @return list of uses
     */
    public List getReferences( IDeclaredEntity decl )
    {
        return null;
    }

    /** Gets the Type of the specified name, at the specified offset. Throws UnsupportedOperationException if not supported. */
    public ITypeInfo getType(Name name, int offset)
    {
        // The only default here that throws instead of returning a placeholder.
        throw new UnsupportedOperationException();
    }

    public Object getDeclaredEntity( IStructureNode node ) {
        // Null here cannot be told apart from a node with no declared entity.
        return null;
    }

    public Object getMirrorEntity( IStructureNode node ) {
        return null;
    }

    public Object getConstantValue( IStructureNode node ) {
        return null;
    }

   public int getStartingOffset( Object obj )
   {
      // 0 is also a real offset, so this default looks like a start-of-file position.
      return 0;
   }

	/**
	 * Get a list of possible refactor actions for the syntax element at the
	 * specified offset.
	 * 
	 * @param offset
	 * @return list of {@link RefactorAction} objects, possibly empty
	 */
	public List<RefactorAction> getRefactoringActions(int offset) {
		// Collections.emptyList is immutable, so copy it before adding actions.
		return Collections.emptyList();
	}

   /**
    * Get custom dialog settings if any for the given refactoring.
    */
	public IOptions getRefactoringOptions(RefactorAction type) {
	   return null;
	}

   /**
    * Calculate the diffs needed for the specified refactoring.
    */
	public RefactorResult refactor(RefactorAction action,
	                               IFile diSource, IOptions options)
	   throws InvalidRefactorException
	{
		// Never returns null and never throws the declared exception. The result is built with no
		// arguments.
		return new RefactorResult();
	}


   /** Future proofing */
   public Object getExtraInfo(int key, Object[] objectToCheck)
   {
      return null;
   }

	public int getMirrorStartingOffset(Declaration d)
	{
		// Same 0 default as getStartingOffset, indistinguishable from a declaration at offset 0.
		return 0;
	}
}
