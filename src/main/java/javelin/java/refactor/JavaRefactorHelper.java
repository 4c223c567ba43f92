package javelin.java.refactor;

import com.bea.compiler.InvalidRefactorException;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.options.IOptions;
import com.bea.compiler.refactoring.MoveAction;
import com.bea.compiler.refactoring.MoveFileOptions;
import com.bea.compiler.refactoring.RefactorAction;
import com.bea.compiler.refactoring.RefactorResult;
import com.bea.languages.java.refactoring.JavaRenameOptions;
import com.bea.wlw.filesystem.IFile;

import java.util.ArrayList;
import java.util.List;

import javelin.java.JavaCodeHelper;
import javelin.java.JavaLanguage;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;

/**
 * A class to encapsulate methods for simplifying the process of getting and
 * using refactorings.
 */
public class JavaRefactorHelper
{
	/**
	 * One of the actions available through this helper.
	 */
	public static enum Action
	{

		/**
		 * These ids must stay equal to the string literals that getRefactoringOptions compares
		 * against, since it does not use these constants.
		 */
		MOVE("refactor.move_file", "Move File..."),
		RENAME("refactor.java.rename", "Rename...");

		private String _id;
		private String _friendlyName;

		private Action(final String id, final String friendlyName)
		{
			_id = id;
			_friendlyName = friendlyName;
		}

		public String getID()
		{
			return _id;
		}

		public String getFriendlyName()
		{
			return _friendlyName;
		}

	}

	/**
	 * Get the list of RefactorActions for the specified identifier information.
	 * 
	 * @param info
	 *            the identifier
	 * @param javaLang
	 *            the Java language object
	 * @param file
	 *            the file to operate within, it may be a .java file or an
	 *            authoring file
	 * @return the list of maybe-applicable refactorings
	 */
	public static List<RefactorAction> getRefactoringActions(final JavaCodeHelper.JavaIdentifierInfo info,
			final JavaLanguage javaLang, final IFile file)
	{
		// A move is added for every file, so the returned list is never empty; info may be null.
		final List<RefactorAction> list = new ArrayList<RefactorAction>();

		// always add a move
		list.add(new MoveAction(file));

		if (info != null && info.getInfoType() == CodeHelper.InfoType.TYPE)
		{
			final ITypeInfo type = (ITypeInfo) info.getJavelinTypeObj();

			// a rename is done by renaming the top type in the file
			if (type.getTopType().equals(type) && type.getDeclaringFile().isSource() &&
					type.getDeclaringFile().getIFile() == file)
			{
				// Rename is offered only for a type that is its own top type, declared in source,
				// in the same IFile instance that was passed in.
				list.add(getRefactorAction(Action.RENAME, javaLang, info));
			}
		}

		return list;
	}

	/**
	 * Try to run the refactoring and return its result.
	 * 
	 * @param action
	 *            the refactoring action
	 * @param authoringFile
	 *            the root authoring file
	 * @param options
	 *            the refactoring options, the type depends on the
	 *            RefactoringAction
	 * @param codeHelper
	 *            the CodeHelper for the Entity triggering this refactoring
	 * @return the result of the operation, never null
	 * @throws InvalidRefactorException
	 *             if the refactoring can't be run
	 */
	public static RefactorResult refactor(final RefactorAction action, final IFile authoringFile,
			final IOptions options, final JavaCodeHelper codeHelper) throws InvalidRefactorException
	{
		// Dispatch is by id string. The options must be of the class that matches the action, or
		// the cast throws ClassCastException.
		if (action.getID().equals(Action.RENAME._id))
		{
			final JavaRenamer renamer = new JavaRenamer(action, authoringFile,
					(JavaRenameOptions) options, codeHelper);
			return renamer.refactor();
		}
		if (action.getID().equals(Action.MOVE._id))
		{
			// A move is carried out as a class rename whose new name is derived from the target
			// file's location.
			final JavaRenamer renamer = JavaRenamer.getRenamerForMove(action, authoringFile,
					(MoveFileOptions) options, codeHelper);
			return renamer.refactor();
		}
		// An unrecognised id yields an empty result rather than null.
		return new RefactorResult();
	}

	/**
	 * Get the RefactorAction object for the subject.
	 * 
	 * @param action
	 *            the action
	 * @param jLang
	 *            the Java language object for this RefactorAction
	 * @param subject
	 *            the element this refactoring will affect
	 * @return a RefactorAction instance
	 */
	public static RefactorAction getRefactorAction(final Action action, final JavaLanguage jLang,
			final JavaCodeHelper.JavaIdentifierInfo subject)
	{
		return new RefactorAction(action._id, action._friendlyName, jLang, subject);
	}

	/**
	 * Get the refactoring options for the specified refactoring action.
	 * 
	 * @param action
	 *            the action
	 * @return the options, or null if the refactoring is not supported by this
	 *         helper
	 */
	public static IOptions getRefactoringOptions(final RefactorAction action)
	{
		final String id = action.getID();

		if ("refactor.move_file".equals(id))
		{
			return new MoveFileOptions((IFile) action.getSubject());
		}
		else if ("refactor.java.rename".equals(id))
		{
			final JavaCodeHelper.JavaIdentifierInfo info = (JavaCodeHelper.JavaIdentifierInfo) action.getSubject();
			final Object target = info.getJavelinTypeObj();
			final CodeHelper.InfoType infoType = info.getInfoType();

			final JavaRenameOptions.RenameType renameType;
			final String text;

			// Only TYPE, METHOD, FIELD and VARIABLE are handled; any other info type throws
			// UnsupportedOperationException instead of returning null.
			switch (infoType)
			{
				case TYPE:
					renameType = JavaRenameOptions.RenameType.CLASS;
					// The text is the target's current name, and each branch casts the target to
					// the class its info type implies.
					text = ((ITypeInfo) target).getName().toString();
				break;

				case METHOD:
					renameType = JavaRenameOptions.RenameType.METHOD;
					text = ((IMethod) target).getID();
				break;

				case FIELD:
					renameType = JavaRenameOptions.RenameType.FIELD;
					text = ((IField) target).getID();
				break;

				case VARIABLE:
					renameType = JavaRenameOptions.RenameType.VARIABLE;
					text = ((CodeHelper.Variable) target).getName();
				break;

				default:
					throw new UnsupportedOperationException("NYI");
			}

			return new JavaRenameOptions(renameType, text);
		}
		else
		{
			return null;
		}
	}
}
