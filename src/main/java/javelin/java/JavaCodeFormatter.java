/*
 * Reformats Java source by changing only the whitespace around syntax-tree nodes that lie in the
 * reformat range, through the inherited _formatter, rather than regenerating the text.
 * reformatDocument wraps the root in a FlatChild and calls reformatNode, which dispatches on the
 * node type code to a formatXXX method. Each handler walks its node's children in order with a
 * FormatHelper cursor: it sets spaces or line breaks before the expected tokens and calls
 * reformatNode again for child nodes. Indentation is a push/pop stack on _formatter, so every push
 * must be matched by a pop, usually in a finally block. Import lists can also be sorted, regrouped
 * and partly rewritten as text.
 */
package javelin.java;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.compiler.formatting.ISourceFormatter;
import com.bea.compiler.options.IOptions;
import com.bea.languages.formatting.CodeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javelin.java.ast.ImportDeclaration;
import javelin.java.ast.Literal;

/**
 * This is the main source formatter for java source.  This formatter uses partial source formatting
 * so it only modifies the whitespace around the nodes in the reformat range, instead of regenerating 
 * the entire document.
 */
public class JavaCodeFormatter extends CodeFormatter implements IJavaFormattingOptions {
	/**
	 * Columns per indent level, read in reformatDocument before any node is formatted; every
	 * one-level push and the brace layouts use this width, so it must be set before the walk
	 * starts.
	 */
	protected int _indent;
	/**
	 * Per-import flag bits built in formatImports, one int per sorted entry. They are distinct
	 * powers of two, so they combine with | and are tested with &.
	 */
	private static final int IMPORTS_NEW_ROOT = 1;
	private static final int IMPORTS_NEW_BRANCH = 2;
	private static final int IMPORTS_DELETE = 4;
	private static final int IMPORTS_MAKE_STAR = 8;
	private static final int IMPORTS_IS_STAR = 16;

	public JavaCodeFormatter(IOptions options, ISourceFormatter formatter, int offset, int length) {
		super(options, formatter, offset, length);
	}
	
	public void reformatDocument(IAst ast) {
		super.reformatDocument(ast);		
		// Read after the base class has run and before the root is dispatched, so every handler
		// reached from reformatNode sees the configured width.
		_indent = getInteger("text.general.indent_columns"); 
		IAstNode node = ast.getRoot();
		FlatChild fc = new FlatChild(node, null, null);		
		fc.overrideRange(0, -1);
		// The root is dispatched with sibling index 0; reformatNode's own range check decides
		// whether anything inside it is formatted.
		reformatNode(fc, 0);
	}

	public void reformatChildren(FlatChild fc) {
		// Recurses into the direct children of fc; the tokens of fc itself keep their whitespace.
		reformatChildren(fc.getChildren());
	}

	public void reformatChildren(ArrayList<FlatChild> children) {
		// Only node children are dispatched, so token children keep their whitespace. The index
		// passed is the position in the whole list, tokens included, so a node that follows a
		// leading token gets a non-zero sibling index.
		for (int i = 0; i < children.size(); i++) {
			FlatChild fc = children.get(i);
			if (fc.isNode())
				reformatNode(fc, i);				
		}
	}

	public void reformatRemainingChildren(ArrayList<FlatChild> children, int startIndex) {
		// Same as reformatChildren but starts at startIndex. FormatHelper uses it to finish the
		// children it did not consume, and the indexes still count from the start of the list.
		for (int i = startIndex; i < children.size(); i++) {
			FlatChild fc = children.get(i);
			if (fc.isNode())
				reformatNode(fc, i);
		}		
	}

	/**
	 * Calls the appropriate formatXXX() for the node type of the given node, if the node
	 * is in the reformat range.
	 * 
	 * @param node the node to format
	 * @param siblingIndex index of the node among its siblings
	 */
	public void reformatNode(FlatChild node, int siblingIndex) {
		// Tokens and out-of-range nodes are left untouched, along with everything under them,
		// because the recursion stops here.
		if (!node.isNode() || !node.isInReformatRange())
			return;

		IAstNode nd = (IAstNode)node.getChildObject();
		// Several type codes share a handler. A siblingIndex of 0 tells the class, method and
		// switch-block handlers that nothing precedes the node, so they add no blank lines before
		// it.
		switch (nd.getNodeType()) {
		case 5:
			formatCompilationUnit(node);
			break;

		case 6:
			formatImport(node, false, false, false, null);
			break;

		case 8:
			// A type declaration reached through this dispatch uses the nested-class blank-line
			// option; formatCompilationUnit handles top-level ones itself and passes false.
			formatClass(node, true, siblingIndex == 0);
			break;

		case 10:
		case 21:
			formatFieldDecl(node, siblingIndex == 0);
			break; 

		case 11:
		case 13:
		case 14:
			formatMethodDecl(node, siblingIndex == 0);
			break;

		case 18: 
			formatBlock(node, "java.braces.standard");
			break;

		case 0:
		case 1:
		case 2:
		case 3:
		case 7:
		case 12:
		case 16:
		case 17:
		case 19:
		case 24:
		case 44:
		case 45:
		case 47:
		case 48:
		case 49:
		case 51:
		case 59:
		case 109:
		case 110:
		case 111:
			// These types have no layout of their own; formatExpression just recurses into their
			// child nodes.
			formatExpression(node);
			break;

		case 20:
		case 23:
		case 25:
		case 34:
		case 35:
		case 36:
		case 37:
		case 65:
			// formatStatement applies the current indent to the statement's first child and then
			// recurses.
			formatStatement(node);
			break;

		case 46:
			formatInstanceCreation(node);
			break;
			
		case 100:
			formatJavaDoc(node);
			break;

		case 15:
		case 50:
			formatMethodCall(node);
			break;

		case 52:
			formatCast(node);
			break;

		case 56:
			formatBinaryExpression(node);
			break;

		case 55:
			formatUnaryExpression(node);
			break;

		case 57:
			formatTernaryExpression(node);
			break;
			
		case 26:
			formatIf(node, false);
			break;

		case 30:
			formatWhile(node);
			break;
			
		case 32:
			formatFor(node);
			break;
			
		case 108:
			formatForEach(node);
			break;

		case 31:
			formatDo(node);
			break;
			
		case 27:
			formatSwitch(node);
			break;
			
		case 29:		// "case x:" or "default:"
			formatSwitchLabel(node, false);
			break;
			
		case 28:
			formatSwitchBlock(node, siblingIndex == 0);
			break;
			
		case 33:
		case 61:
		case 62:
		case 101:
		case 102:
		case 53:
		case 60:
			// These types only recurse; their own tokens keep the whitespace they have.
			reformatChildren(node);
			break;
		case 39:
		    formatTry(node);
		    break;
		case 40:
		    formatCatch(node);
		    break;
		case 41:
		    formatFinally(node);
		    break;
		case 38:
		    formatSynchronized(node);
		    break;
		case 42:
		    formatAssert(node);
		    break;
		case 105:
			formatAnnotation(node);
			break;
		case 106:
			formatAnnotationArrayInitializer(node);
			break;
		case 104:
			formatAnnotationValuePair(node);
			break;
		case 107:
			formatEnumConstant(node, siblingIndex);
			break;
		// Types 4 and 58 are left exactly as written, children included, because nothing recurses
		// into them.
		case 4:
		case 58:
			break;
		default:
			assert false : "Someone has created a new node type without adding formatting support!";
			// If assertions are off, an unknown type falls through to plain recursion, so its
			// children are still formatted.
			reformatChildren(node);
			break;
		}
	}

	protected void formatCompilationUnit(FlatChild fcUnit) {
		FormatHelper helper = new FormatHelper(fcUnit);
		// A leading type-23 token starts the unit with lineInfo 1. If one is present, the next
		// node gets one space and a following type-14 token gets none.
		FlatChild fcPackage = helper.formatLines(true, 23, 1);
		if (fcPackage != null) {
			FlatChild fc = helper.formatSpaces(false, 4, 1);
			if (fc != null)
				fc = helper.formatSpaces(true, 14, 0);
		}
		boolean seenImport = fcPackage == null;
		// Gathers the run of consecutive type-6 import nodes into one list, advancing the cursor
		// past each, so formatImports can sort and group them together.
		FlatChild fc = helper.getChild(false, 6);
		ArrayList<FlatChild> imports = new ArrayList<FlatChild>();
		for (; fc != null; fc = helper.getChild(false, 6)) {
			imports.add(fc);
			seenImport = true;
			helper.nextChild();
		}
		// afterPackage decides whether the first import written gets the before-imports blank-line
		// option.
		formatImports(helper, imports, fcPackage != null);
		// Every type declaration is laid out with the top-level options.
		for (fc = helper.getChild(false, 8); fc != null; fc = helper.getChild(false, 8)) {
			// Declarations outside the range are skipped but still consumed, so the cursor reaches
			// whatever follows. The first-child test uses the cursor position among all of the
			// unit's children.
			if (fc.isInReformatRange())
				formatClass(fc, false, helper.getChildIndex() == 0);
			helper.nextChild();
		}
		// Any remaining children after the type declarations go through the normal dispatch.
		helper.formatRemainingChildren();
	}
	
	/**
	 * Scratch result of parseImportName: the full dotted name (with .* added for on-demand
	 * imports), the grouping root, the branch before the last dot, and the two import kinds. One
	 * instance is reused across loop iterations, and each parse overwrites every field.
	 */
	private static class ImportParse {
		String _pkg;
		String _root;
		String _branch;
		boolean _isStarred;
		boolean _isStatic;
	}
	
	private static class ImportComparator implements Comparator<FlatChild> {
		/**
		 * Non-static imports sort before static ones, otherwise by name.
		 */		
		public int compare(FlatChild fcImp1, FlatChild fcImp2) {
			// Only import nodes are put in the list this comparator sorts, so the child object
			// casts to ImportDeclaration.
			ImportDeclaration imp1 = (ImportDeclaration)fcImp1.getChildObject();
			String imp1Name = imp1.getName().toString();	
			
			ImportDeclaration imp2 = (ImportDeclaration)fcImp2.getChildObject();
			String imp2Name = imp2.getName().toString();	
			
			// Example: a static import sorts after every non-static one, whatever its name. Names
			// then compare with String.compareTo, which orders by char code, so "Z" sorts before
			// "a".
			if (imp1.isStatic() != imp2.isStatic())		
				return imp1.isStatic() ? 1 : -1;		
			return imp1Name.compareTo(imp2Name);		
		}
	}


	/**
	 * Formats the import nodes, sorting them when enabled and the whole list is in the
	 * reformat range, and putting a blank line between package roots when grouping.
	 */
	protected void formatImports(FormatHelper helper, ArrayList<FlatChild> importList, boolean afterPackage) {
		// No imports means nothing to sort, group or space.
		if (importList.size() == 0)
			return;
				
		boolean sort = getBoolean("java.other.imports.sorted");
		// Sorting moves import text between positions, so it runs only when both the first and the
		// last import lie wholly in the reformat range; otherwise the existing order is kept.
		sort = sort && importList.get(0).isFullyInReformatRange();
		sort = sort && importList.get(importList.size()-1).isFullyInReformatRange();
		boolean group = getBoolean("java.other.imports.grouped");

		boolean star = false;
		int wrapThreshold = star ? 3 : Integer.MAX_VALUE;
		
		ImportComparator impComp = new ImportComparator();
		FlatChild fcPrev = importList.get(0);
		int i;
		
		// 1. Check to see if imports are already sorted, doesn't consider grouping
		for (i = sort?1:importList.size(); i < importList.size(); i++) {
            FlatChild fc = importList.get(i);
            // Stops at the first adjacent pair that is out of order; for example, [java.util.List,
            // java.io.File] breaks at i = 1.
            if (impComp.compare(fcPrev, fc) > 0)
            	break;
            fcPrev = fc;
		}	
		
		// 2. sort import array, keeping the unsorted order to know where each import is written
		ArrayList<FlatChild> unsorted = (i == importList.size()) ? null : (ArrayList<FlatChild>)importList.clone();
		if (unsorted != null)
			Collections.sort(importList, impComp);
		
		// flags is indexed by sorted position, the same index formatImport receives below.
		int[] flags = new int[importList.size()];
		String prevRoot = null, prevBranch = null;
		boolean prevStatic = false;
		ImportParse impParse = new ImportParse();
		int branchCount = 0, iBranch = 0;		
		for (i = 0; i < importList.size(); i++)  {
			FlatChild fc = importList.get(i);
			// Grouping splits names into roots; without grouping, parseImportName makes the root
			// the whole name.
			parseImportName(fc, group, impParse);			
			// a new root or the first static import gets a blank line before it
			if (!prevStatic && (!impParse._root.equals(prevRoot) || impParse._isStatic)) {
				// Once a static import has been seen, prevStatic stays true and no later import
				// starts a new root, so all static imports form a single trailing group. Example
				// with grouping: java.util.List after com.foo.Bar gets NEW_ROOT because the root
				// changes from com.foo to java.
				flags[i] = IMPORTS_NEW_ROOT | IMPORTS_NEW_BRANCH;	
				prevRoot = impParse._root;
				prevStatic = impParse._isStatic;
			} else if (impParse._branch.equals(prevBranch)) {
				impParse._branch = prevBranch;		// same instance, so the identity check below matches
			}
			// Branches are compared by reference. After a new root, or when the text differs, a
			// new run starts, which resets branchCount and records the run's first index.
			if (prevBranch != impParse._branch) {
				prevBranch = impParse._branch;
				branchCount = 1;
				iBranch = i;
			}
			if (impParse._isStarred)	{
				// Marks an on-demand import so the flag travels with its sorted position.
				flags[i] |= IMPORTS_IS_STAR;
                branchCount = wrapThreshold;
			}
		}
		

		if (unsorted != null) {
			// Sorted case: u walks the original text positions and writes the sorted content i
			// into position u.
			int u = 0;
			for (i = 0; i < importList.size(); i++)  {
				// u advances only when an entry is written, so deleted entries leave trailing
				// positions that the loop after this one removes.
				FlatChild fcU = unsorted.get(u);
				FlatChild fcI = importList.get(i);
				
				int flag = flags[i]; 
				if ((flag & IMPORTS_DELETE) != 0)
					continue;  
				
				// A blank line before a new root is requested only when grouping is on and the
				// import is not the first. fcI supplies the name that replaces the text at fcU.
				formatImport(fcU, afterPackage, group && i != 0 && (flag & IMPORTS_NEW_ROOT) != 0, 
					(flag & IMPORTS_MAKE_STAR) != 0, fcI);
				u++;	
				// Only the first import written gets the after-package spacing.
				afterPackage = false;
			}
			// delete the unsorted imports left over for deleted entries
			for (; u < unsorted.size(); u++)  {
				FlatChild fcU = unsorted.get(u);
				helper.delete(fcU);
			}
		} else {
			// Already sorted, or not sortable: each import keeps its own text and only its
			// whitespace is set.
			for (i = 0; i < importList.size(); i++)  {
				FlatChild fc = importList.get(i);
				int flag = flags[i]; 
				if ((flag & IMPORTS_DELETE) != 0)
					helper.delete(fc);
				else {
					formatImport(fc, afterPackage, group && i != 0 && (flag & IMPORTS_NEW_ROOT) != 0, 
						(flag & IMPORTS_MAKE_STAR) != 0, null);
					afterPackage = false;	// only spacing for one import
				}
			}
		}		
	}


	protected boolean isSafeStarImport(FlatChild fc) {
		return false;	
	}

	protected void formatImport(FlatChild fcImp, boolean afterPackage, boolean newRoot, boolean star, FlatChild fcSorted) {
		FormatHelper helper = new FormatHelper(fcImp);
		
		// Example: with java.lines.before.imports at 1, the first import gets linesBefore 2; a
		// later import that starts a new group gets 2, and the others get 1.
		int linesBefore = 1 + (afterPackage ? getInteger("java.lines.before.imports") : (newRoot ? 1 : 0));
		
		// With no replacement name, only whitespace is adjusted: one space before a type-28 token
		// and before the name node, and none before type-13 or type-15 tokens.
		if (!star && fcSorted == null) {
			helper.formatLines(true, 24, linesBefore);
			helper.formatSpaces(true, 28, 1);
			helper.formatSpaces(false, 4, 1);
			helper.formatSpaces(true, 13, 0);
			helper.formatSpaces(true, 15, 0);
		} else {
			// Rewrite path: the import's name is rebuilt as text from the parsed declaration.
			// Without a leading type-24 token the import is left unchanged.
			FlatChild fc = helper.getChild(true, 24);
			if (fc == null)
				return;
			// A commented import keeps its comment and gets normal line formatting; otherwise its
			// leading whitespace is cleared and the indent with linesBefore is applied at the
			// token start.
			if (fcImp.isCommented())
				helper.formatLines(true, 24, linesBefore);
			else {
				_formatter.replaceText(fcImp.getLeadingWhitespaceOffset(), fcImp.getLeadingWhitespaceLength(), "");
				_formatter.useIndent(fcImp.getStartOffset(), 0, linesBefore);
				helper.nextChild();
			}
			ImportParse impParse = new ImportParse();
			// The sorted entry's name is used when one is given, so the text at this position
			// becomes that of the sorted import.
			parseImportName(fcSorted != null ? fcSorted : fcImp, false, impParse);
			// Example: star with branch java.util gives " java.util.*"; otherwise it is _pkg,
			// which already ends in .* for on-demand imports. The leading space separates the name
			// from the keyword.
			String name = " " + (star ? impParse._branch + ".*" : impParse._pkg); 
			// If the target import is static but this position has no type-28 token, the word
			// static is added to the inserted text; a non-static target deletes any type-28 token
			// already here.
			if (impParse._isStatic) {
				fc = helper.formatSpaces(true, 28, 1);
				if (fc == null)
					name = " static" + name;
			} else {
				helper.deleteChild(true, 28);
			}
			// The name node's text and its leading whitespace are replaced by name, which brings
			// its own leading space.
			fc = helper.getChild(false, 4);
			if (fc != null) {
				_formatter.replaceText(fc.getLeadingWhitespaceOffset(), fc.getEndOffset() - fc.getLeadingWhitespaceOffset(), name);
				helper.nextChild();
			} else {
				// Without a name node, the text is inserted before the next child's whitespace, or
				// at the import's end if no children remain.
				fc = helper.getChild();
				int offset = (fc != null) ? fc.getLeadingWhitespaceOffset() : fcImp.getEndOffset(); 
				_formatter.replaceText(offset, 0, name);
			}
			// A type-13 and then a type-15 token at the cursor are deleted along with their
			// whitespace, so the old name parts don't remain next to the inserted text.
			helper.deleteChild(true, 13);
			helper.deleteChild(true, 15);
		}
		// The type-14 token that follows gets no space before it.
		helper.formatSpaces(true, 14, 0);
		helper.formatRemainingChildren();	
	}

	private void parseImportName(FlatChild fc, boolean group, ImportParse impParse) {
		ImportDeclaration impDecl = (ImportDeclaration)fc.getChildObject();
		impParse._isStatic = impDecl.isStatic();
		impParse._isStarred = impDecl.isMultiple();
		impParse._pkg = impDecl.getName().toString();
		if (impParse._isStarred)
			impParse._pkg = impParse._pkg + ".*";

		// Root is the root folder of the pkg of the import statement, ie java.*, javax.*, com.xxx.*, org.xxx.*
		int idot = group ? impParse._pkg.indexOf('.') : -1;
		impParse._root = idot < 0 ? impParse._pkg : impParse._pkg.substring(0,idot);
		// For com and org the root takes two segments. Example: com.foo.bar.Baz gives root
		// com.foo, while java.util.List gives root java.
		if (idot == 3 && ("com".equals(impParse._root) || "org".equals(impParse._root))) {
			idot = impParse._pkg.indexOf('.', idot+1);
			impParse._root = idot < 0 ? impParse._pkg : impParse._pkg.substring(0,idot);
		}
		// Branch is the part left of the rightmost '.', ie in foo.bar.XX, foo.bar is branch
		idot = impParse._pkg.lastIndexOf('.');
		impParse._branch = (idot < 0) ? "" : impParse._pkg.substring(0, idot);		
	}


	/**
	 * Formats annotations, javadoc, modifiers, the class/interface/enum keyword, the name,
	 * generic parameters, extends, implements and the class body.
	 */
	protected void formatClass(FlatChild fcTypeDecl, boolean inAnotherClass, boolean isFirstChild) {
		FormatHelper helper = new FormatHelper(fcTypeDecl);
		// Records whether an indent basis was pushed for this declaration, so the finally block
		// pops it exactly once.
		boolean popIndent = false;
		try {
			// A first child gets no blank lines; others get the nested-class or top-level option.
			// For example, option 1 gives lineInfo 2.
			int linesBeforeClass = 1 + (isFirstChild ? 0 : getInteger(inAnotherClass ? "java.lines.before.nestedClass" : "java.lines.before.class"));
			boolean extendsLine = getBoolean("java.lines.ownLine.extends");
			boolean implementsLine = getBoolean("java.lines.ownLine.implements");
			boolean impClassesLine = getBoolean("java.lines.ownLine.implemented_classes");
			boolean genericBeforeClass = getBoolean("java.spaces.generic.beforeClass");
			boolean genericInside = getBoolean("java.spaces.generic.inside");
			boolean genericBetween = getBoolean("java.spaces.generic.afterComma");
			
			FlatChild fcType = null;
			// Annotations may come before and after the javadoc node. Only the first element
			// placed gets the blank-line count, and each later one gets a single line.
			do { // Align annotation lines
				fcType = helper.formatLines(false, 105, linesBeforeClass);
				if (fcType != null)
					linesBeforeClass = 1;
			} while (fcType != null);
			fcType = helper.formatLines(false, 100, linesBeforeClass);
			if (fcType != null)
				linesBeforeClass = 1;
			do { // Align annotation lines
				fcType = helper.formatLines(false, 105, linesBeforeClass);
				if (fcType != null)
					linesBeforeClass = 1;					
			} while (fcType != null);
			// Align public, final, abstract, etc
			fcType = helper.formatLines(false, 7, false, true, linesBeforeClass, true, 0);
			if (fcType != null)
				popIndent = true;
			
			// The next token must be type 35, 42 or 109; otherwise formatting stops, and finally
			// formats the remaining children.
			fcType = helper.getChild(true, -1);
			if (fcType == null || (fcType.getType() != 35 && fcType.getType() != 42 && fcType.getType() != 109)) 
				return;
			// Type 109 selects the enum brace option; types 35 and 42 use the class one.
			String braceFormat = getString(fcType.getType() == 109 ? "java.braces.enum" : "java.braces.class");
			
			// after that indent class, interface, or enum keyword
			if (!popIndent) {
				fcType = helper.formatLines(true, -1, false, true, linesBeforeClass, true, 0);
				popIndent = true;
			} else {
				fcType = helper.formatSpaces(true, -1, 1);
			}

			// class name
			fcType = helper.formatSpaces(false, 4, 1);
			if (fcType == null)
				return;
			// Type parameters: the open token, each parameter node and the type-16 separators get
			// the generic spacing options, and the closing type-71 token gets the inside option.
			fcType = helper.formatSpaces(true, 70, genericBeforeClass ? 1 : 0);
			if (fcType != null) {		// generic "class foo<A extends Foo, B extends Date >"
				fcType = helper.formatSpaces(false, 110, genericInside ? 1 : 0);
				while (fcType != null) {
					fcType = helper.formatSpaces(true, 16, 0);
					fcType = helper.formatSpaces(false, 110, genericBetween ? 1 : 0);
				}
				fcType = helper.formatSpaces(true, 71, genericInside ? 1 : 0);
			}
			FlatChild fcExtends = helper.getChild(true, 36);
			if (fcExtends != null) {
				// With extendsLine, the type-36 token goes on a new line two levels in; that extra
				// indent is popped once the following type node is formatted.
				if (extendsLine) {
					_formatter.pushIndent(_indent * 2); 
					helper.formatLines(true, 36, 1);
				}
				else {
					helper.formatSpaces(true, 36, 1);
				}
				fcType = helper.formatSpaces(false, 2, 1);
				if (extendsLine) 
					_formatter.popIndent();
			}
			fcType = helper.getChild(true, 37);
			if (fcType != null) {
				// With implementsLine, the clause aligns with the start of the extends token when
				// that token exists and either extends or per-class lines are on; otherwise it
				// goes two levels in.
				if (implementsLine) {		// indent if 'extends' line too
					if (fcExtends != null && (extendsLine || impClassesLine))
						_formatter.pushIndent(fcExtends.getStartOffset(), 0);
					else
						_formatter.pushIndent(_indent*2);				
					// With per-class lines, the type-37 token also pushes its own basis with
					// modifier 11, which the extra pop at the end removes.
					if (impClassesLine)
						helper.formatLines(true, 37, false, true, 1, true, 11);
					else
						helper.formatLines(true, 37, false, true, 1, false, 0);
				} else
					helper.formatSpaces(true, 37, 1);
				fcType = helper.formatSpaces(false, 2, 1);
				// Comma-separated list: each type-16 token gets no space before it, and the next
				// type either starts a new line or follows after one space.
				while (fcType != null) {
					fcType = helper.formatSpaces(true, 16, 0);
					if (fcType != null) {
						fcType = helper.getChild(false, 2);
						if (impClassesLine)		// each implemented class on its own line
							fcType = helper.formatLines(false, 2, 1);
						else
							fcType = helper.formatSpaces(false, 2, 1);
					}
				}
				// Pops in reverse order of the pushes above: first the basis from formatLines when
				// per-class lines were on, then the alignment indent.
				if (implementsLine) {
					if (impClassesLine)
						_formatter.popIndent();
					_formatter.popIndent();	
				}
			}
			// class body "{ ... }"
			helper.formatBracesAndContents(braceFormat);	
			
		} catch (Throwable t) {
			// Any failure ends the layout at that point; the finally block still formats the
			// remaining children and balances the indent.
			t.printStackTrace();	// just to tiptoe out of logic
		} finally {
			helper.formatRemainingChildren();
			if (popIndent)
				_formatter.popIndent();
		}
	}


	/**
	 * Formats annotations, javadoc, modifiers, type parameters, return type, method name,
	 * parameter list, throws clause and body.
	 */
	protected void formatMethodDecl(FlatChild fcDecl, boolean hasNoPreviousSiblings) {
		FormatHelper helper = new FormatHelper(fcDecl);
		boolean popIndent = false;
		try {
			FlatChild fc = null;
			// A method with no preceding sibling gets no blank lines; otherwise it gets 1 plus the
			// configured count.
			int linesBeforeMethod = 1 + (hasNoPreviousSiblings ? 0 : getInteger("java.lines.before.methodDecl"));
			boolean spaceBeforeParen = getBoolean("java.spaces.beforeParen.methodDecl");
			boolean spaceInsideParen = getBoolean("java.spaces.insideParens.methodDecl");
			boolean spaceAfterComma = getBoolean("java.spaces.param.comma");
			boolean paramOwnLine = getBoolean("java.lines.ownLine.decl_parameters");
			boolean throwsOwnLine = getBoolean("java.lines.ownLine.throws");
			boolean classOwnLine = getBoolean("java.lines.ownLine.throw_classes");
			String braceFormat = getString("java.braces.methodDecl");
			
			do { // align annotation lines
				fc = helper.formatLines(false, 105, linesBeforeMethod);
				if (fc != null)
					linesBeforeMethod = 1;
			} while (fc != null);
			fc = helper.formatLines(false, 100, linesBeforeMethod);
			if (fc != null)
				linesBeforeMethod = 1;
			do { // align annotation lines
				fc = helper.formatLines(false, 105, linesBeforeMethod);
				if (fc != null)
					linesBeforeMethod = 1;					
			} while (fc != null);

			// When the declaration starts with a type-28 token, that token starts the line and the
			// code skips straight to the body block.
			FlatChild fcStatic = helper.formatLines(true, 28, linesBeforeMethod);
			if (fcStatic == null) {
				// fcFirst records whether any element has started the line yet. The first one
				// found among modifiers, type parameters, the next node and the name gets the line
				// break and pushes the basis; each later one gets one space.
				FlatChild fcFirst = helper.formatLines(false, 7, false, true, linesBeforeMethod, true, 0);
				if (fcFirst == null)
					fcFirst = fc = helper.formatLines(true, 70, false, true, linesBeforeMethod, true, 0);
				else 
					fc = helper.formatSpaces(true, 70, 1);
				// Type parameters between type-70 and type-71 tokens get no spaces.
				if (fc != null) {
					fc = helper.formatSpaces(false, 110, 0);
					fc = helper.formatSpaces(true, 71, 0);
				}
				if (fcFirst == null)
					fcFirst = helper.formatLines(false, -1, false, true, linesBeforeMethod, true, 0);
				else
					fc = helper.formatSpaces(false, -1, 1);
				if (fcFirst == null)
					fcFirst = helper.formatLines(false, 4, false, true, linesBeforeMethod, true, 0);
				else
					fc = helper.formatSpaces(false, 4, 1);
				// Nothing was found to start the line and nothing was pushed, so the method
				// returns before popIndent is set.
				if (fcFirst == null) {	// not a method decl
					helper.formatRemainingChildren();
					return;
				}
				
				popIndent = true;
				fc = helper.formatSpaces(true, 20, spaceBeforeParen ? 1 : 0);
				if (fc != null) {
					fc = helper.formatSpaces(false, 12, spaceInsideParen ? 1 : 0);
					if (fc != null) {
						// Each parameter after the first goes on its own line, aligned with the
						// start of the first parameter; the alignment is popped after the list.
						if (paramOwnLine) {
							_formatter.pushIndent(fc.getStartOffset(), 0);
							while (fc != null) {
								fc = helper.formatSpaces(true, 16, 0);
								if (fc != null)
									fc = helper.formatLines(false, 12, 1);
							}
							_formatter.popIndent();
						} else {
							while (fc != null) {
								fc = helper.formatSpaces(true, 16, 0);
								if (fc != null)
									fc = helper.formatSpaces(false, 12, spaceAfterComma ? 1 : 0);
							}
						}
					}
				}
				// The closing type-21 token gets the same inside-paren spacing as the opening
				// side.
				fc = helper.formatSpaces(true, 21, spaceInsideParen ? 1 : 0 );
				fc = helper.getChild(true, 39);
				if (fc != null) {
					// With throwsOwnLine, the type-39 token goes on a new line two levels in, and
					// that level is popped after the exception list.
					if (throwsOwnLine) {
						_formatter.pushIndent(_indent*2);
						fc = helper.formatLines(true, 39, 1);
					} else {
						fc = helper.formatSpaces(true, 39, 1);
					}

					// The first exception type, one space after the keyword, is the alignment
					// basis for later ones, which each start a new line.
					if (classOwnLine) {
						fc = helper.formatSpaces(false, 2, 1);
						_formatter.pushIndent(fc.getStartOffset(), 0);
						while (fc != null) {
    						fc = helper.formatSpaces(true, 16, 0);
    						if (fc != null)
    							fc = helper.formatLines(false, 2, 1);
    					}
    					_formatter.popIndent();
    				} else {
    					fc = helper.formatSpaces(false, 2, 1);
    					while (fc != null) {
        					fc = helper.formatSpaces(true, 16, 0);
        					if (fc != null)
        						fc = helper.formatSpaces(false, 2, 1);
        				}
    				}
    				if (throwsOwnLine)
    					_formatter.popIndent();    				
				}
			}
			// The body is formatted on both paths; a declaration without a type-18 block child
			// returns null here.
			fc = helper.formatBlock(braceFormat);
			
		} catch (Throwable t) {
			t.printStackTrace();	// just to tiptoe out of logic
		} finally {
			// Whatever the handler left, such as a trailing type-14 token, is dispatched here
			// before the declaration's basis is popped.
			helper.formatRemainingChildren();
			if (popIndent)
				_formatter.popIndent();
		}		
	}

	/**
	 * Formats annotations, javadoc, modifiers and the field type of a field declaration.
	 */
	protected void formatFieldDecl(FlatChild fcType, boolean hasNoPreviousSiblings) {
		FormatHelper helper = new FormatHelper(fcType);
		try {
			// linesBeforeField is 1 for every field, so a field is only put on a new line, with no
			// blank lines added; hasNoPreviousSiblings doesn't change this.
			int linesBeforeField = 1;
			FlatChild fc = null;
			do { // align annotation lines
				fc = helper.formatLines(false, 105, linesBeforeField);
				if (fc != null)
					linesBeforeField = 1;
			} while (fc != null);
			fc = helper.formatLines(false, 100, linesBeforeField);
			if (fc != null)
				linesBeforeField = 1;
			do { // align annotation lines
				fc = helper.formatLines(false, 105, linesBeforeField);
				if (fc != null)
					linesBeforeField = 1;					
			} while (fc != null);
			// A modifier starts the line and the type follows one space later. Without modifiers,
			// the next node starts the line unless the cursor is already at a type-4 node.
			FlatChild fcFirst = helper.formatLines(false, 7, linesBeforeField);
			if (fcFirst != null)
				fc = helper.formatSpaces(false, -1, 1);
			else {
				fc = helper.getChild(false, 4);
				if (fc == null)
					fcFirst = helper.formatLines(false, -1, linesBeforeField);
			}
			// After the name and its brackets, the '=' and the initializer follow the assignment
			// spacing option.
			helper.formatChild(false, 4);
			// Each type-10 token after the name, followed by a type-11 token, passes through with
			// its spacing unchanged.
			while (helper.formatChild(true, 10) != null)
				helper.formatChild(true, 11);
			// Type 19 is in the operator table, so this is 0 or 1 from the assignment option,
			// applied on both sides; with the option on, "x=5" becomes "x = 5".
			int aroundAssignment = getSpaceAroundOperator(19);
			if (helper.formatSpaces(true, 19, aroundAssignment) != null)
				helper.formatSpaces(false, -1, aroundAssignment);
		} catch (Throwable t) {
			t.printStackTrace();	// just to tiptoe out of logic
		} finally {
			helper.formatRemainingChildren();
		}
	}

	protected void formatIf(FlatChild fcIf, boolean afterElse) {
		FormatHelper helper = new FormatHelper(fcIf);
		boolean popIndent = false;
		try {
			boolean spaceBeforeParen = getBoolean("java.spaces.beforeParen.if");
			boolean spaceInsideParen = getBoolean("java.spaces.insideParens.if");
			String braceFormat = getString("java.braces.if");
			boolean elseOwnLine = getBoolean("java.lines.ownLine.else");
			boolean makeBraces = getBoolean("java.other.blocks.convertNestedStatements");
			
			FlatChild fc;
			if (afterElse)		// "else if" stays on the else line
				fc = helper.formatSpaces(true, 43, 1);
			else
				fc = helper.formatLines(true, 43, false, true, 1, true, 0);
			if (fc == null)
				return;
			
			// Only a standalone if pushes an indent basis; an else-if reuses the basis of the if
			// it belongs to.
			if(!afterElse)
				popIndent = true;
			
			fc = helper.formatSpaces(true, 20, spaceBeforeParen ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.formatSpaces(false, -1, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.formatSpaces(true, 21, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;
			// Then-part: a type-18 block uses the if brace option, a lone statement is wrapped in
			// new braces when conversion is on, and otherwise it is formatted one level in.
			fc = helper.getChild(false, -1);
			if (fc != null && fc.isType(false, 18))
				helper.formatBlock(braceFormat);
			else if (fc != null && makeBraces) {
			    convertStatementToBlock(fc, braceFormat);
			    helper.nextChild();
			}
			else if (fc != null) {
				_formatter.pushIndent(_indent);
				helper.formatChild(false, -1);
				_formatter.popIndent();					
			}
			// The type-44 token goes on its own line or one space after the then-part; without it
			// there is no else part and the method returns.
			if (elseOwnLine)
				fc = helper.formatLines(true, 44, 1);
			else
				fc = helper.formatSpaces(true, 44, 1);	
			if (fc == null)
				return;
			// An else directly followed by an if recurses with afterElse true, which keeps the if
			// on the else line and under the outer basis.
			fc = helper.getChild(false, 26);
			if (fc != null) {
				formatIf(fc, true);
				helper.nextChild();
			}
			else {
				fc = helper.getChild(false, -1);
				if (fc != null && fc.isType(false, 18))
					helper.formatBlock(braceFormat);
				else if (fc != null && makeBraces) {
				    convertStatementToBlock(fc, braceFormat);
				    helper.nextChild();
				}
				else if (fc != null) {
					_formatter.pushIndent(_indent);
					helper.formatChild(false, -1);
					_formatter.popIndent();					
				}
			}
			
		} catch (Throwable t) {
			t.printStackTrace();		// tiptoe out of logic
		} finally {
			helper.formatRemainingChildren();
			if (popIndent)
				_formatter.popIndent();
		}
	}

	protected void formatSwitch(FlatChild fcSwitch) {
		FormatHelper helper = new FormatHelper(fcSwitch);
		boolean popIndent = false;
		try {
			boolean spaceBeforeParen = getBoolean("java.spaces.beforeParen.switch");
			boolean spaceInsideParen = getBoolean("java.spaces.insideParens.switch");
			String braceFormat = getString("java.braces.switch");
			// always put the switch keyword on its own line
			FlatChild fc = helper.formatLines(true, 45, false, true, 1, true, 0);
			if (fc == null)
				return;
			// From here on, the keyword's basis must be popped, which finally does.
			popIndent = true;
			fc = helper.formatSpaces(true, 20, spaceBeforeParen ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.formatSpaces(false, -1, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.formatSpaces(true, 21, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;
			helper.formatBracesAndContents(braceFormat);	
			
		} catch (Throwable t) {
			t.printStackTrace();		// tiptoe out of logic
		} finally {
			helper.formatRemainingChildren();
			if (popIndent)
				_formatter.popIndent();
		}		
	}

	protected void formatSwitchBlock(FlatChild fcBlock, boolean firstSibling) {
		FormatHelper helper = new FormatHelper(fcBlock);
		boolean popIndent = false;
		try {
			// Extra indent for statements under a label: 0, or one level when indentBodies is on.
			int indentStatements = getBoolean("java.other.case.indentBodies") ? _indent : 0;
			boolean caseBlocks = getBoolean("java.other.case.blocks");
			String braceFormat = getString("java.braces.case");
			
			FlatChild fcCase = null;
			FlatChild fc;
			// Without indentCase the labels go one level out, in line with the switch.
			_formatter.pushIndent(getBoolean("java.other.case.indentCase") ? 0 : -_indent);
			while (null != (fc = helper.getChild(false, 29))) {
				// Only the first label of this block gets extra blank lines, and only when this
				// block is not the switch's first one; later labels in the same block get a plain
				// line.
				formatSwitchLabel(fc, !firstSibling && fcCase == null);
				fcCase = fc;
				helper.nextChild();
			}
			_formatter.popIndent();
			// Statements indent relative to the start of the last label, so they follow the
			// label's final column.
			if (fcCase != null)
				_formatter.pushIndent(fcCase.getStartOffset(), 0);
			// A single block child after the labels is formatted as that block. Otherwise, with
			// case blocks on, all remaining statements are wrapped in one new block.
			if (helper.countRemainingChildren() == 1 && null != (fc = helper.getChild(false, 18)))
				helper.formatBlock(braceFormat);
			else if (caseBlocks && helper.countRemainingChildren() > 0) {	// a label with no statements gets no block
				ArrayList<FlatChild> statements = new ArrayList<FlatChild>();
				while (null != (fc = helper.getChild())) {
					statements.add(fc);
					helper.nextChild();
				}
				convertStatementsToBlock(statements, braceFormat);					
			}
			else {
				_formatter.pushIndent(indentStatements);
				helper.formatRemainingChildren();
				_formatter.popIndent();					
			}
			// Matches the push made when a label was found.
			if (fcCase != null)
				_formatter.popIndent();
				
		} catch (Throwable t) {
			t.printStackTrace();		// tiptoe out of logic
		} finally {
			helper.formatRemainingChildren();
		}		
	}
	
	protected void formatSwitchLabel(FlatChild labelWrapper, boolean firstOfGroup) {
		FormatHelper helper = new FormatHelper(labelWrapper);
		boolean popIndent = false;
		try {
			// Example: with betweenCaseBlocks at 1, the first label of a later group gets lineInfo
			// 2, and other labels get 1.
			int linesBetweenGroups = 1 + (firstOfGroup ? getInteger("java.other.case.betweenCaseBlocks") : 0);
			int spaceBeforeColon = (getBoolean("java.other.case.spaceBeforeColon") ? 1 : 0);

			// A type-47 label has only its type-22 token to space. A type-46 label has a value
			// node, one space away, before that token.
			FlatChild fc = helper.formatLines(true, 47, false, true, linesBetweenGroups, false, 0);
			if (fc != null) {
				helper.formatSpaces(true, 22, spaceBeforeColon);
			} else {
				fc = helper.formatLines(true, 46, false, true, linesBetweenGroups, false, 0);
				if (fc != null) {	// case a + b :
					fc = helper.formatSpaces(false, -1, 1);		// case value
					helper.formatSpaces(true, 22, spaceBeforeColon);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();		// tiptoe out of logic
		} finally {
			helper.formatRemainingChildren();
		}		
	}

	protected void formatWhile(FlatChild fcBlock) {
		FormatHelper helper = new FormatHelper(fcBlock);
		boolean popIndent = false;
		try {
			boolean spaceBeforeParen = getBoolean("java.spaces.beforeParen.while");
			boolean spaceInsideParen = getBoolean("java.spaces.insideParens.while");
			String braceFormat = getString("java.braces.while");
			boolean makeBraces = getBoolean("java.other.blocks.convertNestedStatements");
			
			// The keyword token starts the line and pushes the basis popped in finally; each
			// missing part ends the method early.
			FlatChild fc = helper.formatLines(true, 49, false, true, 1, true, 0);
			if (fc == null)
				return;
			popIndent = true;
			fc = helper.formatSpaces(true, 20, spaceBeforeParen ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.formatSpaces(false, -1, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.formatSpaces(true, 21, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.getChild(false, -1);
			if (fc != null && fc.isType(false, 18))
				helper.formatBlock(braceFormat);
			else if (fc != null && makeBraces) {
			    convertStatementToBlock(fc, braceFormat);
			    helper.nextChild();
			}
			else {
				_formatter.pushIndent(_indent);
				helper.formatRemainingChildren();
				_formatter.popIndent();					
			}
		} catch (Throwable t) {
			t.printStackTrace();		// tiptoe out of logic
		} finally {
			helper.formatRemainingChildren();
			if (popIndent)
				_formatter.popIndent();
		}
	}

	protected void formatDo(FlatChild fcBlock) {
		FormatHelper helper = new FormatHelper(fcBlock);
		boolean popIndent = false;
		try {
			// The do loop's condition uses the while spacing options.
			boolean spaceBeforeParen = getBoolean("java.spaces.beforeParen.while");
			boolean spaceInsideParen = getBoolean("java.spaces.insideParens.while");
			String braceFormat = getString("java.braces.do");
			boolean whileOwnLine = getBoolean("java.lines.ownLine.while");
			boolean makeBraces = getBoolean("java.other.blocks.convertNestedStatements");
			
			FlatChild fc = helper.formatLines(true, 48, false, true, 1, true, 0);
			if (fc == null)
				return;
			popIndent = true;
			
			fc = helper.getChild(false, -1);
			if (fc != null && fc.isType(false, 18))
				helper.formatBlock(braceFormat);
			else if (fc != null && makeBraces) {
			    convertStatementToBlock(fc, braceFormat);
			    helper.nextChild();
			}
			else {
				_formatter.pushIndent(_indent);
				// Without braces, the body statement goes on its own line one level in.
				helper.formatLines(false, -1, 1);
				_formatter.popIndent();					
			}

			// The trailing type-49 token either starts a new line or stays one space after the
			// body.
			if (whileOwnLine)
				fc = helper.formatLines(true, 49, 1);
			else
				fc = helper.formatSpaces(true, 49, 1);
			if (fc == null)
				return;
			fc = helper.formatSpaces(true, 20, spaceBeforeParen ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.formatSpaces(false, -1, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.formatSpaces(true, 21, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;
			// The type-14 token after the condition gets no space before it.
			fc = helper.formatSpaces(true, 14, 0);

		} catch (Throwable t) {
			t.printStackTrace();		// tiptoe out of logic
		} finally {
			helper.formatRemainingChildren();
			if (popIndent)
				_formatter.popIndent();				
		}
	}

	protected void formatFor(FlatChild fcBlock) {
		FormatHelper helper = new FormatHelper(fcBlock);
		boolean popIndent = false;
		try {
			boolean spaceBeforeParen = getBoolean("java.spaces.beforeParen.for");
			boolean spaceInsideParen = getBoolean("java.spaces.insideParens.for");
			boolean spaceBeforeSemicolon = getBoolean("java.spaces.for.beforeSemicolon");
			boolean spaceAfterSemicolon = getBoolean("java.spaces.for.afterSemicolon");
			boolean spaceEmptySemicolons = getBoolean("java.spaces.for.emptySemicolon");
			String braceFormat = getString("java.braces.for");
			boolean makeBraces = getBoolean("java.other.blocks.convertNestedStatements");
			
			FlatChild fc = helper.formatLines(true, 50, false, true, 1, true, 0);
			if (fc == null)
				return;
			popIndent = true;
			fc = helper.formatSpaces(true, 20, spaceBeforeParen ? 1 : 0);
			if (fc == null)
				return;
			// Each of the three header parts may be missing. When the node before a separator is
			// absent, the empty-semicolon option replaces the before-semicolon one; for example,
			// "for (;;)" uses the empty option for all three tokens.
			fc = helper.formatSpaces(false, -1, spaceInsideParen ? 1 : 0);
			if (fc == null)
				fc = helper.formatSpaces(true, 14, spaceEmptySemicolons ? 1 : 0);
			else
				fc = helper.formatSpaces(true, 14, spaceBeforeSemicolon ? 1 : 0);
			if (fc == null)
				return;
			// The node after a type-14 token gets the after-semicolon spacing.
			fc = helper.formatSpaces(false, -1, spaceAfterSemicolon ? 1 : 0);
			if (fc == null)
				fc = helper.formatSpaces(true, 14, spaceEmptySemicolons ? 1 : 0);
			else
				fc = helper.formatSpaces(true, 14, spaceBeforeSemicolon ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.formatSpaces(false, -1, spaceAfterSemicolon ? 1 : 0);
			if (fc == null)
				fc = helper.formatSpaces(true, 21, spaceEmptySemicolons ? 1 : 0);
			else
				fc = helper.formatSpaces(true, 21, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.getChild(false, -1);
			if (fc != null && fc.isType(false, 18))
				helper.formatBlock(braceFormat);
			else if (fc != null && makeBraces) {
			    convertStatementToBlock(fc, braceFormat);
			    helper.nextChild();
			}
			else {
				_formatter.pushIndent(_indent);
				helper.formatRemainingChildren();
				_formatter.popIndent();					
			}
		} catch (Throwable t) {
			t.printStackTrace();		// tiptoe out of logic
		} finally {
			helper.formatRemainingChildren();
			if (popIndent)
				_formatter.popIndent();				
		}
	}

	/**
     * <pre>
     * <b>FOR_EACH -- USES THE FOLLOWING SPACES SETTINGS</b>
     * <b>SPACES_BEFORE_PAREN_FOR</b>           for (|x : y)
     * <b>SPACES_INSIDE_PARENS_FOR</b>          for (x | : y | )
     * <b>SPACES_FOR_BEFORE_COLON</b>           for (x|: y)
     * <b>SPACES_FOR_AFTER_COLON</b>            for (x :| y)
     * </pre>
	 */
	protected void formatForEach(FlatChild fcBlock) {
		FormatHelper helper = new FormatHelper(fcBlock);
		boolean popIndent = false;
		try {
			boolean spaceBeforeParen = getBoolean("java.spaces.beforeParen.for");
			boolean spaceInsideParen = getBoolean("java.spaces.insideParens.for");
			boolean spaceBeforeColon = getBoolean("java.spaces.for.beforeColon");
			boolean spaceAfterColon = getBoolean("java.spaces.for.afterColon");
			String braceFormat = getString("java.braces.for");
			boolean makeBraces = getBoolean("java.other.blocks.convertNestedStatements");
			
			FlatChild fc = helper.formatLines(true, 50, false, true, 1, true, 0);
			if (fc == null)
				return;
			popIndent = true;
			fc = helper.formatSpaces(true, 20, spaceBeforeParen ? 1 : 0);
			if (fc == null)
				return;			
			// Unlike formatFor, a missing loop variable or iterable does not stop the method; only
			// a missing type-22 or type-21 token does.
			fc = helper.formatSpaces(false, -1, spaceInsideParen ? 1 : 0);
			fc = helper.formatSpaces(true, 22, spaceBeforeColon ? 1 : 0);
			if (fc == null)
				return;			
			fc = helper.formatSpaces(false, -1, spaceAfterColon ? 1 : 0);
			fc = helper.formatSpaces(true, 21, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;			
			fc = helper.getChild(false, -1);
			if (fc != null && fc.isType(false, 18))
				helper.formatBlock(braceFormat);
			else if (fc != null && makeBraces) {
			    convertStatementToBlock(fc, braceFormat);
			    helper.nextChild();
			}
			else {
				_formatter.pushIndent(_indent);
				helper.formatRemainingChildren();
				_formatter.popIndent();					
			}
		} catch (Throwable t) {
			t.printStackTrace();		// tiptoe out of logic
		} finally {
			helper.formatRemainingChildren();
			if (popIndent)
				_formatter.popIndent();				
		}
	}
	
	protected void formatSynchronized(FlatChild fcBlock) {
		FormatHelper helper = new FormatHelper(fcBlock);
		boolean popIndent = false;
		try {
			boolean spaceBeforeParen = getBoolean("java.spaces.beforeParen.synchronized");
			boolean spaceInsideParen = getBoolean("java.spaces.insideParens.synchronized");
			String braceFormat = getString("java.braces.synchronized");
			
			// The type-32 token starts the line and becomes the basis for the block that follows.
			FlatChild fc = helper.formatLines(true, 32, false, true, 1, true, 0);
			if (fc == null)
				return;
			popIndent = true;
			fc = helper.formatSpaces(true, 20, spaceBeforeParen ? 1 : 0);
			if (fc == null)
				return;			
			fc = helper.formatSpaces(false, -1, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;			
			fc = helper.formatSpaces(true, 21, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;			
			helper.formatBlock(braceFormat);
			
		} catch (Throwable t) {
			t.printStackTrace();		// tiptoe out of logic
		} finally {
			helper.formatRemainingChildren();
			if (popIndent)
				_formatter.popIndent();				
		}
	}
    protected void formatEnumConstant(FlatChild fcConst, int index) {
    	FormatHelper helper = new FormatHelper(fcConst);
    	try {
    		// A constant at sibling index 0 always starts a new line; later ones do so only with
    		// the own-line option, and otherwise get one space.
    		boolean ownLine = getBoolean("java.lines.ownLine.enum");
    		if (ownLine || index == 0)
    			helper.formatLines(false, -1, 1);
    		else
    			helper.formatSpaces(false, -1, 1);
    			
    	} catch (Throwable t) {
    		t.printStackTrace();
    	} finally {
    		helper.formatRemainingChildren();
    	}
    }
	
	/**
	 * try { ... } catch (Exception e) { ... } finally { ... }
	 */
	protected void formatTry(FlatChild fcBlock) {
		FormatHelper helper = new FormatHelper(fcBlock);
		boolean popIndent = false;
		try {
			boolean catchOwnLine = getBoolean("java.lines.ownLine.catch");
			boolean finallyOwnLine = getBoolean("java.lines.ownLine.finally");
			String braceFormat = getString("java.braces.try");
			
			// The type-55 token starts the line and pushes the basis that the try block and its
			// clauses indent from.
			FlatChild fc = helper.formatLines(true, 55, false, true, 1, true, 0);
			if (fc == null)
				return;
			
			popIndent = true;
			fc = helper.formatBlock(braceFormat);
			if (fc == null)
				return;
			
			// Display catch clauses
			do {
				if (catchOwnLine)
					fc = helper.formatLines(false, 40, 1);
				else
					fc = helper.formatSpaces(false, 40, 1);
			} while (fc != null);
			
			// Display finally
			if (finallyOwnLine)
				fc = helper.formatLines(false, 41, 1);
			else
				fc = helper.formatSpaces(false, 41, 1);
		
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			helper.formatRemainingChildren();
			if (popIndent)
				_formatter.popIndent();
		}
	}
	
	/**
	 * catch (EXCEPTION identifier) { ... }
	 */
	protected void formatCatch(FlatChild fcBlock) {
		FormatHelper helper = new FormatHelper(fcBlock);
		boolean popIndent = false;
		try {
			boolean spaceBeforeParen = getBoolean("java.spaces.beforeParen.catch");
			boolean spaceInsideParen = getBoolean("java.spaces.insideParens.catch");
			String braceFormat = getString("java.braces.catch");
			
			// The type-56 token starts the line and pushes the basis popped in finally.
			FlatChild fc = helper.formatLines(true, 56, false, true, 1, true, 0);
			if (fc == null)
				return;
			popIndent = true;
			fc = helper.formatSpaces(true, 20, spaceBeforeParen ? 1 : 0);
			if (fc == null)
				return;
			
			fc = helper.formatSpaces(false, -1, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;
			
			fc =helper.formatSpaces(true, 21, spaceInsideParen ? 1 : 0);
			if (fc == null)
				return;
			
			helper.formatBlock(braceFormat);
		
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			helper.formatRemainingChildren();
			if (popIndent)
				_formatter.popIndent();
		}	
	}
	
	/**
	 * finally { ... }
	 */
	protected void formatFinally(FlatChild fcBlock) {
		FormatHelper helper = new FormatHelper(fcBlock);
		try {
			String braceFormat = getString("java.braces.finally");
			
			// The type-57 token goes on a new line; no basis is pushed, so the block indents from
			// the enclosing one.
			FlatChild fc = helper.formatLines(true, 57, 1);
			if (fc == null)
				return;
			
			helper.formatBlock(braceFormat);
		
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			helper.formatRemainingChildren();
		}	
	}
	protected void formatInstanceCreation(FlatChild fcNew) {
		FormatHelper helper = new FormatHelper(fcNew);
		try {
			boolean spaceBeforeParen = getBoolean("java.spaces.beforeParen.methodCall");
			boolean spaceInsideParen = getBoolean("java.spaces.insideParens.methodCall");
			boolean spaceAfterComma = getBoolean("java.spaces.param.comma");
			boolean spaceWithoutParams = getBoolean("java.spaces.param.noParams");
			String braceFormat = getString("java.braces.anonymous");			

			// The type-58 token passes with its spacing unchanged, and the type node after it gets
			// one space.
			FlatChild fc = helper.formatChild(true, 58);
			if (fc == null)
				return;
			fc = helper.formatSpaces(false, 2, 1);
			if (fc == null)
				return;

			fc = helper.formatSpaces(true, 20, spaceBeforeParen ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.formatSpaces(false, -1, spaceInsideParen ? 1 : 0);
			
			// noParams selects the no-params option for the closing token, which gives one space
			// or none inside empty parentheses.
			boolean noParams = fc == null;		
			while (fc != null) {
				fc = helper.formatSpaces(true, 16, 0);
				if (fc != null)
					fc = helper.formatSpaces(false, -1, spaceAfterComma ? 1 : 0);
			}
			fc = helper.formatSpaces(true, 21, noParams ? (spaceWithoutParams ? 1 : 0) : (spaceInsideParen ? 1 : 0));

			if (fc == null)
				return;
			// An anonymous body after the arguments uses the anonymous brace option; without a
			// type-17 token, formatBracesAndContents returns false and changes nothing.
			helper.formatBracesAndContents(braceFormat);	
		
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			helper.formatRemainingChildren();
		}
	}
	
	/**
	 * Display the method name and the arguments
	 * 
	 * <pre>
	 * method(parameter_list)
	 * </pre>
	 * 
	 * The parameters are either each displayed on their own line or all on the
	 * same line as the start of the method.
	 */
	protected void formatMethodCall(FlatChild fcCall) {
		FormatHelper helper = new FormatHelper(fcCall);
		try {
			boolean spaceBeforeParen = getBoolean("java.spaces.beforeParen.methodCall");
			boolean spaceInsideParen = getBoolean("java.spaces.insideParens.methodCall");
			boolean spaceAfterComma = getBoolean("java.spaces.param.comma");
			boolean spaceWithoutParams = getBoolean("java.spaces.param.noParams");
			boolean paramOwnLine = getBoolean("java.lines.ownLine.call_parameters");
			
			FlatChild fc;
			// The receiver (a name, literal, call, array access or parenthesized expression) and the
			// name alternate with type-13 tokens, with no spaces before the dots.
			do {
				fc = helper.formatChild(false, -1); // receiver and name
				if (fc == null)
					return;
				// The loop ends when no type-13 token follows the last child; a missing child
				// returns early instead.
				fc = helper.formatSpaces(true, 13, 0);
			} while (fc != null);

			fc = helper.formatSpaces(true, 20, spaceBeforeParen ? 1 : 0);
			if (fc == null)
				return;
			fc = helper.formatSpaces(false, -1, spaceInsideParen ? 1 : 0);
			
			boolean noParams = fc == null;
			if (!noParams) {
				// When arguments wrap to new lines, they align under the start of the first
				// argument.
				_formatter.pushIndent(fc.getStartOffset(), 0);				
				while (fc != null) {
					fc = helper.formatSpaces(true, 16, 0);
					if (fc != null) {
						if (paramOwnLine)
							fc = helper.formatLines(false, -1, 1);
						else
							fc = helper.formatSpaces(false, -1, spaceAfterComma ? 1 : 0);
					}
				}
				_formatter.popIndent();
			}
			fc = helper.formatSpaces(true, 21, noParams ? (spaceWithoutParams ? 1 : 0) : (spaceInsideParen ? 1 : 0));

			if (fc == null)
				return;
		
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			helper.formatRemainingChildren();
		}
	}

	protected void formatCast(FlatChild fcCast) {
		FormatHelper helper = new FormatHelper(fcCast);
		try {
			boolean spaceCastRight = getBoolean("java.spaces.cast.after");
			// The tokens and the type node inside keep their spacing; only the space before the
			// operand follows the cast option.
			helper.formatChild(true, 20);
			FlatChild fc = helper.formatChild(false, 59);
			helper.formatChild(true, 21);
			if (fc != null)
				helper.formatSpaces(false, -1, spaceCastRight ? 1 : 0 );
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			helper.formatRemainingChildren();
		}
	}
	
	/**
	 * Formats a prefix or postfix operation and its operand, with optional enclosing parentheses.
	 */
	protected void formatUnaryExpression(FlatChild fcOperation) {
		FormatHelper helper = new FormatHelper(fcOperation);
		try {
			boolean spaceInsideParen = getBoolean("java.spaces.insideParens.operation");

			// paren is true when the expression opens with a type-20 token; any further type-20
			// tokens get the inside-paren spacing.
			boolean paren = (null != helper.formatChild(true, 20));
			
			while (null != helper.formatSpaces(true, 20, spaceInsideParen ? 1 : 0))
				;
			FlatChild fc;
			if (paren)
				fc = helper.formatSpaces(true, -1, spaceInsideParen ? 1 : 0);
			else
				fc = helper.formatChild(true, -1);
			if (paren && fc == null) {
			    fc = helper.formatSpaces(true, -1, spaceInsideParen ? 1 : 0);
			} else
				fc = helper.formatChild(true, -1);
			
			fc = helper.formatChild(true, -1);
			
			// Each closing type-21 token, one per nesting level, gets the inside-paren spacing.
			while (null != (fc = helper.formatSpaces(true, 21, spaceInsideParen ? 1 : 0)))
				;
		
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			helper.formatRemainingChildren();
		}
	}
	
	
	protected void formatBinaryExpression(FlatChild fcOperation) {
		FormatHelper helper = new FormatHelper(fcOperation);
		try {
		    boolean wrapStringConcats = getBoolean("java.other.string.wrapConcat");
            int spaceInsideParen = getBoolean("java.spaces.insideParens.operation") ? 1 : 0;
            
		    // With a leading type-20 token, the extra opens and the left operand get the
		    // inside-paren spacing; otherwise the left operand passes unchanged.
		    boolean paren = (null != helper.formatChild(true, 20));
            FlatChild fcLeft;
		    if (paren) {
		        while (null != helper.formatSpaces(true, 20, spaceInsideParen))
		            ;
		        fcLeft = helper.formatSpaces(false, -1, spaceInsideParen);
		    } else
		        fcLeft = helper.formatChild(false, -1);
			
			// The operator is the next token child; if none follows, nothing more is formatted
			// here.
			FlatChild fc = helper.getChild(true, -1);		// operator
			if (fc == null)
				return;
			int opType = fc.getType();
			// Returns -1 for operators not in the table, which takes the branch below that leaves
			// their spacing alone.
			int aroundOperator = getSpaceAroundOperator(opType);
			// A right operand that starts with the operator's own sign keeps a space after it, or
			// "a - -b" would become "a--b".
			IToken next = _stream.getTokenAtOffset(fc.getEndOffset(), false);
			// Skips one whitespace token to reach the first token of the right operand.
			if (next != null && isWhitespace(next))
				next = _stream.getTokenAtOffset(next.getEndingOffset(), false);
			int nextType = next == null ? -1 : next.getType();
			// Forces one space after the operator when type 61 is followed by type 61 or 59, or
			// type 62 by type 62 or 60; otherwise it uses the same count as before the operator.
			int afterOperator = (opType == 61 && (nextType == 61 || nextType == 59))
					|| (opType == 62 && (nextType == 62 || nextType == 60)) ? 1 : aroundOperator;
			
            // Concatenation wrapping applies only to type-61 operators whose left chain starts
            // with a string literal; the right side then breaks onto a new line aligned with the
            // start of the left operand.
            if (wrapStringConcats && opType == 61 && isStringValue(fcLeft)) {
                boolean wrapAfterOperator = wrapStringConcats && getBoolean("java.other.string.wrapPlus");
                // With wrapping before the operator and outdent on, the basis moves left by
                // aroundOperator+1 columns; for example, aroundOperator 1 gives an outdent of 2.
                int outdent = (wrapAfterOperator && getBoolean("java.other.string.outdentPlus")) ? aroundOperator+1 : 0;
                _formatter.pushIndent(fcLeft.getStartOffset(), -outdent);
                // wrapAfterOperator puts the operator token at the start of the new line;
                // otherwise the operator stays on the first line and the right operand starts the
                // next.
                if (wrapAfterOperator) {
                    helper.formatLines(true, -1, 1);
                    helper.formatSpaces(false, -1, afterOperator);
                } else {
                    helper.formatSpaces(true, -1, aroundOperator);
                    helper.formatLines(false, -1, 1);
                }
                _formatter.popIndent();
            } else if (aroundOperator < 0) {
			    // skip operator, leave its spacing alone
			    helper.nextChild();
			    helper.formatChild(false, -1);
			} else {
    			helper.formatSpaces(true, -1, aroundOperator);
    			helper.formatSpaces(false, -1, afterOperator);
			}

			do {
                // Closing type-21 tokens, one per paren level opened above, get the inside
                // spacing.
                fc = helper.formatSpaces(true, 21, spaceInsideParen);
			} while (fc != null);
		
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			helper.formatRemainingChildren();
		}
	}
    
	/**
	 * Follows the left operands of a chain of binary operations to see if it
	 * starts with a string literal
	 */
    private boolean isStringValue(FlatChild fc) {
        IAstNode nd = (IAstNode)fc.getChildObject();
        // Follows child 0 down through nested type-56 nodes to the leftmost operand. Any node type
        // other than 56 or 0 on the way gives false, as does a node with no children.
        while (nd != null) {
            if (nd.getNodeType() == 0)
                return ((Literal)nd).getTypeCode() == 11;
            if (nd.getNodeType() != 56)
                return false;
            List children = nd.getChildren();
            if (children == null || children.size() == 0)
                return false;
            nd = (IAstNode)children.get(0);
        }
        return false;
    }


	protected void formatTernaryExpression(FlatChild fcOperation) {
		FormatHelper helper = new FormatHelper(fcOperation);
		try {
		    int spaceInsideParen = getBoolean("java.spaces.insideParens.operation") ? 1 : 0;
		    int spaceAroundQuestion = getBoolean("java.spaces.aroundOperator.ternary") ? 1 : 0;
		    int spaceAroundColon = getBoolean("java.spaces.aroundOperator.ternary") ? 1 : 0;
            
		    boolean paren = (null != helper.formatChild(true, 20));
            while (null != helper.formatSpaces(true, 20, spaceInsideParen))
                ;
			if (paren)
				helper.formatSpaces(false, -1, spaceInsideParen);
			else 
                helper.formatChild(false, -1);
			// The type-82 and type-22 tokens each get one space or none on both sides, from the
			// ternary option.
			helper.formatSpaces(true, 82, spaceAroundQuestion);
            helper.formatSpaces(false, -1, spaceAroundQuestion);
            helper.formatSpaces(true, 22, spaceAroundColon);
            helper.formatSpaces(false, -1, spaceAroundColon);

            FlatChild fc;
            do {
                fc = helper.formatSpaces(true, 21, spaceInsideParen);
            } while (fc != null);
            
        } catch (Throwable t) {
            t.printStackTrace();
		} finally {
			helper.formatRemainingChildren();
		}
	}
	

	/**
	 * Couples an operator token type with the format option for the spaces around it.
	 */
	protected static class OperatorWhitespaceOption {
		/**
		 * The operator token type this entry matches in getSpaceAroundOperator.
		 */
		int tokenType;
		/**
		 * The boolean option key whose value gives 1 or 0 spaces for that operator.
		 */
		String option;
		
		public OperatorWhitespaceOption(int tokenType, String option) {
			this.tokenType = tokenType;
			this.option = option;
		}
	}
	/**
	 * Associates operators with their formatting option.
	 */
	OperatorWhitespaceOption operatorWhitespaceOptions[] = 
	{ 
	    new OperatorWhitespaceOption(61, "java.spaces.aroundOperator.arithmetic"), 
		new OperatorWhitespaceOption(62, "java.spaces.aroundOperator.arithmetic"), 
		new OperatorWhitespaceOption(15, "java.spaces.aroundOperator.arithmetic"), 
		new OperatorWhitespaceOption(65, "java.spaces.aroundOperator.arithmetic"), 
		new OperatorWhitespaceOption(66, "java.spaces.aroundOperator.arithmetic"), 
		
		new OperatorWhitespaceOption(77, "java.spaces.aroundOperator.bitwise"), 
		new OperatorWhitespaceOption(79, "java.spaces.aroundOperator.bitwise"), 
		new OperatorWhitespaceOption(78, "java.spaces.aroundOperator.bitwise"), 
		
		new OperatorWhitespaceOption(67, "java.spaces.aroundOperator.shift"), 
		new OperatorWhitespaceOption(68, "java.spaces.aroundOperator.shift"), 
		new OperatorWhitespaceOption(69, "java.spaces.aroundOperator.shift"), 
		
		new OperatorWhitespaceOption(80, "java.spaces.aroundOperator.logical"), 
		new OperatorWhitespaceOption(81, "java.spaces.aroundOperator.logical"), 

		new OperatorWhitespaceOption(70, "java.spaces.aroundOperator.relational"), 
		new OperatorWhitespaceOption(71, "java.spaces.aroundOperator.relational"), 
		new OperatorWhitespaceOption(72, "java.spaces.aroundOperator.relational"), 
		new OperatorWhitespaceOption(73, "java.spaces.aroundOperator.relational"), 
		new OperatorWhitespaceOption(75, "java.spaces.aroundOperator.relational"), 
		new OperatorWhitespaceOption(76, "java.spaces.aroundOperator.relational"), 
		
		new OperatorWhitespaceOption(19, "java.spaces.aroundOperator.assignment"), 
		new OperatorWhitespaceOption(86, "java.spaces.aroundOperator.assignment"), 
		new OperatorWhitespaceOption(87, "java.spaces.aroundOperator.assignment"), 
		new OperatorWhitespaceOption(83, "java.spaces.aroundOperator.assignment"), 
		new OperatorWhitespaceOption(84, "java.spaces.aroundOperator.assignment"), 
		new OperatorWhitespaceOption(85, "java.spaces.aroundOperator.assignment"), 
		
		new OperatorWhitespaceOption(91, "java.spaces.aroundOperator.assignment"), 
		new OperatorWhitespaceOption(93, "java.spaces.aroundOperator.assignment"), 
		new OperatorWhitespaceOption(92, "java.spaces.aroundOperator.assignment"), 
		
		new OperatorWhitespaceOption(88, "java.spaces.aroundOperator.assignment"), 
		new OperatorWhitespaceOption(89, "java.spaces.aroundOperator.assignment"), 
		new OperatorWhitespaceOption(90, "java.spaces.aroundOperator.assignment"), 

		new OperatorWhitespaceOption(82, "java.spaces.aroundOperator.ternary"), 
		new OperatorWhitespaceOption(22, "java.spaces.aroundOperator.ternary"),
	};

	/**
	 * Read the preferences and return the number of spaces around the operator.  Return -1
	 * to notify the caller to not make any changes
	 */
	protected int getSpaceAroundOperator(int operatorType) {
		// Linear search in which the first entry with a matching type wins. For example, type 19
		// reads the assignment option and gives 1 when it is true.
		for (int i = 0; i < operatorWhitespaceOptions.length; i++) {
			OperatorWhitespaceOption owo = operatorWhitespaceOptions[i];
			if (owo.tokenType == operatorType)
				return getBoolean(owo.option) ? 1 : 0;
		}
		return -1;
	}

    protected void formatAssert(FlatChild fcAssert) {
        FormatHelper helper = new FormatHelper(fcAssert);
        boolean popIndent = false;
        try {
            boolean spaceAfterLineBreak = getBoolean("java.spaces.insideParens.operation");
            boolean breakBeforeColon = getBoolean("java.spaces.insideParens.operation");
            boolean colonOwnLine = getBoolean("java.other.assert.colon");
            int spaceAroundColon = getBoolean("java.spaces.aroundOperator.ternary") ? 1 : 0;
            
            // The type-104 token starts the line and pushes the basis popped in finally; the
            // condition follows after one space.
            FlatChild fc = helper.formatLines(true, 104, false, true, 1, true, 0);
            if (fc == null)
                return;
            popIndent = true;
            helper.formatSpaces(false, -1, 1);
            // With colonOwnLine, the type-22 token goes on a new line one level in from the assert
            // basis; otherwise it stays on the line with the ternary spacing.
            if (colonOwnLine) {
                _formatter.pushIndent(_indent);                
                helper.formatLines(true, 22, 1);
                helper.formatSpaces(false, -1, spaceAroundColon);
                _formatter.popIndent();
            } else {
                helper.formatSpaces(true, 22, spaceAroundColon);
                helper.formatSpaces(false, -1, spaceAroundColon);
            }
        
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            helper.formatRemainingChildren();
            if (popIndent)
                _formatter.popIndent();
        }       
    }
    
    
    /**
     * Formats an annotation of the form
     * 
     * <pre>
     * @Name(name1 = value1, name2 = value2)
     * </pre>
     */
    protected void formatAnnotation(FlatChild fcAnnotation) {
        FormatHelper helper = new FormatHelper(fcAnnotation);
        try {        
            boolean spaceBeforeParen = getBoolean("java.other.annotation.spaceBeforeParen");
            boolean spaceInsideParen = getBoolean("java.other.annotation.spaceInsideParens");
            boolean spaceEmptyParen = getBoolean("java.other.annotation.spaceEmptyParens");
            String parameterWrapChoice = getString("java.other.annotation.parameters");
            boolean parenOwnLine = getBoolean("java.other.annotation.parenLine");
            
            
            // '@'
            FlatChild fcName = helper.formatLines(true, 108, 1);
            if (fcName == null)
                return;
            
            // name
            FlatChild fcParams = helper.formatSpaces(false, -1, 0);
            if (fcParams == null)
                return;
            
            fcParams = helper.formatSpaces(true, 20, spaceBeforeParen ? 1 : 0);
            if (fcParams == null)
                return;
            // After the open token comes either an immediate type-21 token, which gets the
            // empty-paren spacing, or type-104 value pairs; anything else is left to
            // formatRemainingChildren.
            fcParams = helper.getChild();
            if (fcParams == null)
                return;
            else if (fcParams.isType(true, 21))
                helper.formatSpaces(true, 21, spaceEmptyParen ? 1 : 0);                    
            else if (fcParams.isType(false, 104)) {
                // The indent choice puts the first pair on a new line one level in, then pushes an
                // alignment basis at that pair for the later ones.
                if (parameterWrapChoice == "java.other.annotation.wrap.indent") {
                     _formatter.pushIndent(_indent);
                     helper.formatLines(false, 104, 1);                // 1st line after indent
                     _formatter.popIndent();
                     _formatter.pushIndent(fcParams.getStartOffset(), 0);                 // following parameters align with the first
               } else {
                   helper.formatSpaces(false, 104, spaceInsideParen ? 1 : 0);
                   // The params choice also aligns later pairs with the first pair, which stays on
                   // the annotation's line.
                   if (parameterWrapChoice == "java.other.annotation.wrap.params")
                       _formatter.pushIndent(fcParams.getStartOffset(), 0);             // following parameters align with the first
               }
                
                // multiple parameters are a comma separated list
                for (fcParams = helper.formatSpaces(true, 16, 0);
                        fcParams != null;
                        fcParams = helper.formatSpaces(true, 16, 0)) {
                    // Each later pair, after its type-16 token, starts a new line unless the
                    // choice is the none constant, in which case it gets one space.
                    if (parameterWrapChoice != "java.other.annotation.wrap.none")
                        fcParams = helper.formatLines(false, 104, 1);       
                    else 
                        fcParams = helper.formatSpaces(false, 104, 1);
                }
                if (parameterWrapChoice != "java.other.annotation.wrap.none")
                    _formatter.popIndent();
            }
            // With wrapping on and parenOwnLine set, the closing token goes on its own line;
            // otherwise it gets the inside spacing.
            if (parameterWrapChoice != "java.other.annotation.wrap.none" && parenOwnLine)
                helper.formatLines(true, 21, 1);
            else
                helper.formatSpaces(true, 21, spaceInsideParen ? 1 : 0);

        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            helper.formatRemainingChildren();
        }           
    }
    
    protected void formatAnnotationValuePair(FlatChild fcAnnotationPair) {
        FormatHelper helper = new FormatHelper(fcAnnotationPair);
        try {        
            boolean spaceBeforeEquals = getBoolean("java.other.annotation.spaceBeforeEqual");
            boolean spaceAfterEquals = getBoolean("java.other.annotation.spaceAfterEqual");
            
            // Children before the type-19 token pass with spacing unchanged; isNode decides
            // whether each is matched as a token or a node.
            for (FlatChild fc = helper.getChild(); fc != null && !fc.isType(true, 19); 
                fc = helper.getChild()) 
                helper.formatChild(!fc.isNode(), -1);
            helper.formatSpaces(true, 19, spaceBeforeEquals ? 1 : 0);
            helper.formatSpaces(false, -1, spaceAfterEquals ? 1 : 0);
            
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            helper.formatRemainingChildren();
        }               
    }
    
    /**
     * Format in a manner similar to formatting an array
     */
    protected void formatAnnotationArrayInitializer(FlatChild fcArrayInit) {
        FormatHelper helper = new FormatHelper(fcArrayInit);
        try {        
            helper.formatChild(true, 17);
            // Elements each go on a new line one level in, with no space before their type-16
            // separators; the closing type-18 token returns to the outer level on its own line.
            _formatter.pushIndent(_indent);
            FlatChild fc;
            do {
                fc = helper.formatLines(false, -1, 1);
                if (fc != null)
                    fc = helper.formatSpaces(true, 16, 0);
            } while (fc != null);
            _formatter.popIndent();
            helper.formatLines(true, 18, 1);
            
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            helper.formatRemainingChildren();
        }               
    }
    
    
	protected void formatStatement(FlatChild fcBlockStatement) {
		ArrayList<FlatChild> children = fcBlockStatement.getChildren();
		if (children.size() > 0) {
		    FlatChild fc = children.get(0);
			// Applies the current indent to the first child's leading whitespace before
			// dispatching all of the children.
			_formatter.useIndent(fc.getLeadingWhitespaceOffset(), fc.getLeadingWhitespaceLength());
			reformatChildren(children);
		}
	}

	protected void formatExpression(FlatChild fcExpression) {
		reformatChildren(fcExpression);
	}

	protected void formatJavaDoc(FlatChild fcJavaDoc) {
	}

	/** 
	 * Convert a list of contiguous statements to a block that follows the braceFormat option.  The
	 * statements list must contain contiguous block statements belonging to the same parent.
	 */
	protected void convertStatementsToBlock(ArrayList<FlatChild> statements, String braceFormat) {
		FlatChild firstStatement = statements.get(0);
		int insertBrace;
		// When the first statement has a leading comment, the brace goes before the comment, so
		// the comment ends up inside the new block.
		if (firstStatement.isCommented()) {
			FlatChild comment = firstStatement.getComment();
			insertBrace = comment.getLeadingWhitespaceOffset();
		}
		else
			insertBrace = firstStatement.getLeadingWhitespaceOffset();
		
		// With _indent 4, cuddled and standard formats put statements 4 columns in. The indented
		// formats push 4 for the brace, then 0 (indented) or 4 more (indented2) for the statements,
		// as formatOpenBrace lays them out.
		int indentMod;			// indent for statements ONLY
		// Only the cuddled_with_space format writes a space at the brace position; the standard
		// and indented formats apply a line indent there, and the indented ones first push one
		// level.
		if (braceFormat == "java.braces.cuddled") {
			indentMod = _indent;
		} else if (braceFormat == "java.braces.cuddled_with_space") {
			_formatter.setSpaces(insertBrace, 0, 1);
			indentMod = _indent;
		} else if (braceFormat == "java.braces.standard" || braceFormat == "java.braces.standard2") {
			_formatter.useIndent(insertBrace, 0);
			indentMod = _indent;		// one +INDENT, statements
		} else if (braceFormat == "java.braces.indented") {
			_formatter.pushIndent(_indent);
			_formatter.useIndent(insertBrace, 0);
			indentMod = 0;
		} else {
			_formatter.pushIndent(_indent);
			_formatter.useIndent(insertBrace, 0);
			indentMod = _indent;
		}
		// The open brace is inserted at insertBrace, after the spacing or indent applied at that
		// offset above.
		_formatter.replaceText(insertBrace, 0, "{");
		
		// Statements are dispatched one indentMod in from the current level, with sibling indexes
		// counted from 0.
		_formatter.pushIndent(indentMod);
        FlatChild stmt = null;
		for (int i = 0; i < statements.size(); i++) {
			stmt = statements.get(i);
			reformatNode(stmt, i);
		}
		_formatter.popIndent();
		// The close brace is inserted right after the last statement, with the indent applied at
		// that offset.
		_formatter.useIndent(stmt.getEndOffset(), 0);
		_formatter.replaceText(stmt.getEndOffset(), 0, "}");

		// Only the indented formats pushed the extra level for the brace, so only they pop it
		// here.
		if (braceFormat == "java.braces.indented" || braceFormat == "java.braces.indented2")
			_formatter.popIndent();
	}

	protected void convertStatementToBlock(FlatChild stmt, String braceFormat) {
		ArrayList<FlatChild> statements = new ArrayList<FlatChild>();
		statements.add(stmt);
		convertStatementsToBlock(statements, braceFormat);
	}


	// -------------------------------------------------------------------------------------------
	// The following code implements methods required by CodeFormatter
	// -------------------------------------------------------------------------------------------
	protected boolean isWhitespace(IToken tok) {
		// Only token type 105 counts as whitespace; formatBinaryExpression and getPrecedingToken
		// skip it.
		return tok.getType() == 105;
	}
	
	protected boolean isComment(IToken tok) {
		// Types 106, 107 and 103 count as comments; getPrecedingToken skips 106 and 107 but stops
		// at 103.
		return (tok.getType() == 106 
			|| tok.getType() == 107 
			|| tok.getType() == 103);		
	}
	
	/**
	 * Returns where a node's text begins when children or a keyword lie before its own start
	 * offset; every other type uses the base class rule.
	 */
	protected int getGreaterNodeStart(IAstNode node) {
        List<IAstNode> children = null;

		switch (node.getNodeType()) {
		case 8:
		case 11:
	    case 14:   
	        // For types 8, 11 and 14, the start is the earlier of the node start and the first
	        // child's widened start. If the first child is type 110, a type-70 token directly
	        // before it is used instead.
	        children = validateSortOrder(node.getChildren());
	        if (children.size() == 0)
	            return node.getStartingOffset();
	        if (children.get(0).getNodeType() == 110) {
                assert node.getNodeType() == 11;
                IToken tokLT = getPrecedingToken(children.get(0), 70);
                if (tokLT != null)
                    return tokLT.getStartingOffset();
	        }
	        return Math.min(getGreaterNodeStart(children.get(0)), node.getStartingOffset());

		case 10:
		case 21: 
            children = validateSortOrder(node.getChildren());
            if (children.size() == 0)
                break;
            // Example: a child starting at 10 is checked for a node that starts at 20; a child
            // starting at 20 or later ends the scan.
            for (int i = 0; i < children.size(); i++) {
               IAstNode child = children.get(i);
               // Only children that start before the node itself are scanned. A type 1, 2, 3, 7
               // or 101 child among them keeps the node's own start.
               if (child.getStartingOffset() >= node.getStartingOffset())
                   break;
               switch (child.getNodeType()) {
               case 1:
               case 2:
               case 3:
               case 7:
               case 101:
                   return node.getStartingOffset();
               default:
                   break;
               }
            }
            // Recursion lets a first child that itself starts early pull the start back further.
            return Math.min(getGreaterNodeStart(children.get(0)), node.getStartingOffset());
            
        case 13:
            // Type 13 widens only to a type-28 token directly before it, with whitespace and
            // comments between.
            IToken tok = getPrecedingToken(node, 28);
            return tok == null ? node.getStartingOffset() : tok.getStartingOffset();
		}
	    
		return super.getGreaterNodeStart(node);
	}

    /**
     * Returns the token of the given type directly before the node, skipping whitespace
     * and comments, or null if there is none.
     */
    protected IToken getPrecedingToken(IAstNode node, int type) {
        // Scans backward one token at a time from just before the node. For example, with a space
        // and then a type-28 token before it, the space is skipped and the type-28 token is
        // returned; any other token type gives null.
        for (int start = node.getStartingOffset()-1; start >= 0; ) {
            IToken tok = _stream.getTokenAtOffset(start, false);
            int ttype = tok.getType();
            if (ttype == type)
                return tok;
            if (ttype != 105 && ttype != 107 && ttype != 106)
                return null;
            start = tok.getStartingOffset()-1;
        }
        return null;
    }
    
	/**
	 * For type 10 with an empty own range, the end comes from the last child, so a trailing
	 * initializer is included.
	 */
	protected int getGreaterNodeEnd(IAstNode node) {
        List<IAstNode> children = null;
        switch (node.getNodeType()) {

        case 10:
            children = validateSortOrder(node.getChildren());
            if (children.size() == 0) 
                break;
            if (node.getStartingOffset() >= node.getEndingOffset())         // empty range, use the children
                return children.get(children.size()-1).getEndingOffset();   // last child may have initialization segment
            break;
        }
        return super.getGreaterNodeEnd(node);
	}
	
	protected boolean useDeepTokens(IAstNode node) {
		// Returns false for every node.
		return false;		
	}
	
	
	
	/**
	 * A comment before the brace switches both cuddled formats to standard; the caller must pass
	 * the returned format to formatCloseBrace so the pops match.
	 */
	protected String braceFormatForComments(String braceFormat) {
		if (braceFormat == "java.braces.cuddled" || braceFormat == "java.braces.cuddled_with_space")
			return "java.braces.standard";
		return braceFormat;
	}

	/**
	 * Pushes indents for the brace and its contents and returns the format used. Cuddled pushes
	 * one level, standard and standard2 push two own-line entries, indented pushes one and
	 * indented2 two; formatCloseBrace pops the same counts.
	 */
	protected String formatOpenBrace(FlatChild fcBrace, String braceFormat) {
		if (fcBrace.isCommented())
			braceFormat = braceFormatForComments(braceFormat);
		
		if (braceFormat == "java.braces.cuddled") {
			_formatter.setSpaces(fcBrace.getLeadingWhitespaceOffset(), fcBrace.getLeadingWhitespaceLength(), 0);
			_formatter.pushIndent(_indent);
		} else if (braceFormat == "java.braces.cuddled_with_space") {
			_formatter.setSpaces(fcBrace.getLeadingWhitespaceOffset(), fcBrace.getLeadingWhitespaceLength(), 1);
			_formatter.pushIndent(_indent);
		} else if (braceFormat == "java.braces.standard" || braceFormat == "java.braces.standard2") {
			_formatter.useIndent(fcBrace.getLeadingWhitespaceOffset(), fcBrace.getLeadingWhitespaceLength());
			// The indent just applied to the brace line is read back to build the two own-line
			// entries.
			ISourceFormatter.RelativeIndent parentIndent = _formatter.peekIndent();

			// brace on its own line, with parent indent
			_formatter.pushOwnLineIndent(fcBrace.getStartOffset(), 0, parentIndent.getBasisOffset(), parentIndent.getModifier());
			
			// contents indented one level
			if (braceFormat == "java.braces.standard")
				_formatter.pushOwnLineIndent(fcBrace.getStartOffset(), _indent, parentIndent.getBasisOffset(), parentIndent.getModifier() + _indent);
			else
				_formatter.pushOwnLineIndent(fcBrace.getStartOffset(), _indent, parentIndent.getBasisOffset(), parentIndent.getModifier() + _indent, fcBrace.getEndOffset());
		} else {
			// indented formats: the brace itself is indented one level
			_formatter.pushIndent(_indent);
			// The brace line is indented one level by a push, an apply and a pop; parentIndent is
			// read while that deeper level is on top, so the entries below are built from it.
			_formatter.useIndent(fcBrace.getLeadingWhitespaceOffset(), fcBrace.getLeadingWhitespaceLength());
			ISourceFormatter.RelativeIndent parentIndent = _formatter.peekIndent();
			_formatter.popIndent();

			// brace on its own line, with parent indent
			_formatter.pushOwnLineIndent(fcBrace.getStartOffset(), 0, parentIndent.getBasisOffset(), parentIndent.getModifier());

			// contents indented one more level
			if (braceFormat == "java.braces.indented2")
				_formatter.pushOwnLineIndent(fcBrace.getStartOffset(), _indent, parentIndent.getBasisOffset(), parentIndent.getModifier() + _indent);
		}
		
		return braceFormat;	// modified value  

	}
	
	// if fcCloseBrace == null, no close brace is required
	protected void formatCloseBrace(FlatChild fcCloseBrace, String braceFormat) {
		// Indented pushed one entry and pops once, in the second test; the other formats pop here
		// and the standard and indented families pop again below.
		if (braceFormat != "java.braces.indented")
			_formatter.popIndent();
		if (fcCloseBrace != null)
			_formatter.useIndent(fcCloseBrace.getLeadingWhitespaceOffset(), fcCloseBrace.getLeadingWhitespaceLength(), 1);
		if (braceFormat == "java.braces.standard" || braceFormat == "java.braces.standard2" || braceFormat == "java.braces.indented" || braceFormat == "java.braces.indented2")
			_formatter.popIndent();
	}
	
	protected void formatBlock(FlatChild node, String braceFormat) {
        ArrayList<FlatChild> children = node.getChildren();
        int listSize = children.size();
        int index = 0;

        assert index < listSize;
        FlatChild fcBrace = children.get(index++);
        // The possibly changed format is kept for the close brace, so pushes and pops stay paired.
        braceFormat = formatOpenBrace(fcBrace, braceFormat);

        while (index < children.size()) {
			FlatChild fc = children.get(index++);
			// A type-18 token is treated as the closing brace only when it is the final child;
			// other node children are dispatched with their list index.
			if (index == children.size() && fc.isType(true, 18)) {
				formatCloseBrace(fc, braceFormat);
				continue;		// just one more item
			} else if (fc.isNode()) 
				reformatNode(fc, index-1);
        }
	}
	
	/**
	 * Walks the children of a parent FlatChild in order, formatting the whitespace
	 * before each child that matches the expected token or node type.
	 */
	protected class FormatHelper {
		/**
		 * Walks a parent's children in order, formatting the whitespace before each child that
		 * matches the expected token or node type.
		 */
		private FlatChild _parent;
		private ArrayList<FlatChild> _children; 
		/**
		 * Cursor: the index of the next child to consume. Each format or delete call that matches
		 * advances it by one, and getChild never does.
		 */
		private int _iChild;
		
		public FormatHelper(FlatChild parent) {
			_parent = parent;
			_children = _parent.getChildren();
			_iChild = 0;
		}

		public FlatChild getChild() {
			return _iChild >= _children.size() ? null : _children.get(_iChild);
		}

		
		/**
		 * With child >= 0, the current child must match that type, as a token when type is true or
		 * a node when false. With child -1, any token (type true) or any node (type false)
		 * matches.
		 */
		public FlatChild getChild(boolean type, int child) {
			if (_iChild >= _children.size())
				return null;
			FlatChild fc = _children.get(_iChild);
			if (child >= 0) {
				if (fc.isType(type, child))
					return fc;
			} else {
				if (fc.isNode() == !type)
					return fc;				
			}
			return null;
		}
		
		/**
		 * spaceInfo is the number of spaces written over the leading whitespace, and commented
		 * children keep theirs. A matching node is dispatched with the cursor position as its
		 * sibling index.
		 */
		public FlatChild formatSpaces(boolean matchType, int childType, int spaceInfo) {
			FlatChild fc = getChild(matchType, childType);
			if (fc == null)
				return null;
			if (!fc.isCommented())
				_formatter.setSpaces(fc.getLeadingWhitespaceOffset(), fc.getLeadingWhitespaceLength(), spaceInfo);
			if (fc.isNode())
				reformatNode(fc, getChildIndex());
			nextChild();
			return fc;
		}

		/**
		 * Order matters: an optional pop first, then the indent with lineInfo lines, then a new
		 * basis at the child's start with pushModifier. A caller that asks for the push must pop
		 * it later.
		 */
		public FlatChild formatLines(boolean matchType, int childType, boolean popIndent, boolean useIndent, int lineInfo, boolean pushIndent, int pushModifier) {
			FlatChild fc = getChild(matchType, childType);
			if (fc == null)
				return null;
			if (popIndent)
				_formatter.popIndent();
			if (useIndent) {
				// commented children get at most one line before them
				if (fc.isCommented() && lineInfo > 1)	
					lineInfo = 1;
				_formatter.useIndent(fc.getLeadingWhitespaceOffset(), fc.getLeadingWhitespaceLength(), lineInfo);
			}
			if (pushIndent)
				_formatter.pushIndent(fc.getStartOffset(), pushModifier);
			if (fc.isNode())
				reformatNode(fc, getChildIndex());
			nextChild();
			return fc;
		}
		public FlatChild formatLines(boolean matchType, int childType, int lineInfo) {
			// Shorthand: applies the indent with lineInfo but neither pops nor pushes.
			return formatLines(matchType, childType, false, true, lineInfo, false, 0);
		}
		public FlatChild formatBlock(String braceFormat) {
			// Consumes a type-18 node child and formats it as a brace block; it returns null and
			// stays put if the cursor is elsewhere.
			FlatChild fc = getChild(false, 18);
			if (fc == null)
				return null;
			JavaCodeFormatter.this.formatBlock(fc, braceFormat);
			nextChild();
			return fc;
		}
		
		/**
		 * Format '{' and all tokens up to '}'
		 */		
		public boolean formatBracesAndContents(String braceFormat) {
			FlatChild fc = getChild(true, 17);
			if (fc == null)
				return false;
			braceFormat = formatOpenBrace(fc, braceFormat);
			nextChild();

			// Sibling indexes inside the braces count from the first child after the open brace,
			// so the first member gets 0.
			int siblingIndex = getChildIndex();
			while (null != (fc = getChild()) && !fc.isType(true, 18)) {
				reformatNode(fc, getChildIndex() - siblingIndex);
				nextChild();
			}
			// A missing close brace leaves the contents' indent pushed; the caller's finally does
			// not pop it.
			if (fc != null && fc.isType(true, 18)) {
				formatCloseBrace(fc, braceFormat);
				nextChild();
			}
			return true;
		}
		
		/**
		 * Formats a run of annotation tokens with their dotted names and empty parentheses.
		 */		
		public boolean formatAnnotationTokens() {
			// Each type-108 token starts a new line, followed by its dotted name with no spaces
			// and an optional pair of type-20 and type-21 tokens, also with no spaces.
			boolean found = false;
			for (FlatChild fc = formatLines(true, 108, 1); fc != null; fc = formatLines(true, 108, 1)) {
				found = true;
				do {
					formatSpaces(true, 12, 0);
				} while (null != formatSpaces(true, 13, 0));
				fc = formatSpaces(true, 20, 0);
				if (fc != null)
					formatSpaces(true, 21, 0);
			}
			return found;
		}
		
		public void nextChild() {
			_iChild++;
		}
		
		public int getChildIndex() {
			return _iChild;
		}
		
		public int countRemainingChildren() {
			// Children not yet consumed; 0 once the cursor has reached the end.
			return _children.size() - _iChild;
		}
		
		public FlatChild formatChild(boolean matchType, int childType) {
			// Dispatches a matching node and advances, without touching whitespace.
			FlatChild fc = getChild(matchType, childType);
			if (fc == null)
				return null;
			if (fc.isNode())
				reformatNode(fc, getChildIndex());
			nextChild();
			return fc;
		}

		public void formatRemainingChildren() {
			// Moves the cursor to the end, so a second call, such as the one in a finally block
			// after the work is done, formats nothing twice.
			reformatRemainingChildren(_children, _iChild);
			_iChild = _children.size();
		}
		
		public void deleteChild(boolean matchType, int childType) {
			// Deletes and skips the current child only if it matches; otherwise the cursor stays
			// put.
			FlatChild fc = getChild(matchType, childType);
			if (fc != null) {
				delete(fc);
				nextChild();
			}
		}
		
		public void delete(FlatChild fc) {
			// Removes the child's text together with its leading whitespace, without moving the
			// cursor.
			_formatter.replaceText(fc.getLeadingWhitespaceOffset(), 
								fc.getEndOffset() - fc.getLeadingWhitespaceOffset(), "");
		}

	}
	
}
