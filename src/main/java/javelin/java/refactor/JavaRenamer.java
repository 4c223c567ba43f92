package javelin.java.refactor;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.IToken;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.options.InvalidOptionValueException;
import com.bea.compiler.refactoring.FileEdits;
import com.bea.compiler.refactoring.MoveFileOptions;
import com.bea.compiler.refactoring.RefactorAction;
import com.bea.compiler.refactoring.RefactorResult;
import com.bea.languages.java.ast.IGenerifiable;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.refactoring.JavaRenameOptions;
import com.bea.wlw.filesystem.IFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javelin.Application;
import javelin.CPL;
import javelin.java.HelperUtils;
import javelin.java.JavaCodeHelper;
import javelin.java.JavaLocator;
import javelin.java.ast.CompilationUnit;
import javelin.java.ast.ImportDeclaration;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

import workshop.util.filesystem.FS;

/**
 * Delegate object for service of renaming a Java type object, renaming may
 * include:
 * 
 * <ul>
 * <li>Rename entire file
 * <li>Move type to a new file/package
 * <li>Rename class within a file, and file needs to match
 * <li>Rename class within a file, no need for file to change
 * <li>Rename variable/method/field
 * </ul>
 */
public class JavaRenamer
{

	private final RefactorAction _action;
	private final IFile _authoringFile;
	private final JavaCodeHelper _codeHelper;
	private final JavaRenameOptions _options;
	private final Application _app;

	private final RefactorResult _result;
	/**
	 * Assigned in refactor() before handleImports and handleUses run, which both append to it and
	 * need it non-null.
	 */
	private FileEdits _edits;

	// the file this javaRenamer instance is for
	private final IFile _file;

	private final String _origNameString;
	private final Name _origName;
	private final String _newNameString;
	private final Name _newName;

	/**
	 * An empty first part means the new name has no qualifier, which refactor() treats as moving
	 * to the default package.
	 */
	private final String _nameFirstPart;
	private final String _nameLastPart;

	private final String _origNameFirstPart;
	private final String _origNameLastPart;

	public JavaRenamer(final RefactorAction action, final IFile authoringFile,
			final JavaRenameOptions options, final JavaCodeHelper helper)
	{
		_action = action;
		_authoringFile = authoringFile;
		_codeHelper = helper;
		_options = options;
		_app = _codeHelper.getJavaLocator().getSourceFile().getCPL()
				.getApplication();
		_result = new RefactorResult();

		_file = _codeHelper.getJavaLocator().getSourceFile().getIFile();

		_origNameString = _options.getOriginalName();
		// All names are read from the options here, so both the original and the new name must be
		// set before construction.
		_origName = _app.toName(_origNameString);
		_newNameString = _options.getNewName();
		_newName = _app.toName(_newNameString);

		_nameFirstPart = (_newName.getQualifier() == null) ? "" : _newName.getQualifier().toString();
		_nameLastPart = _newName.getPart();

		_origNameFirstPart = (_origName.getQualifier() == null) ? "" : _origName.getQualifier()
				.toString();
		_origNameLastPart = _origName.getPart();
	}

	/**
	 * 
	 * @return the RefactorResult that is populated as fixes are found
	 */
	public RefactorResult refactor()
	{
		final JavaLocator locator = _codeHelper.getJavaLocator();

		final IAst ast = locator.getAst();

		final CompilationUnit cUnit = (CompilationUnit) ast.getRoot();

		// Are we on the authoring file?
		if (_file.equals(_authoringFile))
		{
			// Only the authoring file is deleted and recreated under the new name; any other file
			// just gets in-place edits.
			_result.addActionForDeps(_action, _options);
			// Delete the existing file
			_result.addFileEdits(new FileEdits(_file, FileEdits.FileType.DELETE, null));
			System.err.println(" *** Delete file: " + _file.getDisplayPath());

			// Copy file to the new location
			final IFile newFile = getFileForNewName(locator.getSourceFile(), _origName, _newName);
			System.err.println(" *** New file: " + newFile.getDisplayPath());

			final FileEdits copyEdit = new FileEdits(newFile, FileEdits.FileType.COPY, null);
			copyEdit.copyFrom(_file);
			_result.addFileEdits(copyEdit);

			// Update other stuff in the file
			_edits = new FileEdits(newFile, FileEdits.FileType.EDIT, ast);
			final IName pkg = cUnit.getPackage();

			// the current package name, if any
			final String oldPkg = ((pkg == null) ? null : pkg.toString());

			// A file without a package declaration gains one at its start when it leaves the
			// default package; an existing package line is changed when the new qualifier differs.
			if (pkg == null && _nameFirstPart.length() > 0)
			{
				_edits.addEdit(new StructureHelper.EditInfo(0, "package " + _nameFirstPart + ";\n", 0));
			}
			else if (pkg != null && !oldPkg.equals(_nameFirstPart))
			{
				StructureHelper.EditInfo editInfo = null;

				// moving to the default package: remove the whole package
				// declaration instead of replacing its name
				if (_nameFirstPart.length() == 0)
				{
					// Searches back from the package name for a token of kind 23, then forward
					// from the name's end for kind 14; the edit spans from the first token's start
					// to the second token's end.
					final IToken pkgToken = HelperUtils.findPrevToken(_codeHelper.getLocator()
							.getAst(), pkg.getStartingOffset(), 23);

					if (pkgToken != null)
					{
						final int start = pkgToken.getStartingOffset();

						int end = pkg.getEndingOffset();
						final IToken semiColon = HelperUtils.findNextToken(_codeHelper.getLocator()
								.getAst(), end, 14);

						// Without the kind-14 token, the deletion stops at the end of the name.
						if (semiColon != null)
						{
							end = semiColon.getEndingOffset();
						}

						editInfo = new StructureHelper.EditInfo(start, "", end - start);
					}
				}

				// Falls back to replacing just the name when the new qualifier is non-empty or no
				// preceding token was found.
				if (editInfo == null)
				{
					editInfo = getEdit(pkg, _nameFirstPart);
				}

				_edits.addEdit(editInfo);
			}
		}
		else
		{
			_edits = new FileEdits(_file, FileEdits.FileType.EDIT, ast);
		}

		// Added once on either branch; handleImports and handleUses then append to this same
		// FileEdits.
		_result.addFileEdits(_edits);

		handleImports(cUnit);

		handleUses(locator, cUnit);

		return _result;
	}

	/**
	 * Find all relevant imports in this file and add the required edits
	 * 
	 * @param cUnit
	 *            the compilation unit object
	 */
	private void handleImports(final CompilationUnit cUnit)
	{
		final List<ImportDeclaration> imports = cUnit.getImports();

		for (ImportDeclaration imp : imports)
		{
			final String impText = imp.getName().toString();

			// Only imports whose name equals the full original name are rewritten, and always to
			// the full new name. A resolved import name is in the locator's map, so handleUses
			// edits it already.
			if (_origNameString.equals(impText)
					&& !_codeHelper.getJavaLocator().getAst2TypeEntityMap().containsKey(imp.getName()))
			{
				_edits.addEdit(getEdit(imp.getName(), _newNameString));
			}
		}
	}

	/**
	 * Find all uses that are relevant for this refactoring and add them to the
	 * FileEdits
	 * 
	 * @param locator
	 *            the javaLocator for this file
	 * @param cUnit
	 *            the compilation unit object
	 */
	private void handleUses(final JavaLocator locator, final CompilationUnit cUnit)
	{
		final Map<IAstNode, Object> astMap = locator.getAst2TypeEntityMap();
		// a new package: simple names that reached a type through its package need imports
		final boolean newPkg = !_origNameFirstPart.equals(_nameFirstPart);
		final Set<String> imports = new TreeSet<String>();

		for (Map.Entry<IAstNode, Object> entry : astMap.entrySet())
		{
			final IAstNode node = entry.getKey();
			final Object value = entry.getValue();

			// names the compiler makes up (no tokens) are not in the text
			if (value == null || !(value instanceof ILocator.INameInfo) || node.getFirstToken() == null)
			{
				continue;
			}

			final ILocator.INameInfo nameInfo = (ILocator.INameInfo) value;
			final Object nameInfoObject = nameInfo.get();

			// 2: a type reference
			if (nameInfo.getType() == 2)
			{
				final ITypeInfo type = (ITypeInfo) nameInfoObject;

				// Matches by Name equality, so the reference must resolve to exactly the original
				// type.
				if (type.getName().equals(_origName))
				{
					final String nodeName = node.toString();

					// TODO: this should be done in a more systematic way
					// "super" references are skipped
					if (nodeName.equals("super"))
					{
						continue;
					}

					// simple names get the new simple name, qualified ones the full new name
					System.err.println("   *** Found a match: " + nodeName);

					final String newText;

					// A reference written as the simple name gets the new simple name; any other
					// spelling gets the full new name. E.g. renaming p.Foo to q.Bar turns Foo into
					// Bar and p.Foo into q.Bar.
					if (nodeName.equals(_origNameLastPart))
					{
						newText = _nameLastPart;
						if (newPkg && !_file.equals(_authoringFile))
						{
							imports.add(_newNameString);
						}
					}
					else
					{
						newText = _newNameString;
					}

					_edits.addEdit(getEdit(node, newText));
				}
				// the moved file's simple names of other types of its old package
				else if (newPkg && _file.equals(_authoringFile) && _origName.getQualifier() != null
						&& _origName.getQualifier().equals(type.getName().getQualifier())
						&& node.toString().equals(type.getName().getPart()) && type.getDeclaringFile().getIFile() != _file)
				{
					imports.add(type.getName().toString());
				}
			}
			// 5: a method reference
			else if (nameInfo.getType() == 5)
			{
				final IMethod method = (IMethod) nameInfoObject;

				// a constructor for the type being renamed
				// this(...) and super(...) keep their keyword
				if (method.isConstructor() && method.getOuterType().getName().equals(_origName)
						&& !node.toString().equals("this") && !node.toString().equals("super"))
				{
					System.err.println("   *** Found a method match: " + node.toString());

					final String nodeName = node.toString();
					final String newText;

					if (nodeName.equals(_origNameLastPart))
					{
						newText = _nameLastPart;
					}
					else
					{
						newText = _newNameString;
					}

					_edits.addEdit(getEdit(node, newText));
				}
			}
		}

		for (ImportDeclaration imp : cUnit.getImports())
		{
			if (!imp.isMultiple() && !imp.isStatic() && _origNameString.equals(imp.getName().toString()))
			{
				imports.remove(_newNameString);
			}
		}

		// the imports go after the package line, or first in a file without one
		final IToken semiColon = (cUnit.getPackage() == null) ? null : HelperUtils.findNextToken(
				locator.getAst(), cUnit.getPackage().getEndingOffset(), 14);
		for (String imp : imports)
		{
			_edits.addEdit((semiColon == null) ? new StructureHelper.EditInfo(0, "import " + imp + ";\n", 0)
					: new StructureHelper.EditInfo(semiColon.getEndingOffset(), "\nimport " + imp + ";", 0));
		}
	}

	/**
	 * Build an edit from the node to the new text.
	 * 
	 * @param node
	 *            the node (some kind of identifier)
	 * @param newText
	 *            the replacement text
	 * @return the EditInfo instance
	 */
	private StructureHelper.EditInfo getEdit(final IAstNode node, final String newText)
	{
		final int startingOffset = node.getStartingOffset();
		int end = node.getEndingOffset();

		// The name of a generic type ends at the identifier before its '<'; the type arguments stay.
		if (node instanceof IGenerifiable && ((IGenerifiable) node).hasTypeArguments())
		{
			final IAst ast = _codeHelper.getLocator().getAst();
			final IToken lt = HelperUtils.findPrevToken(ast,
					((IGenerifiable) node).getTypeArguments().get(0).getStartingOffset(), 70);
			end = HelperUtils.findPrevToken(ast, lt.getStartingOffset(), 12).getEndingOffset();
		}
		final int range = end - startingOffset;

		return new StructureHelper.EditInfo(startingOffset, newText, range);
	}

	/**
	 * Given the pre-refactor source file, the pre-refactor name and the
	 * post-refactor name, decide what the filename of the new file will be. If
	 * the pre-refactor name is top level in the file system, rename the
	 * corresponding IFile. If it's in the default package, rename the file in
	 * place. If it's in a package hierarchy, imitate that.
	 * 
	 * @param originalSourceFile
	 *            the original location of the source file
	 * @param oldName
	 *            the original (pre-refactor) name
	 * @param newName
	 *            the new (post-refactor) name for the type
	 * @return a guess at what the new IFile for this rename refactor operation
	 *         will be
	 */
	private static IFile getFileForNewName(final ISourceFile originalSourceFile,
			final Name oldName, final Name newName)
	{
		IFile tempFile = originalSourceFile.getIFile();
		Name tempName = oldName;

		// Climbs one parent per name part. E.g. /src/a/b/C.java with name a.b.C climbs to /src. If
		// the filesystem runs out first, the file is renamed in its own directory.
		while (tempName != null)
		{
			tempFile = tempFile.getParentIFile();
			tempName = tempName.getQualifier();

			// renaming a type at the top level in its location in
			// the file system
			if (tempFile == null)
			{
				final IFile origFile = originalSourceFile.getIFile();

				return FS.getIFile(origFile.getParentIFile(), newName.getPart() +
						origFile.getNameExtension(true));
			}
		}

		String[] parts = newName.getParts();

		// All new parts but the last become directories below that root. E.g. x.y.D gives
		// /src/x/y/D plus the original extension.
		for (int i = 0; i < parts.length - 1; i++)
		{
			tempFile = FS.getIFile(tempFile, parts[i]);
		}

		tempFile = FS.getIFile(tempFile, newName.getPart() +
				originalSourceFile.getIFile().getNameExtension(true));

		return tempFile;
	}

	/**
	 * Given the pre-refactor source file and the IFile for the post-refactor
	 * file, return the javelin Name of the class in that file.
	 * 
	 * The class name is taken from the new file name (without the extension),
	 * and the preceding package is rebuilt to correspond to the new location
	 * of the file.
	 * 
	 * If the new file is not contained within any source roots, we use the
	 * package of the first type in the original file.
	 * 
	 * @param originalSourceFile
	 *            the file originally associated with the java type being
	 *            refactored
	 * @param newFile
	 *            the new file for the java type
	 * @return the class javelin Name object
	 */
	private static Name getNameForNewFile(final ISourceFile originalSourceFile, final IFile newFile)
	{
		final Application app = (Application) originalSourceFile.getCPL().getApplication();

		// find which source root this file is in
		// it might be in more than one, but we only consider
		// the most specific one, the longest path
		final IFile sourceRoot = getMostSpecificSourcePath(newFile, app);

		// moved out of any source roots, keep the existing package name
		if (sourceRoot == null)
		{
			// keep the package that we were already in
			final List<ITypeInfo> classes = originalSourceFile.getTypes();
			// Needs at least one type in the original file, since an empty list throws. Only the
			// last part is replaced, so the old package is kept.
			final Name oldName = classes.get(0).getName();
			final String[] parts = oldName.getParts();

			// take only the last part of the filename, take everything from the left up to the dot
			String newLastPart = newFile.getName();

			// Cuts at the first dot, so both Foo.java and Foo.bar.java give Foo.
			final int index = newLastPart.indexOf('.');

			// strip the extension if there is one
			if (index >= 0)
			{
				newLastPart = newLastPart.substring(0, index);
			}

			parts[parts.length - 1] = newLastPart;

			return app.toName(parts);
		}

		final ArrayList<String> nameList = new ArrayList<String>();

		IFile tempFile = newFile;

		// first add the file name, strip the extension
		final String lastPart = tempFile.getName();

		final int index = lastPart.indexOf('.');

		if (index != -1)
		{
			nameList.add(lastPart.substring(0, index));
		}
		else
		{
			nameList.add(lastPart);
		}

		tempFile = tempFile.getParentIFile();

		// go until the sourceRoot
		while (!tempFile.equals(sourceRoot))
		{
			nameList.add(tempFile.getName());
			tempFile = tempFile.getParentIFile();
		}

		final StringBuilder sb = new StringBuilder();

		// reverse the order when we add it:
		for (int i = nameList.size() - 1; i > 0; i--)
		{
			sb.append(nameList.get(i));
			sb.append('.');
		}

		sb.append(nameList.get(0));

		System.err.println("   *** new name for file: " + sb.toString());

		return app.toName(sb.toString());
	}

	/**
	 * Return the most specific source path that contains this IFile. If there's
	 * more than one, get the one with the longest path.
	 * 
	 * TODO: if two aren't nested under each other, we need to mark this
	 * as a problem.
	 * 
	 * @param file
	 *            the new file to calculate the javelin name of
	 * @param app
	 *            the Application of the new file
	 * @return the most specific source path that contains this file, or null
	 *         if none does
	 */
	private static IFile getMostSpecificSourcePath(final IFile file, final Application app)
	{
		// The canonical string prefix is only a cheap filter. The parent walk below confirms real
		// containment, so /src2/X is not taken as lying under /src.
		final String filePath = file.getCanonicalIFile().toString();
		final List<CPL> cpls = app.getCPLs();

		for (CPL cpl : cpls)
		{
			final Set<IFile> sourcePaths = cpl.getSourcePaths();
			IFile bestMatch = null;

			// we want the most specific (I.e. longest segment(s)) sourcepath
			// that this file is contained within
			sourceSearch: for (IFile sourceRoot : sourcePaths)
			{
				final String sourceRootPath = sourceRoot.getCanonicalIFile().toString();

				// first path check:
				if (filePath.startsWith(sourceRootPath))
				{
					// now we've got to iterate up the file parents to make sure
					// the name appears as a prefix within the actual filesystem
					IFile temp = file;

					while (!temp.equals(sourceRoot))
					{
						temp = temp.getParentIFile();

						if (temp == null)
						{
							// Reaching the top without meeting the root drops this candidate and
							// moves on to the next.
							continue sourceSearch;
						}
					}

					if (bestMatch == null)
					{
						bestMatch = sourceRoot;
					}
					// there is a sourceRoot already
					// let's test to see which is "better"
					else
					{
						// The longer path string wins; on equal length the root found first is
						// kept.
						if (bestMatch.toString().length() < sourceRoot.toString().length())
						{
							// the new sourceRoot is better, let's use it
							bestMatch = sourceRoot;
						}
					}
				}
			}

			// The first CPL with any containing root decides, even if a later CPL holds a longer
			// one.
			if (bestMatch != null)
			{
				return bestMatch;
			}
		}

		// no source path contains this file
		return null;
	}

	/**
	 * Return a Java rename refactor for this move operation.
	 * 
	 * @param action
	 *            the RefactorAction for a move
	 * @param authoringFile
	 *            maybe the IFile for the authoring file that contains this java
	 *            file
	 * @param options
	 *            the move options for this refactor, specifies the new file
	 * @param codeHelper
	 *            the Java CodeHelper
	 * @return the renamer that performs the move
	 */
	public static JavaRenamer getRenamerForMove(final RefactorAction action,
			final IFile authoringFile, final MoveFileOptions options, final JavaCodeHelper codeHelper)
	{
		// The RefactorAction is a MoveAction, but we need to return a JavaRefactorAction in
		// this case, a RenameAction
		final RefactorAction renameAction = JavaRefactorHelper.getRefactorAction(
				JavaRefactorHelper.Action.RENAME,
				codeHelper.getJavaLocator().getSourceFile().getCPL()
						.getApplication().getJavelin().getJavaLanguage(), null);

		final JavaLocator locator = codeHelper.getJavaLocator();

		// TODO: this needs to be the class whose name matches the file
		final IClass[] classes = locator.getTopLevelClasses();

		// The original name comes from the first top-level class, so the locator must report at
		// least one or the index throws.
		final JavaRenameOptions renameOptions = new JavaRenameOptions(
				JavaRenameOptions.RenameType.CLASS, classes[0].getName().toString());

		final IFile targetFile = options.getNewFile();

		// derive the new class name from the location of the target file
		final Name newName = JavaRenamer.getNameForNewFile(locator.getSourceFile(), targetFile);

		final String newNameString = newName.toString();

		try
		{
			// The new name is set before the renamer is constructed, because the constructor reads
			// it from the options.
			renameOptions.setNewName(newNameString);
		}
		catch (InvalidOptionValueException ioe)
		{
			// A rejected name is only asserted against; with assertions disabled, execution
			// continues with the options as they are.
			assert false : ioe;
		}

		return new JavaRenamer(renameAction, authoringFile, renameOptions, codeHelper);
	}
}
