package javelin.java;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.IToken;
import com.bea.compiler.InvalidRefactorException;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.client.MirrorUtils;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.options.IOptions;
import com.bea.compiler.refactoring.RefactorAction;
import com.bea.compiler.refactoring.RefactorResult;
import com.bea.languages.CompletionList;
import com.bea.languages.DebuggerLineInfo;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.IdentifierInfoBase;
import com.bea.languages.InvocationContextBase;
import com.bea.languages.java.ast.IAnnotationInstance;
import com.bea.languages.java.ast.IClassBodyDeclaration;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IClassOrInterfaceType;
import com.bea.languages.java.ast.IConstructorInvocation;
import com.bea.languages.java.ast.IEnumConstant;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.IImportDeclaration;
import com.bea.languages.java.ast.IJavaAstNode;
import com.bea.languages.java.ast.IJavaDocComment;
import com.bea.languages.java.ast.ILocalVariableDeclaration;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.IMethodInvocation;
import com.bea.languages.java.ast.IModifiers;
import com.bea.languages.java.ast.IName;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.lang.JavaConstants;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeLoader;
import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javelin.EnvironmentBuilder;
import javelin.java.ast.AnnotationInstance;
import javelin.java.ast.ClassBodyDeclaration;
import javelin.java.ast.ClassDeclaration;
import javelin.java.ast.ClassInstanceCreationExpression;
import javelin.java.ast.ClassOrInterfaceType;
import javelin.java.ast.ConstructorInvocation;
import javelin.java.ast.EnumConstant;
import javelin.java.ast.MethodDeclaration;
import javelin.java.ast.MethodInvocation;
import javelin.java.ast.TypeParameter;
import javelin.java.codegen.CodeGenUtils;
import javelin.java.javadoc.ast.JavaDocCodeHelper;
import javelin.java.refactor.JavaRefactorHelper;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IPackage;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;
import javelin.mirror.ExecutableDeclarationImpl;
import javelin.mirror.FieldDeclarationImpl;
import javelin.mirror.TypeDeclarationImpl;
import javelin.mirror.Utilities;
import javelin.xml.BookmarkData;

import workshop.util.ArraySet;

/**
 * Java code helper for one source file, covering identifier info, completions, argument help,
 * implementors, refactoring and breakable lines, all driven by the locator's AST. Methods that
 * check _locator return null or 0 without one; the others assume it is set.
 */
public class JavaCodeHelper extends CodeHelper {
	public JavaCodeHelper(ISourceFile srcFile, JavaLocator locator,
			IHelperEnvironment env) {
		super(locator, env);
		_sourceFile = srcFile;
	}

	public JavaLocator getJavaLocator() {
		return ((JavaLocator) _locator);
	}

	@Override
	public JavaIdentifierInfo getIdentifierInfo(int offset) {
		if (_locator == null)
			return null;

		List path = javelin.java.HelperUtils.findNode(_locator.getAst(), offset);
		if (path.isEmpty())
			return null;

		int size = path.size();
		IAstNode last = (IAstNode) path.get(size - 1);
		// Only name nodes yield information, so the offset must be on the name itself.
		switch (last.getNodeType()) {
		// name nodes
		case 4:
		case 111:
			IName nameNode = (IName) last;

			// A name directly under an enum constant is described by the constant itself, without
			// name resolution.
			if (size >= 2) {
				IAstNode node = (IAstNode) path.get(size - 2);
				// enum constant
				if (node.getNodeType() == 107)
					return buildInfoFromAstNode(node);
			}

			// try to build information based on the name node itself
			JavaIdentifierInfo result = buildInfoFromNameNode(nameNode, path);

			// if the information was not found, then try using the node
			// preceeding the name, such as a paramater, variable, or
			// enum constant
			if (result == null && size >= 2)
				result = buildInfoFromAstNode((IAstNode) path.get(size - 2));
			return result;
		}

		return null;
	}

	/**
	 * Create and return an identifier information object based on the given AST
	 * node. If the information cannot be determined then null is returned.
	 */
	private JavaIdentifierInfo buildInfoFromAstNode(IAstNode astNode) {
		Object typeObj;
		InfoType type;

		switch (astNode.getNodeType()) {
		// formal parameter
		case 12: {
			IFormalParameter param = (IFormalParameter) astNode;
			if (param.getParamType() == null || param.getNameNode() == null)
				return null;

			// resolve the parameter type and use it to build a variable
			// object so that information can be shown on the parameter
			ITypeInfo paramType = (ITypeInfo) getJavaLocator().getDeclaredEntity(
					param.getParamType(), true);
			if (paramType == null)
				return null;
			// A new variable object is built from the declared type, so parameters and locals get
			// the same kind of info as resolved variables.
			typeObj = new JavaScope.Variable(param.getName(), paramType, astNode);
			type = InfoType.VARIABLE;
			break;
		}
		// enum constant
		case 107:
			IEnumConstant eConst = (IEnumConstant) astNode;

			typeObj = getJavaLocator().getDeclaredEntity(eConst);
			if (typeObj == null)
				return null;
			type = InfoType.FIELD;
			break;
		// local variable declaration
		case 21:
			ILocalVariableDeclaration decl = (ILocalVariableDeclaration) astNode;

			if (decl.getNameNode() == null || decl.getVarType() == null)
				return null;
			ITypeInfo varType = (ITypeInfo) getJavaLocator().getDeclaredEntity(
					decl.getVarType(), true);
			if (varType == null)
				return null;
			typeObj = new JavaScope.Variable(decl.getName(), varType, astNode);
			type = InfoType.VARIABLE;
			break;
		default:
			return null;
		}

		// create identifier information using the declaration or node
		int declOffset = getAstNodeStartingOffset(astNode);
		// Info built from an AST node is always definite and always located in this source file.
		return new JavaIdentifierInfo(_sourceFile.getCPL(), _sourceFile
				.getIFile(), typeObj, null, declOffset, type,
				(EnvironmentBuilder) _env, true);
	}

	/**
	 * Create and return an identifier information object based on the given
	 * name node. If the information cannot be determined then null is returned.
	 */
	private JavaIdentifierInfo buildInfoFromNameNode(IName nameNode, List path) {
		ILocator.INameInfo info = getJavaLocator().getNameInfo(nameNode, true);
		if (info == null)
			return null;

		IAstNode astNode = null;
		Object typeObj;
		InfoType infoType;
		IFile ifile = null;
		List typeObjs = null; // only used by methods
		// Set by default as info is definite and matches with AST node.
		// Cleared below for method groups and default constructors.
		boolean isDefinite = true;
		// variable or field
		if (info.getType() == 3) {
			IScope.IVariable var = (IScope.IVariable) info.get();
			if (var.isField()) {
				IField field = var.getField();
				if (field.getOuterType() != null
						&& field.getOuterType().getDeclaringFile() != null) {
					ifile = field.getOuterType().getDeclaringFile().getIFile();
				} else {
					ifile = null;
				}
				// note that because declaration information from the local
				// variable information is imprecise, we use the typobj to
				// lookup the right declaration by passing the field as the
				// argument to the getASTNode calls below.
				astNode = getJavaLocator().getAstNode(field);
				typeObj = field;
				infoType = InfoType.FIELD;
			} else {
				typeObj = var;
				astNode = var.getLocation();
				ifile = _sourceFile.getIFile();
				infoType = InfoType.VARIABLE;
			}
		} else {
			typeObj = info.get();
			switch (info.getType()) {
			// package
			case 1:
				astNode = nameNode;
				infoType = InfoType.PKG;
				break;
			// type
			case 2:
				ITypeInfo type = (ITypeInfo) typeObj;
				infoType = InfoType.TYPE;

				// A generated type that implements the XMLBean base interface points back to its
				// schema source. The schema type's bookmark gives the file, and the break leaves
				// astNode null, so the offset becomes -1.
				boolean generated = type.getDeclaringFile().isGenerated();
				if (generated) {
					// check if it's a XMLBean -- check also the superintf just
					// to be sure
					IClass ic = JavaScope.resolveToPhase(type, 2);
					boolean isXmlObject = ic
							.isImplementorOf(XML_OBJECT_CLASS);
					if (isXmlObject) {
						SchemaTypeLoader stl = _sourceFile.getCPL()
								.getSchemaTypeLoader();
						SchemaType st = stl
								.typeForClassname(type.getName().toString());
						if (st != null) {
							BookmarkData data = (BookmarkData) st
									.getUserData();
							if (data != null) {
								ifile = data.getIFile();
								astNode = null;
								break;
							}
						}
					}
				}
				if (type.isParameterizedClass()) {
					astNode = getJavaLocator().getAstNode(
							((IParamType) type).getTypeDeclaration());
				} else {
					astNode = getJavaLocator().getAstNode((ITypeInfo) typeObj);
				}
				ifile = ((ITypeInfo) typeObj).getDeclaringFile().getIFile();
				break;
			// single method
			case 5:
				IMethod method = (IMethod) typeObj;
				astNode = getJavaLocator().getAstNode((IMethod) typeObj);
				// it may be a default constructor
				if (astNode == null && method.isConstructor()) {
					astNode = getJavaLocator().getAstNode(method.getOuterType());
					// definitly do not reference the first method of class
					isDefinite = false;
				}
				// an array type's clone() has no declaring file
				ifile = method.getOuterType().getDeclaringFile() == null ? null
						: method.getOuterType().getDeclaringFile().getIFile();
				infoType = InfoType.METHOD;
				break;
			// method group
			case 4:
				isDefinite = false;
				// For an overload group, the enclosing invocation's argument count ranks the
				// candidates. Without an invocation the count is 0, so candidates come in rising
				// parameter count. The first candidate becomes the primary object, and the full
				// ranking is kept only when there is more than one.
				IAstNode invocation = findInvocation(path);
				// Element 0 of the group's list is taken as the owning class.
				IClass clazz = (IClass) ((List) typeObj).get(0);
				int numArgs = 0;
				if (invocation != null)
					numArgs = getNumberOfArgument(invocation);
				List methods = clazz.getMethods(nameNode.getID());
				if (methods == null || methods.isEmpty())
					return null;

				if (methods.size() == 1) {
					typeObj = methods.get(0);
				} else {
					typeObjs = prioritizeMethods(methods, numArgs);
					typeObj = typeObjs.get(0);
				}
				astNode = getJavaLocator().getAstNode((IMethod) typeObj);
				ifile = clazz.getDeclaringFile().getIFile();
				infoType = InfoType.METHOD;
				break;
			default:
				assert false : "unrecognized name info type: " + info.getType();
				return null;
			}
		}

		// -1 marks an identifier with no declaration node, such as a bookmark-located XMLBean
		// type.
		int declOffset = -1;
		if (astNode != null) {
			declOffset = getAstNodeStartingOffset(astNode);
		}

		return new JavaIdentifierInfo(_sourceFile.getCPL(), ifile, typeObj,
				typeObjs, declOffset, infoType, (EnvironmentBuilder) _env,
				isDefinite);
	}

	/**
	 * For the given AST node, return the starting offset to be used for it in a
	 * location.
	 */
	private int getAstNodeStartingOffset(IAstNode astNode) {
		// Prefers the declaration's name offset, so locations point at the identifier rather than
		// at modifiers or a comment before it. Nodes of another language, and kinds without a name
		// node, use their own start.
		if (!(astNode instanceof IJavaAstNode))
			return astNode.getStartingOffset();

		IName nameNode = null;
		switch (astNode.getNodeType()) {
		case 4:
		case 111:
			nameNode = (IName) astNode;
			break;
		case 8:
			nameNode = ((IClassDeclaration) astNode).getNameNode();
			break;
		case 10:
			nameNode = ((IFieldDeclaration) astNode).getNameNode();
			break;
		case 12:
			nameNode = ((IFormalParameter) astNode).getNameNode();
			break;
		case 21:
			nameNode = ((ILocalVariableDeclaration) astNode).getNameNode();
			break;
		case 11:
		case 14:
			nameNode = ((IMethodDeclaration) astNode).getNameNode();
			break;
		}

		if (nameNode != null)
			return nameNode.getStartingOffset();

		return astNode.getStartingOffset();
	}

	@Override
	public UseInfo getUses(IdentifierInfo identifierInfo) {
		return getJavaLocator().getUses(identifierInfo);
	}

	@Override
	public UseInfo getImplementors(IdentifierInfo identifierInfo) {
		// Collects name ranges of every locator type implementing the selected type. For a method,
		// it collects matching methods in types implementing that method's class. Results follow
		// the locator's type order; other info kinds give no ranges.
		JavaIdentifierInfo info = (JavaIdentifierInfo) identifierInfo;
		JavaLocator locator = getJavaLocator();
		List<StructureHelper.Range> results = new ArrayList<StructureHelper.Range>();
		int index = -1;
		switch (identifierInfo.getInfoType()) {
		case TYPE: {
			// find the type we are interested in implementations for
			// raw, so that a generic type or a use such as Comparable<? super T> matches every parameterization
			IClass implementedInterface = JavaScope.createRawType((IClass) info.getJavelinTypeObj());
			// search for implementations
			Iterator iterator = locator.getTypes().iterator();
			while (iterator.hasNext()) {
				IClass clazz = (IClass) iterator.next();
				IAstNode node = locator.getAstNode(clazz);
				// type variables and enum constant bodies are types without a class declaration
				if (node instanceof ClassDeclaration && clazz.isImplementorOf(implementedInterface)) {
					if (clazz.getName().equals(implementedInterface.getName()))
						index = results.size();
					IName name = ((ClassDeclaration) node).getNameNode();
					StructureHelper.Range range = new StructureHelper.Range(name.getStartingOffset(), name
							.getEndingOffset());
					results.add(range);
				}
			}
			break;
		}
		case METHOD: {
			// If a method we first need to find the type of the containing
			// class to be able to search for types that implement that class.
			// Once we find types that implement that interface we will
			// then search for methods that have the same name and signature.
			IMethod implementedMethod = (IMethod) info.getJavelinTypeObj();
			IClass implementedInterface = implementedMethod.getContainingClass();
			// Method we are searching for
			IMethod method = (IMethod) info.getJavelinTypeObj();
			IAstNode declaration = locator.getAstNode(implementedMethod);
			// an inherited implementation is found again in each subclass
			Set<IAstNode> listed = new HashSet<IAstNode>();

			int i = 0;
			// search for types implementing the class we found above
			Iterator iterator = locator.getTypes().iterator();
			while (iterator.hasNext()) {
				IClass clazz = (IClass) iterator.next();
				// Candidates must match the method ID and the exact parameter types.
				if (clazz.isImplementorOf(implementedInterface)) {
					// find possible matching methods
					List<IMethod> implementors = clazz.getMethods(method
							.getID(), method.getParameterTypes());
					// check and make sure that we have found matching method
					for (IMethod implementor : implementors) {
						IAstNode node = locator.getAstNode(implementor);
						// Sometimes methods implementing concrete methods will
						// have no Ast Node associated with them
						if (node != null && listed.add(node)) {
							if (node == declaration)
								index = results.size();
							IName name = ((MethodDeclaration) node)
									.getNameNode();
							StructureHelper.Range range = new StructureHelper.Range(name.getStartingOffset(),
									name.getEndingOffset());
							results.add(range);
						}
					}
				}
				i++;
			}
			break;
		}
		default:
			// implementers are only found in classes and methods
			break;
		}

		return new UseInfo(locator.getAst().getTokenStream()
				.getAbsoluteLineInfo(), results, index);
	}

	/**
	 * Sort the given list of methods based on the number of parameters that
	 * they have. The list is sorted so that methods with equal or more
	 * parameters than num params are at the front of the list, and methods with
	 * less are in the back. If num params is -1 then the list is sorted in
	 * increasing order of the number of params.
	 */
	private List prioritizeMethods(List allMethods, int numParams) {
		int size = allMethods.size();

		// first check if their are less than two methods, then no reason to
		// sort as the list will simply be returned as is
		if (size == 0 || size == 1)
			return allMethods;

		// build a list with those methods with equal or more params than num
		// params, and those with less
		List eqOrMore = new ArrayList(4);
		List less = new ArrayList(4);
		for (int i = 0; i < size; i++) {
			IMethod method = (IMethod) allMethods.get(i);
			if (method.getParameterCount() < numParams) {
				less.add(method);
			} else {
				eqOrMore.add(method);
			}
		}

		// sort the two sub lists with equal or more and less in increasing
		// order of num
		// params
		List prioritized = new ArrayList(size);
		// Example with numParams 2 and overloads of 0, 1, 2 and 3 parameters: the result is 2, 3,
		// 1, 0. Counts at or above the target come first in rising order, then the smaller counts
		// in falling order.
		if (!eqOrMore.isEmpty()) {
			if (eqOrMore.size() > 1) {
				Object[] array_eqOrMore = eqOrMore.toArray();
				Arrays.sort(array_eqOrMore, METHOD_COMPARATOR);
				int num = eqOrMore.size();
				for (int i = 0; i < num; i++) {
					prioritized.add(array_eqOrMore[i]);
				}
			} else
				prioritized.add(eqOrMore.get(0));
		}
		if (!less.isEmpty()) {
			if (less.size() > 1) {
				Object[] array_less = less.toArray();
				Arrays.sort(array_less, METHOD_COMPARATOR);
				// Walking the ascending array backwards puts the methods that fall short by the
				// fewest parameters first.
				for (int i = less.size() - 1; i >= 0; i--) {
					prioritized.add(array_less[i]);
				}
			} else
				prioritized.add(less.get(0));
		}
		return prioritized;
	}

	private static final Comparator METHOD_COMPARATOR = new MethodParamNumberComparator();

	private static class MethodParamNumberComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			int num0 = ((IMethod) arg0).getParameterCount();
			int num1 = ((IMethod) arg1).getParameterCount();

			if (num0 == num1)
				return 0;
			if (num0 < num1)
				return -1;
			return 1;
		}
	}

	/**
	 * Returns the innermost method invocation, constructor invocation, class instance creation or
	 * annotation instance on the path, or null if there is none.
	 */
	private IAstNode findInvocation(List path) {
		for (int i = path.size() - 1; i >= 0; i--) {
			IAstNode node = (IAstNode) path.get(i);
			int nodetype = node.getNodeType();
			if (nodetype == 50
					|| nodetype == 15
					|| nodetype == 46
					// annotation instances are treated as invocations too
					|| nodetype == 105)
				return node;
		}
		return null;
	}

	/**
	 * The count is used to rank overloads. Any other node kind trips the assertion and yields -1,
	 * which puts every method in the equal-or-more group.
	 */
	private int getNumberOfArgument(IAstNode node) {
		switch (node.getNodeType()) {
		case 11:
		case 14:
			return ((IMethodDeclaration) node).getNumParameters();
		case 15:
			return ((IConstructorInvocation) node).getNumArguments();
		case 107:
			return ((IEnumConstant) node).getNumArguments();
		case 46:
			return ((IClassInstanceCreationExpression) node).getNumArguments();
		case 50:
			return ((IMethodInvocation) node).getNumArguments();
		case 105:
			return ((IAnnotationInstance) node).getNumParameters();
		default:
			assert false : "Cannot determine the number of parameters/arguments on "
					+ node.getClass().getName();
		}
		return -1;
	}

	/**
	 * Returns 0 when there is no locator or no declaration node. Anything that is not a declared
	 * entity is cast to a type. A constructor without a node falls back to its class.
	 */
	@Override
	public int getStartingOffset(Object typeObj) {
		// no locator available
		if (_locator == null)
			return 0;

		IAstNode decl = null;
		if (typeObj instanceof IDeclaredEntity) {
			decl = getJavaLocator().getAstNode((IDeclaredEntity) typeObj);
		} else {
			decl = getJavaLocator().getAstNode((ITypeInfo) typeObj);
		}
		if (decl == null && typeObj instanceof IMethod) {
			IMethod method = (IMethod) typeObj;
			if (method.isConstructor()) {
				ITypeInfo outerType = method.getOuterType();
				decl = getJavaLocator().getAstNode(outerType);
			}
		}
		return decl == null ? 0 : getAstNodeStartingOffset(decl);
	}

	@Override
	public int getMirrorStartingOffset(Declaration mirrorObj) {
		// Mirror wrappers are unwrapped to the underlying objects; any other declaration kind
		// gives 0.
		Object javelinTypeObj = null;
		if (mirrorObj instanceof TypeDeclarationImpl) {
			TypeDeclarationImpl typeMirrorObj = (TypeDeclarationImpl) mirrorObj;
			javelinTypeObj = typeMirrorObj.getType();
		} else if (mirrorObj instanceof ExecutableDeclarationImpl) {
			ExecutableDeclarationImpl methodMirrorObj = (ExecutableDeclarationImpl) mirrorObj;
			javelinTypeObj = methodMirrorObj.getMethod();
		} else if (mirrorObj instanceof FieldDeclarationImpl) {
			FieldDeclarationImpl fancyMirrorObj = (FieldDeclarationImpl) mirrorObj;
			javelinTypeObj = fancyMirrorObj.getField();
		}
		if (javelinTypeObj == null)
			return 0;
		return getStartingOffset(javelinTypeObj);
	}

	/**
	 * The helper is released once its completions have been taken; the returned list is used after
	 * delete.
	 */
	private List getCompletionList(int offset, char completionChar) {
		JavaCompletionHelper handler = new JavaCompletionHelper(_sourceFile,
				_locator.getAst(), offset, completionChar, this);
		List completions = handler.getCompletions();
		handler.delete();
		return completions;
	}

	@Override
	public List getCompletions(int offset, char ch) {
		// Null or empty lists are returned unchanged. Items that produce no mirror wrapper are
		// dropped.
		List completions = getCompletionList(offset, ch);
		if ( completions == null || completions.isEmpty() )
			return completions;
		
		List converted = new ArrayList( completions.size() );
		EnvironmentBuilder builder = (EnvironmentBuilder) _env;
		Iterator it = completions.iterator();
		while( it.hasNext() ) {
			Object wrapped = Utilities.createWrapper( it.next(), builder );
			if ( wrapped != null ) 
				converted.add( wrapped );
		}
		return converted;
	}

	@Override
	public ICompletionList getCompletionsWithWrappers(int codeOffset, char ch) {
		// Null and empty are kept apart: null stays null, while an empty list maps to the shared
		// empty completion list.
		List completions = getCompletionList(codeOffset, ch);
		if (completions == null)
			return null;
		if (completions.isEmpty())
			return CompletionList.EMPTY_COMPLETION_LIST;
		return new CompletionList(wrap(completions), getCompletionRange(
				codeOffset));
	}

	/**
	 * Every item must be a type, package, method, field, variable or (in a JavaDoc comment) a tag
	 * name; anything else throws IllegalStateException.
	 */
	List<CompletionInfo> wrap(List completions) {
		List<CompletionInfo> converted = new ArrayList<CompletionInfo>(
				completions.size());
		EnvironmentBuilder builder = (EnvironmentBuilder) _env;
		for (Iterator it = completions.iterator(); it.hasNext();) {
			Object item = it.next();
			if (item instanceof ITypeInfo)
				converted.add(new JavaCompletionHelper.TypeInfoImpl(
						(ITypeInfo) item, builder));
			else if (item instanceof IPackage)
				converted.add(new JavaCompletionHelper.PackageInfoImpl(
						(IPackage) item, builder));
			else if (item instanceof IMethod)
				converted.add(new JavaCompletionHelper.MethodInfoImpl(
						(IMethod) item, builder));
			else if (item instanceof IField)
				converted.add(new JavaCompletionHelper.VariableInfoImpl(
						(IField) item, builder));
			else if (item instanceof Variable)
				converted.add(new JavaCompletionHelper.VariableInfoImpl(
						(Variable) item, builder));
			else if (item instanceof String)
				converted.add(new CompletionList.CompletionInfoBase(item,
						(String) item, (String) item, InfoType.OTHER));
			else
				throw new IllegalStateException("don't know how to wrap " + item);
		}
		return converted;
	}

	@Override
	public StructureHelper.Range getCompletionRange(int offset) {
		// The range covers the identifier being typed. In "foo.ba" with offset after "ba", start
		// moves back to "b" and end stays at offset. Inside a javadoc, the comment's nested AST
		// decides the range.
		int start = offset;
		int end = offset;

		// update start offset based on last token to the left of the offset
		IToken tok = _locator.getAst().getTokenStream().getTokenAtOffset(
				offset, false);

		// check if in a javadoc
		if (tok != null && tok.getType() == 103) {
			// build a new code helper based on the nested ast contained in
			// the comment, and use it to compute the completion range
			List path = HelperUtils.findNode(_locator.getAst(), offset);
			IAstNode last = (IAstNode) path.get(path.size() - 1);
			if (last.getNodeType() == 100) {
				IJavaDocComment comment = (IJavaDocComment) last;
				JavaDocCodeHelper javaDocHelper = new JavaDocCodeHelper(
						comment.getNestedAst(), this);
				return javaDocHelper.getCompletionRange(offset);
			}
		}

		if (offset > 0) {
			IToken prev = _locator.getAst().getTokenStream().getTokenAtOffset(
					offset - 1, false);
			// identifier token
			if (prev != null && prev.getType() == 12)
				start = prev.getStartingOffset();
		}
		return new StructureHelper.Range(start, end);
	}
	
	@Override
	public Object getMirrorEntity( IStructureNode node ) {
		Object obj = getDeclaredEntity( node );
		if ( obj == null )
			return null;
		
		EnvironmentBuilder builder = (EnvironmentBuilder) _env;
		return Utilities.createWrapper( obj, builder );
	}

	/**
	 * Maps a structure node back to its resolved entity through the node's AST cookie. Returns
	 * null without a locator or for node kinds not listed. A parameter gets a new variable object
	 * on every call.
	 */
	public Object getDeclaredEntity(IStructureNode node) {
		if (_locator == null)
			return null;
		IAstNode astNode = (IAstNode) node.getCookie();
		if (node.getTypeCode() == JavaConstants.PACKAGE) {
			ILocator.INameInfo info = ((IJavaLocator) _locator).getNameInfo(astNode);
			return info == null ? null : info.get();
		} else {
			switch (astNode.getNodeType()) {
			// import
			case 6: {
				IImportDeclaration decl = (IImportDeclaration) astNode;
				IName imported = decl.getName();
				ILocator.INameInfo info = ((IJavaLocator) _locator).getNameInfo(imported);
				return info == null ? null : info.get();
			}
			// formal parameter
			case 12: {
				IFormalParameter param = (IFormalParameter) astNode;
				ITypeInfo type = (ITypeInfo) getJavaLocator().getDeclaredEntity(
						param.getParamType());
				if (type != null)
					return new JavaScope.Variable(param.getName(), type,
							astNode);
				break;
			}
			// class, field, method and constructor declarations
			case 14:
			case 11:
			case 8:
			case 10:
				return getJavaLocator().getDeclaredEntity(astNode);
			// class instance creation
			case 46:
				IClassInstanceCreationExpression instanceExpr = (IClassInstanceCreationExpression) astNode;
				return (ITypeInfo)getJavaLocator().getDeclaredEntity(instanceExpr);

			// annotation instance
			case 105:
				IAnnotationInstance instance = (IAnnotationInstance) astNode;
				ITypeInfo result = (ITypeInfo) getJavaLocator().getDeclaredEntity(
						instance.getType());
				// An unresolved annotation type is tolerated, but the node must still belong to
				// the current AST; otherwise the structure node and the locator are out of step.
				if (result == null) {
					IAstNode root = _locator.getAst().getRoot();
					assert root != null && containsAstNode(root, instance) : "ast/locator mis-match";
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Identity search, depth first.
	 */
	private boolean containsAstNode(IAstNode cur, IAstNode target) {
		if (cur == target)
			return true;
		if (cur.isLeaf())
			return false;

		List kids = cur.getChildren();
		int size = kids.size();
		for (int i = 0; i < size; i++) {
			IAstNode subnode = (IAstNode) kids.get(i);
			if (containsAstNode(subnode, target))
				return true;
		}
		return false;
	}

	/**
	 * The path runs outermost to innermost, so walking it backwards lists the innermost invocation
	 * first. Nodes whose context cannot be built are left out. No enclosing invocation gives an
	 * empty list.
	 */
	public List getEnclosingContext(int offset) {
		List path = javelin.java.HelperUtils.findNode(_locator.getAst(),
				offset, INVOCATION);
		if (path == null || path.isEmpty())
			return Collections.EMPTY_LIST;

		List result = new ArrayList(path.size());
		int pathSize = path.size();
		for (int i = pathSize - 1; i >= 0; i--) {
			IAstNode node = (IAstNode) path.get(i);
			InvocationContext ctxt = createInvocationContext(node, offset);
			if (ctxt != null)
				result.add(ctxt);
		}
		return result;
	}

	/**
	 * Builds the argument-help context for one invocation node. nameMatch holds every constructor
	 * or method of that name, exactMatch the one the locator resolved, and prefixMatch those
	 * compatible with the arguments typed so far. Returns null when the owning type cannot be
	 * resolved.
	 */
	private InvocationContext createInvocationContext(IAstNode invocation,
			int offset) {
		IClass type;
		List arguments;
		List commaLocation = null;
		IToken position;
		String name = "";
		List nameMatch;
		List exactMatch = new ArrayList(2);
		int contextType;

		switch (invocation.getNodeType()) {
		// class instance creation
		case 46:
			commaLocation = ((ClassInstanceCreationExpression) invocation)
					.getCommaLocation();
		// enum constant
		case 107:
			// A class instance creation falls through to here with its commas already set; they
			// are replaced only for an enum constant.
			if (invocation.getNodeType() == 107)
				commaLocation = ((EnumConstant) invocation).getCommaLocation();
			IClassInstanceCreationExpression expr = (IClassInstanceCreationExpression) invocation;
			arguments = expr.getArguments();
			IName nameNode = expr.getNameNode();
			position = nameNode.getLastToken();
			name = nameNode.getID();
			type = getTypeInfo(nameNode, exactMatch);
			if (type == null)
				return null; // could not resolve the type
			nameMatch = type.getConstructors();
			contextType = 1; // constructor context
			break;
		// constructor invocation
		case 15:
			ConstructorInvocation constrInvo = (ConstructorInvocation) invocation;
			arguments = constrInvo.getArguments();
			commaLocation = constrInvo.getCommaLocation();
			// A this(...) call uses the this node and a super(...) call the super node. The name
			// shown is the resolved type's simple name.
			nameNode = constrInvo.getThisNode() == null ? constrInvo
					.getSuperNode() : constrInvo.getThisNode();
			position = nameNode.getFirstToken();
			type = getTypeInfo(nameNode, exactMatch);
			if (type == null)
				return null; // could not resolve the type
			name = type.getSimpleName();
			nameMatch = type.getConstructors();
			contextType = 1; // constructor context
			break;
		// method invocation
		case 50:
			MethodInvocation methodInvo = (MethodInvocation) invocation;
			arguments = methodInvo.getArguments();
			commaLocation = methodInvo.getCommaLocation();
			nameNode = methodInvo.getMethodName();
			position = nameNode.getLastToken();
			name = position.getLexeme();
			type = getTypeInfo(nameNode, exactMatch);
			if (type == null)
				return null; // could not resolve the type
			nameMatch = type.getMethods(name);
			contextType = 2; // method context
			break;
		default:
			assert false : "unexpected ast node type: "
					+ invocation.getNodeType();
			return null;
		}

		int argIndex = findArgumentIndex(offset, commaLocation);
		List prefixMatch = getCompatibleMethods(arguments, nameMatch);
		EnvironmentBuilder builder = (EnvironmentBuilder) _env;
		return new JavaInvocationContext(contextType, argIndex, type, position, name, wrap(nameMatch, builder), wrap(exactMatch, builder), wrap(prefixMatch, builder), (EnvironmentBuilder) _env);
	}
	
	private Set wrap( List methods, EnvironmentBuilder envBuilder ) {
		Set result = new ArraySet(methods.size());
		int size = methods.size();
		for( int i = 0; i < size; i++ ) {
			IMethod method = (IMethod) methods.get(i);
			ExecutableDeclarationImpl executable = Utilities.createExecutable(method, envBuilder);
			if ( executable != null )
			    result.add( executable );
		}
		return result;
	}

	/**
	 * Keeps methods whose first numArg parameter types accept the argument types, so a partly
	 * typed argument list still matches longer signatures. Methods with fewer parameters than
	 * arguments are dropped unless they take varargs, whose trailing arguments may have the element
	 * type. The check is the method invocation conversion, without constant narrowing.
	 */
	private List getCompatibleMethods(List args, List methods) {
		int numArg = args.size();
		List result = new ArrayList();
		List argTypes = new ArrayList(numArg);
		this.getArgTypes(args, argTypes);

		methodLoop:
		for (Iterator it = methods.iterator(); it.hasNext();) {
			IMethod method = (IMethod) it.next();
			int numParam = method.getParameterCount();
			if (numParam < numArg && !method.isVarArgs())
				continue;
			List paramTypes = getParamTypes(method);
			for (int i = 0; i < numArg; i++) {
				IClass argType = (IClass) argTypes.get(i);
				IClass paramType = (IClass) paramTypes.get(Math.min(i, numParam - 1));
				if (!ConversionUtils.isInvocationConvertible(argType,
						paramType, _sourceFile.getCPL()).isOk()
						&& !(method.isVarArgs() && i >= numParam - 1
								&& ConversionUtils.isInvocationConvertible(argType,
										JavaScope.resolveToPhase(paramType.getElementType(), 2),
										_sourceFile.getCPL()).isOk())) {
					continue methodLoop;
				}
			}
			result.add(method);
		}
		return result;
	}

	/**
	 * An unresolvable argument becomes the error type rather than null, so the conversion check
	 * always gets a type. argTypes stays index-aligned with args.
	 */
	private void getArgTypes(List args, List argTypes) {
		int size = args.size();
		for (int i = 0; i < size; i++) {
			IExpression expr = (IExpression) args.get(i);
			ITypeInfo argType = (ITypeInfo) getJavaLocator().getDeclaredEntity(
					expr);
			if (argType == null)
				argType = IClass.Types.ERROR;
			else
				argType = JavaScope.resolveToPhase(argType, 2);
			argTypes.add(argType);
		}
	}

	/**
	 * Bounded by getParameterCount rather than by the list size.
	 */
	private List getParamTypes(IMethod method) {
		List paramTypes = method.getParameterTypes();
		List result = new ArrayList(paramTypes.size());
		int size = method.getParameterCount();
		for (int i = 0; i < size; i++) {
			ITypeInfo type = (ITypeInfo) paramTypes.get(i);
			type = JavaScope
					.resolveToPhase(type, 2);
			result.add(type);
		}
		return result;
	}

	/**
	 * Returns the zero-based argument under offset, derived from the comma tokens. With commas
	 * starting at 10 and 15, offset 12 gives 1 and offset 20 gives 2. An offset equal to a comma's
	 * start still counts as the argument before it. No commas gives 0.
	 */
	private int findArgumentIndex(int offset, List commaLocation) {
		if (commaLocation == null || commaLocation.isEmpty())
			return 0;

		int index = 0;
		for (int size = commaLocation.size(); index < size; index++) {
			IToken tok = (IToken) commaLocation.get(index);
			if (offset <= tok.getStartingOffset())
				return index;
		}
		return index;
	}

	/**
	 * Resolves the class that owns the invoked name. Only a single-method resolution counts as an
	 * exact match and is appended to exactMatch. For a method group, the first list element is
	 * used as the class. Any other name kind, or an unresolved name, gives null.
	 */
	private IClass getTypeInfo(IName node, List exactMatch) {
		ILocator.INameInfo info = ((IJavaLocator) _locator).getNameInfo(node);
		if (info == null)
			return null;

		ITypeInfo type;
		switch (info.getType()) {
		// method group
		case 4:
			List types = (List) info.get();
			type = (ITypeInfo) types.get(0);
			break;
		// type
		case 2:
			type = (ITypeInfo) info.get();
			break;
		// single method
		case 5:
			IMethod method = (IMethod) info.get();
			exactMatch.add(method);
			type = (method.isParameterizedMethod() ? ((IMethod.IParamMethod) method)
					.getContainingClass() : method.getOuterType());
			break;
		default:
			return null;
		}

		return JavaScope
				.resolveToPhase(type, 5);
	}

	/**
	 * Code 2 needs exactly one Integer offset argument and throws IllegalArgumentException
	 * otherwise. Unknown codes give null.
	 */
	public Object getExtraInfo(int code, Object[] args) {
		// request for breakable lines
		if (code == 2) {
			if (args == null || args.length != 1)
				throw new IllegalArgumentException(
						"Expecting exactly 1 argument but got "
								+ String.valueOf((args == null ? 0 : args.length)));
			if (!(args[0] instanceof Integer)) {
				throw new IllegalArgumentException("The first argument must be of type integer.");
			}
			int offset = ((Integer) args[0]).intValue();
			return getBreakableLines(offset);
		}

		// don't know the argument passed in, return null
		return null;

	}

	public List<RefactorAction> getRefactoringActions(int offset) {
		// Identifier info may be null when offset is not on a name; it is passed on as is.
		JavaIdentifierInfo idInfo = getIdentifierInfo(offset);
		JavaLanguage javaLanguage = getJavaLocator().getSourceFile().getCPL().getApplication().getJavelin().getJavaLanguage();
		return JavaRefactorHelper.getRefactoringActions(idInfo, javaLanguage,
				_sourceFile.getIFile());
	}	
	
	public IOptions getRefactoringOptions(RefactorAction action) {
		return JavaRefactorHelper.getRefactoringOptions(action);
	}

	public RefactorResult refactor(RefactorAction action, IFile authoringFile,
			IOptions options) throws InvalidRefactorException {
		return JavaRefactorHelper.refactor(action, authoringFile, options, this);
	}	
	
    /**
     * The defining type is not given to the base class. It is kept as the internal type and
     * wrapped when requested.
     */
    private static class JavaInvocationContext extends InvocationContextBase {

        private final ITypeInfo _javelinDefType;
        private final EnvironmentBuilder _env;

        private JavaInvocationContext(int type, int argIndex, ITypeInfo defType, IToken position, String name, Set matchByName, Set matchByNameArg, Set matchByNameArgPrefix, EnvironmentBuilder env) {
            super( type, argIndex, null, position, name, matchByName, matchByNameArg, matchByNameArgPrefix );
            _javelinDefType = defType;
            // Only reference or error types are accepted as the defining type.
            assert defType.isReferenceType() || defType.isErrorType() : "expecting reference type but got: " + defType.getDisplayName();
            _env = env;
        }
        
        public TypeDeclaration getDefiningType() {
            if ( _javelinDefType == null )
                return null;
            
            return Utilities.createReferenceType( _javelinDefType, _env );
        }
    }
	
	/**
	 * Holds the internal objects; mirror wrappers are created from them on request using the
	 * stored environment.
	 */
	public static class JavaIdentifierInfo extends IdentifierInfoBase {

		private final ICPL _cpl;
		private final EnvironmentBuilder _env;

		public JavaIdentifierInfo(ICPL cpl, IFile ifile, Object javelinTypeObj,
				List javelinTypeObjs, int offset, InfoType type,
				EnvironmentBuilder env, boolean isDefinite) {
			super(ifile, javelinTypeObj, javelinTypeObjs, offset, type,
					isDefinite);
			_cpl = cpl;
			_env = env;
		}

		/**
		 * A constructor is named by its declaring type's simple name, and a type by its fully
		 * qualified display name.
		 */
		public String getReferenceName() {
			Object ref = getIDObject();
			if (ref != null && ref instanceof Declaration) {
				if ( ref instanceof TypeDeclaration )
					return MirrorUtils.Type.getFullyQualifiedDisplayName( (TypeDeclaration) ref );
				if (ref instanceof ConstructorDeclaration) {
					ConstructorDeclaration constructor = (ConstructorDeclaration) ref;
					ref = constructor.getDeclaringType();
				}
				return MirrorUtils.DeclaredEntity.getSimpleName((Declaration) ref);
			} else if (ref instanceof IScope.IVariable) {
				return ((IScope.IVariable) ref).getName();
			} else if (ref instanceof IFile) {
				return ((IFile)ref).getDisplayPath();
			}
			else
				return null;
		}

		/**
		 * Unknown kinds give an empty string, never null.
		 */
		public String getReferenceCategory() {
			Object ref = getIDObject();
			if (ref != null) {
				if (ref instanceof PackageDeclaration) {
					return "package";
				} else if (ref instanceof com.sun.mirror.declaration.MethodDeclaration) {
					return "method";
				} else if (ref instanceof ConstructorDeclaration) {
					return "constructor";
				} else if (ref instanceof FieldDeclaration) {
					return "field";
				} else if (ref instanceof ParameterDeclaration) {
					return "parameter";
				} else if (ref instanceof TypeDeclaration) {
					return "class";
				} else if (ref instanceof IScope.IVariable) {
					return "variable";
				} else if (ref instanceof IFile) {
					return "file";
				}
			}
			return "";
		}

		public Object getIDObject() {
			if (_idObj == null)
				return null;
			if ( _idObj instanceof Variable )
			    return _idObj; // variables are returned unwrapped
			return Utilities.createWrapper(_idObj, _env);
		}

		/**
		 * Entries that fail to wrap are dropped, so this list can be shorter than
		 * getJavelinTypeObjs. Variables pass through unwrapped.
		 */
		public List getIDObjects() {
			if (_idObjs == null) {
				return null;
			}
			List mirrorObjs = new ArrayList(_idObjs.size());
			int size = _idObjs.size();
			for (int i = 0; i < size; i++) {
				Object typeObj = _idObjs.get(i);
				if ( typeObj instanceof Variable ) {
				    mirrorObjs.add( typeObj );
				    continue;
				}
				
				Object mirrorObj = Utilities.createWrapper(typeObj, _env);
				if (mirrorObj != null) {
					mirrorObjs.add(mirrorObj);
				}
			}
			return mirrorObjs;
		}

		public Object getJavelinTypeObj() {
			return _idObj;
		}

		public List getJavelinTypeObjs() {
			return _idObjs;
		}
	}

	/**
	 * Returns the breakable lines, 1-based, inside the innermost non-class node at offset. When
	 * the offset sits only inside class declarations, the lines are those of the class itself.
	 * Returns null when the file has any error diagnostic or the path holds no class declaration.
	 */
	private DebuggerLineInfo getBreakableLines(int offset) {
		if (_locator.getDiagnosticList(true).hasSeverity(true,
				Diagnostic.Severity.ERROR)) {
			return null;
		}

		List path = HelperUtils.findNode(_locator.getAst(), offset);
		if (path == null)
			return null;

		int firstNonClassDecl = -1;
		IJavaAstNode computedNode = null;
		int firstClassDeclaration = -1;
		// Walks from outermost to innermost. Type-5 nodes are passed over and the first class
		// declaration is remembered. The first node of any other kind ends the walk and becomes
		// the node whose lines are reported.
		for (int i = 0, size = path.size(); i < size; i++) {
			IJavaAstNode node = (IJavaAstNode) path.get(i);
			switch (node.getNodeType()) {
			case 5:
				// skipped
				break;
				
			// class declaration
			case 8:
				if (firstClassDeclaration == -1)
					firstClassDeclaration = i;
				break;
				
			default:
				firstNonClassDecl = i;
				computedNode = node;
				i = size; // break out of loop
			}
		}
		// Without a class declaration on the path there is nothing to compute.
		if (firstClassDeclaration == -1)
			return null;

		// 1st on the entry points to stop searching. For example:
		//         class A
		//     //| -> 1
		//           class B
		//       //| -> 2
		//                 method ...
		//                     this.new A().new B()
		//                                 //| -> 3
		
		// look back as far as the 1st class declaration
		IClassDeclaration entryPoint = null;

		// declare the hash map which will store the BMS for the ASTNodes
		// that will be used for calculating the breakable lines.
		HashMap extraAstNode2DeclaredEntity = new HashMap();

		// Go back over the classes backwards and build correct classDeclaration
		// to send over, simulating that we're looking from the entry point.
		if (firstClassDeclaration != path.size() - 1) {
			IJavaAstNode last = null;
			if (firstNonClassDecl == -1) {
				last = (IJavaAstNode) path.get(path.size() - 1);
			} else {
				last = (IJavaAstNode) path.get(firstNonClassDecl);
			}
			// Walking outward, each enclosing class declaration is replaced by a simulated one
			// whose only nested content is the node below it. Line computation then sees a single
			// chain from the entry point down to the offset. Each real class's declared entity is
			// recorded against its simulated copy in the extra map.
			for (int i = firstNonClassDecl == -1 ? path.size() - 1
					: firstNonClassDecl - 1; i >= 0; i--) {
				IJavaAstNode node = (IJavaAstNode) path.get(i);
				if (node.getNodeType() == 8) {
					last = new SimulatedClassDeclaration((ClassDeclaration) node, last);
					extraAstNode2DeclaredEntity.put(last, 
							getJavaLocator().getDeclaredEntity(node));
				} else {
					// Reached only on a non-class node, which must sit just before the outermost
					// class. The chain built so far becomes the entry point.
					assert i + 1 == firstClassDeclaration
							&& last.getNodeType() == 8;
					entryPoint = (IClassDeclaration) last;
					break;
				}
			}
		} else {
			entryPoint = (IClassDeclaration) path.get(firstClassDeclaration);
		}

		// With no non-class node on the path, the reported range spans the entry-point class.
		if (computedNode == null)
			computedNode = entryPoint;

		// retrieve the bp map, possibly using the temporary map containing the
		// method declaration entries for the sub class nodes we are breaking
		// in.
		Set<Integer> result = CodeGenUtils.getBreakableLines(entryPoint,
				_sourceFile, getJavaLocator(), extraAstNode2DeclaredEntity);

		// convert from 0-based line number to 1-based
		final ILineInfo astLineInfo = _locator.getAst().getTokenStream()
				.getAbsoluteLineInfo();
		// The range is inclusive. For example, a node starting on 0-based line 9 and ending on
		// line 14 gives lines 10 to 15.
		final int startLine = astLineInfo
				.getLine(computedNode.getStartingOffset()) + 1;
		final int endLine = astLineInfo.getLine(computedNode.getEndingOffset())
				+ 1;

		int numbers[];
		if (result.isEmpty()) {
			numbers = new int[0];
		} else {
			// Drops computed lines outside that range. With a range of 10 to 15, lines 8 and 16
			// are removed and 10 and 15 are kept.
			for (Iterator<Integer> it = result.iterator(); it.hasNext();) {
				Integer val = it.next();
				if (!(val.intValue() <= endLine && val.intValue() >= startLine)) {
					it.remove();
				}
			}

			numbers = new int[result.size()];
			int i = 0;
			for (Iterator<Integer> it = result.iterator(); it.hasNext();) {
				Integer val = it.next();
				numbers[i++] = val.intValue();
			}
			// Set iteration order is not relied on; the array is sorted ascending.
			Arrays.sort(numbers);
		}
		return new DebuggerLineInfo(numbers, new StructureHelper.Range(startLine, endLine),
				true);
	}

	/**
	 * View of a class declaration that delegates position, name, modifiers, supertypes and tokens
	 * to the real declaration. It exposes only one nested child, so only that child and the
	 * type-14 body declarations are reported as its children.
	 */
	private static class SimulatedClassDeclaration implements IClassDeclaration {

		private final ClassDeclaration _origDecl;
		private final IJavaAstNode _child;

		private SimulatedClassDeclaration(ClassDeclaration decl,
				IJavaAstNode child) {
			_origDecl = decl;
			_child = child;
		}

		/**
		 * Only an annotation-instance child is reported; the real declaration's annotations are
		 * hidden.
		 */
		public List<AnnotationInstance> getAnnotations() {
			// annotation instance
			if (_child.getNodeType() == 105)
				return Collections
						.singletonList((AnnotationInstance) _child);
			return Collections.emptyList();
		}

		/**
		 * Keeps every type-14 body declaration in source order and adds the child where it stands.
		 * A child not found among the original declarations is appended at the end, but only if it
		 * is a body declaration.
		 */
		public List<IClassBodyDeclaration> getBodyDeclarations() {
			// the child may itself be simulated, so the list holds the interface type
			List<IClassBodyDeclaration> decls = new ArrayList<IClassBodyDeclaration>();
			List<ClassBodyDeclaration> origDecls = _origDecl
					.getBodyDeclarations();
			boolean add = true;
			for (int i = 0, size = origDecls.size(); i < size; i++) {
				ClassBodyDeclaration decl = origDecls.get(i);
				if (decl.getNodeType() == 14 && decl != _child)
					decls.add(decl);

				if (decl == _child) {
					decls.add((ClassBodyDeclaration) _child);
					add = false;
				}
			}
			if (add && _child instanceof IClassBodyDeclaration)
				decls.add((IClassBodyDeclaration) _child);
			return decls;
		}

		public List<IAstNode> getChildren() {
			List<IAstNode> kids = new ArrayList<IAstNode>();
			kids.addAll(getTypeParameters());
			if (getJavaDocComment() != null)
				kids.add(getJavaDocComment());
			kids.addAll(getAnnotations());
			if (getNameNode() != null)
				kids.add(getNameNode());
			if (getModifiers() != null)
				kids.add(getModifiers());
			if (getSuperClassType() != null)
				kids.add(getSuperClassType());
			kids.addAll(getInterfaceTypes());

			kids.addAll(getEnumConstants());
			kids.addAll(getBodyDeclarations());

			if (getEndJavaDocComment() != null)
				kids.add((getEndJavaDocComment()));
			return kids;
		}

		/**
		 * Descendants come only from the child, never from the real declaration. For the child,
		 * includeThis is passed as !leavesOnly, so the child is listed itself unless only leaves
		 * are asked for.
		 */
		public List<IAstNode> getDescendents(boolean includeThis, boolean leavesOnly) {
			List<IAstNode> decs = new ArrayList<IAstNode>();
			if (includeThis)
				decs.add(this);
			decs.addAll(_child.getDescendents(!leavesOnly, leavesOnly));
			return decs;
		}

		public int getEndingOffset() {
			return _origDecl.getEndingOffset();
		}

		public IJavaDocComment getEndJavaDocComment() {
			return _origDecl.getEndJavaDocComment();
		}

		/**
		 * Only an enum-constant child is reported; the real declaration's constants are hidden.
		 */
		public List<EnumConstant> getEnumConstants() {
			// enum constant
			if (_child.getNodeType() == 107)
				return Collections.singletonList((EnumConstant) _child);
			return Collections.emptyList();
		}

		public IToken getFirstToken() {
			return _origDecl.getFirstToken();
		}

		public List<ClassOrInterfaceType> getInterfaceTypes() {
			return _origDecl.getInterfaceTypes();
		}

		public IJavaDocComment getJavaDocComment() {
			return _origDecl.getJavaDocComment();
		}

		public IToken getLastToken() {
			return _origDecl.getLastToken();
		}

		public IModifiers getModifiers() {
			return _origDecl.getModifiers();
		}

		public String getName() {
			return _origDecl.getName();
		}

		public IName getNameNode() {
			return _origDecl.getNameNode();
		}

		public IAst getNestedAst() {
			return _origDecl.getNestedAst();
		}

		public ILanguage getNestedLanguage(IJavelin impl) {
			return _origDecl.getNestedLanguage(impl);
		}

		public int getNodeType() {
			return _origDecl.getNodeType();
		}

		/**
		 * Counts the filtered body declarations, not those of the real declaration.
		 */
		public int getNumDeclarations() {
			return getBodyDeclarations().size();
		}

		public int getStartingOffset() {
			return _origDecl.getStartingOffset();
		}

		public IClassOrInterfaceType getSuperClassType() {
			return _origDecl.getSuperClassType();
		}

		/**
		 * Not supported on this view; it throws UnsupportedOperationException.
		 */
		public int getTextSize() {
			throw new UnsupportedOperationException();
		}

		public List<IToken> getTokens() {
			return _origDecl.getTokens();
		}

		public List<TypeParameter> getTypeParameters() {
			return _origDecl.getTypeParameters();
		}

		public boolean hasAnnotation() {
			return _origDecl.hasAnnotation();
		}

		public boolean hasJavaDocComment() {
			return _origDecl.hasJavaDocComment();
		}

		public boolean isAnnotation() {
			return _origDecl.isAnnotation();
		}

		public boolean isDeprecated() {
			return _origDecl.isDeprecated();
		}

		public boolean isEnum() {
			return _origDecl.isEnum();
		}

		public boolean isInterface() {
			return _origDecl.isInterface();
		}

		public boolean isLeaf() {
			return _origDecl.isLeaf();
		}

		/**
		 * Not supported on this view; it throws UnsupportedOperationException.
		 */
		public void markAsReadOnly() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Uses a short-lived helper and releases it before returning.
	 */
	public List getParameterCompletion(int offset) {
		JavaCompletionHelper handler = new JavaCompletionHelper(_sourceFile,
				_locator.getAst(), offset, 'a',this);
		List result = handler.getParameterCompletions(offset);
		handler.delete();
		return result;
	}
	
	public IHelperEnvironment getEnvironment() {
		return _env;
	}

	public ILocator getLocator() {
		return _locator;
	}

	// node types searched for when finding the enclosing invocation context
	private static final int[] INVOCATION = { 50, 46, 15, 107 };
	/**
	 * Qualified name com.bea.xml.XmlObject, built from the simple name up to the root package.
	 */
	private static final Name XML_OBJECT_CLASS = 
		new Name( "XmlObject", new Name( "xml", new Name( "bea", new Name( "com", null ))));
	private final ISourceFile _sourceFile;
}
