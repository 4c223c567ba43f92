/*
 * Turns a parsed Java syntax tree back into formatted source text, writing everything through one
 * PrintWriter whose target writer is kept so the text can be read back with getOutput. formatNode,
 * formatStatement and formatExpression dispatch on each node's numeric node type to one method per
 * construct, and those methods recurse into child nodes through the same dispatchers. Indentation
 * is shared state: increaseIndent and decreaseIndent change a level and its cached prefix string,
 * which indent prints at the start of a line, so every increase must be matched by a decrease.
 * Statement printers start mid-line and expect the caller to have printed the line's indentation
 * already. The header-only flag stops field and method output at the declaration, dropping
 * initializers and bodies.
 */
package javelin.java;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IAnnotationInstance;
import com.bea.languages.java.ast.IAnnotationMemberValue;
import com.bea.languages.java.ast.IAnnotationMemberValuePair;
import com.bea.languages.java.ast.IArrayAccess;
import com.bea.languages.java.ast.IArrayCreationExpression;
import com.bea.languages.java.ast.IArrayInitializer;
import com.bea.languages.java.ast.IArrayType;
import com.bea.languages.java.ast.IAssertStatement;
import com.bea.languages.java.ast.IBinaryExpression;
import com.bea.languages.java.ast.IBlock;
import com.bea.languages.java.ast.IBreakStatement;
import com.bea.languages.java.ast.ICastExpression;
import com.bea.languages.java.ast.ICatch;
import com.bea.languages.java.ast.IClassBodyDeclaration;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IClassDeclarationStatement;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IClassLiteral;
import com.bea.languages.java.ast.IClassOrInterfaceType;
import com.bea.languages.java.ast.ICompilationUnit;
import com.bea.languages.java.ast.IConstructorInvocation;
import com.bea.languages.java.ast.IContinueStatement;
import com.bea.languages.java.ast.IDoStatement;
import com.bea.languages.java.ast.IEmptyStatement;
import com.bea.languages.java.ast.IEnhancedForStatement;
import com.bea.languages.java.ast.IEnumConstant;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldAccess;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IFinally;
import com.bea.languages.java.ast.IForStatement;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.IIfThenElseStatement;
import com.bea.languages.java.ast.IImportDeclaration;
import com.bea.languages.java.ast.IInitializerBlock;
import com.bea.languages.java.ast.IJavaDocComment;
import com.bea.languages.java.ast.ILabeledStatement;
import com.bea.languages.java.ast.ILiteral;
import com.bea.languages.java.ast.ILocalVariableDeclaration;
import com.bea.languages.java.ast.ILocalVariableDeclarationStatement;
import com.bea.languages.java.ast.IMemberValueArrayInitializer;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.IMethodInvocation;
import com.bea.languages.java.ast.IModifiers;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.INameExpression;
import com.bea.languages.java.ast.IReturnStatement;
import com.bea.languages.java.ast.IStatement;
import com.bea.languages.java.ast.IStatementExpression;
import com.bea.languages.java.ast.ISwitchBlockStatementGroup;
import com.bea.languages.java.ast.ISwitchLabel;
import com.bea.languages.java.ast.ISwitchStatement;
import com.bea.languages.java.ast.ISynchronizedStatement;
import com.bea.languages.java.ast.ITernaryExpression;
import com.bea.languages.java.ast.IThisExpression;
import com.bea.languages.java.ast.IThrowStatement;
import com.bea.languages.java.ast.ITryStatement;
import com.bea.languages.java.ast.IType;
import com.bea.languages.java.ast.ITypeExpression;
import com.bea.languages.java.ast.ITypeParameter;
import com.bea.languages.java.ast.IUnaryExpression;
import com.bea.languages.java.ast.IVariableInitializer;
import com.bea.languages.java.ast.IWhileStatement;
import com.bea.languages.java.ast.IWildcard;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import javelin.java.ast.Dims;
import javelin.java.ast.NameNode;
import javelin.java.javadoc.JavaDocFormatter;

/**
 * One instance accumulates the output of any number of format calls, and its indent level carries
 * over between calls, so interleaving calls for two different trees would mix their text and
 * indentation.
 */
public class JavaAstPrinter
{
   /**
    * Destination of all text; getOutput reads it with toString, which yields the accumulated text
    * when it is a StringWriter, as in the three shorter constructors.
    */
   private Writer      _writer;
   /**
    * Every format method prints through this wrapper rather than through _writer directly.
    */
   private PrintWriter _out;
   /**
    * One level of indentation; the shorter constructors without an indent string use four spaces.
    */
   private final String _indentString;
   /**
    * Cached prefix equal to _indentString repeated _indent times, rebuilt on each level change so
    * indent() does not have to loop.
    */
   private String       _curIndentString;
   private int          _indent;
   /**
    * When true, field initializers and method bodies are omitted, so declarations print as
    * signatures ending in a semicolon.
    */
   private final boolean _headerOnly;

   /**
    * Writes into an internal StringWriter, starting at level zero with four-space indentation and
    * full bodies.
    */
   public JavaAstPrinter() {
      this(new StringWriter(), 0, "    ", false);
   }

   /**
    * Same defaults, but with headerOnly true fields print without initializers and methods without
    * bodies.
    */
   public JavaAstPrinter(boolean headerOnly) {
      this(new StringWriter(), 0, "    ", headerOnly);
   }

   /**
    * Starts at a nonzero level; for example indent 2 with a tab string gives a two-tab prefix on
    * every indented line.
    */
   public JavaAstPrinter(int indent, String indentString) {
      this(new StringWriter(), indent, indentString, false);
   }

   public JavaAstPrinter(Writer writer, int indent, String indentString,
                         boolean headerOnly) {
      _writer = writer;
      _indent = indent;
      _indentString = indentString;
      // Precomputes the starting prefix; with indent 3 and four spaces it is twelve spaces.
      if (indent == 0)
         _curIndentString = "";
      else {
         StringBuilder sb = new StringBuilder();
         for (int i = 0; i < indent; i++)
            sb.append(_indentString);
         _curIndentString = sb.toString();
      }
      // The PrintWriter comes from FormatUtil, which builds it while the line.separator property
      // is set to a plain newline.
      _out = FormatUtil.createPrintWriter(_writer);
      _headerOnly = headerOnly;
   }

   /**
    * Exposes the writer so callers can print extra text between format calls; that text lands in
    * the same output as everything else.
    */
   public PrintWriter getOut() { return _out; }

   /**
    * Raises the level by one and rebuilds the prefix from scratch; callers pair it with
    * decreaseIndent around nested content.
    */
   public void increaseIndent() {
      _indent++;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < _indent; i++) {
         sb.append(_indentString);
      }
      _curIndentString = sb.toString();
   }

   /**
    * Lowers the level and rebuilds the prefix; at zero or below the loop appends nothing, so the
    * prefix is empty.
    */
   public void decreaseIndent() {
      _indent--;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < _indent; i++) {
         sb.append(_indentString);
      }
      _curIndentString = sb.toString();
   }

   /**
    * Prints only the prefix and no newline, so it belongs at the start of a line, before that
    * line's text.
    */
   public void indent() {
      _out.print(_curIndentString);
   }

   /**
    * Used for the bodies of if, loops and switch groups: a single-statement body gets one extra
    * level of indentation, while a block (node type 18, which formatStatement sends to
    * formatBlock) is skipped because formatBlock indents its own braces. The level is restored
    * right away, so only this line is affected; a null statement prints nothing.
    */
   public void indentIfNotBlock(IStatement stmt) {
      if (stmt != null && stmt.getNodeType() != 18) {
         increaseIndent();
         indent();
         decreaseIndent();
      }
   }

   public String getOutput() {
      return getOutput(false);
   }

   /**
    * Returns everything written so far. With flush true, a StringWriter's buffer is emptied after
    * the text is captured, so the next call returns only text written after this one; any other
    * writer is just flushed.
    */
   public String getOutput(boolean flush) {
      // Captured before any clearing, so the returned string still holds the text that the flush
      // removes.
      String str = _writer.toString();
      if (flush) {
         try {
            if (_writer instanceof StringWriter) {
               StringBuffer buffer = ((StringWriter) _writer).getBuffer();
               buffer.delete(0, buffer.length());
            }
            else
               _writer.flush();
         }
         catch (IOException e) {
            // An IOException from flushing is only printed, and the text captured earlier is still
            // returned.
            e.printStackTrace();
         }
      }
      return str;
   }

   public void flush() { _out.flush(); }

   public void close() { _out.close(); }

   /**
    * Expressions and statements go to their own dispatchers first; the remaining nodes are matched
    * on node type, with several codes sharing a method, such as the four type codes and the two
    * method-declaration codes. A node type not listed falls back to its toString, so an
    * unsupported node still produces some text instead of failing.
    */
   public void formatNode(IAstNode node) {
      if (node instanceof IExpression)
         formatExpression((IExpression) node);
      else if (node instanceof IStatement)
         formatStatement((IStatement) node);
      else {
         switch (node.getNodeType()
         ) {
         case 1:
         case 2:
         case 3:
         case 101:
            formatType((IType) node);
            break;
         case 4:
         case 111:
            formatName((NameNode) node);
            break;
         case 5:
            formatUnit((ICompilationUnit) node);
            break;
         case 6:
            formatImport((IImportDeclaration) node);
            break;
         case 7:
            formatModifiers((IModifiers) node);
            break;
         case 8:
            formatClassDeclaration((IClassDeclaration) node);
            break;
         case 10:
            formatFieldDeclaration((IFieldDeclaration) node);
            break;
         case 11:
         case 14:
            formatMethodDeclaration((IMethodDeclaration) node);
            break;
         case 12:
            formatFormalParameter((IFormalParameter) node);
            break;
         case 13:
            formatInitializerBlock((IInitializerBlock) node);
            break;
         case 16:
            formatArrayInitializer((IArrayInitializer) node);
            break;
         case 17:
            formatVariableInitializer((IVariableInitializer) node);
            break;
         case 21:
            formatLocalVariableDeclaration((ILocalVariableDeclaration) node);
            break;
         case 28:
            formatSwitchBlckStmtGrp((ISwitchBlockStatementGroup) node);
            break;
         case 29:
            formatSwitchLabel((ISwitchLabel) node);
            break;
         case 40:
            formatCatch((ICatch) node);
            break;
         case 41:
            formatFinally((IFinally) node);
            break;
         case 48:
            formatDims((Dims) node);
            break;
         case 100:
            formatJavaDocComment((IJavaDocComment) node);
            break;
         case 104:
            formatMemberValuePair((IAnnotationMemberValuePair) node);
            break;
         case 105:
            formatAnnotationInstance((IAnnotationInstance) node, false);
            break;
         case 106:
            formatAnnotationArrayInitializer((IMemberValueArrayInitializer) node);
            break;
         case 109: formatWildcard((IWildcard) node); break;
         case 110:
            formatTypeParameter((ITypeParameter) node);
            break;
         default:
            _out.print(node.toString());
         }
      }
   }

   /**
    * Qualified names are chains whose getNext link holds the prefix, so the recursion prints the
    * outermost qualifier first: for a.b.c, c recurses to b and b to a, giving a, then .b, then .c.
    * Type arguments follow each segment's ID, so a generic qualifier such as Outer<T>.Inner keeps
    * its arguments in place. A null name prints <missing>.
    */
   public void formatName(IName name) {
      if (name == null) {
         _out.print("<missing>");
         return;
      }
      if (name.getNext() != null) { // recurse down to prior names
         formatName((NameNode) name.getNext());
         _out.print('.');
      }
      _out.print(name.getID());
      // Now print type arguments, if this name is a generic
      if (name.hasTypeArguments()) {
         formatTypeArguments(name.getTypeArguments());
      }
   }

   /**
    * Prints one [] pair per dimension; zero dimensions print nothing.
    */
   private void formatDims(Dims dims) {
      int num = dims.getDims();
      for (int i = 0; i < num; i++) {
         _out.print("[]");
      }
   }

   /**
    * Keywords come out in this fixed order whatever their order in the source, each followed by a
    * space so the next token can be printed directly; for example final and public print as public
    * final.
    */
   public void formatModifiers(IModifiers mod) {
      if (mod.isPublic()) _out.print("public ");
      if (mod.isProtected()) _out.print("protected ");
      if (mod.isPrivate()) _out.print("private ");
      if (mod.isStatic()) _out.print("static ");
      if (mod.isAbstract()) _out.print("abstract ");
      if (mod.isFinal()) _out.print("final ");
      if (mod.isNative()) _out.print("native ");
      if (mod.isSynchronized()) _out.print("synchronized ");
      if (mod.isTransient()) _out.print("transient ");
      if (mod.isVolatile()) _out.print("volatile ");
      if (mod.isStrictFP()) _out.print("strictfp ");
   }

   /**
    * Prints only the declaration line for classes, fields, methods and enum constants, without
    * javadoc, annotations, initializers or bodies; any other node is formatted in full through
    * formatNode.
    */
   public void formatHeader(IAstNode node) {
      switch (node.getNodeType()) {
      case 8:
         formatClassHeader((IClassDeclaration) node);
         break;
      case 10:
         formatFieldHeader((IFieldDeclaration) node);
         break;
      case 11:
      case 14:
         formatMethodHeader((IMethodDeclaration) node);
         break;
      case 107:
        formatEnumConstantHeader((IEnumConstant)node);
        break;
      default:
         formatNode(node);
      }
   }

   /**************************************************************************
    * Top-level print methods
    **************************************************************************/

   public void formatUnit(ICompilationUnit unit) {
      // Output follows the layout of a source file: package, imports, then each top-level class. A
      // blank line separates imports from classes only when there are imports; formatPackage
      // supplies its own blank line after the package line.
      if (unit.getPackage() != null) formatPackage(unit.getPackage());
      List imports = unit.getImports();
      for (int i = 0, size = imports.size(); i < size; i++) {
         IImportDeclaration impDecl = (IImportDeclaration) imports.get(i);
         formatImport(impDecl);
      }
      if (!imports.isEmpty()) {
         _out.println();
      }
      List classDecls = unit.getClasses();
      for (int i = 0, classCount = classDecls.size(); i < classCount; i++) {
         IClassDeclaration classDecl = (IClassDeclaration) classDecls.get(i);
         formatClassDeclaration(classDecl);
      }
   }

   public void formatPackage(IName pkg) {
      _out.print("package ");
      formatName(pkg);
      _out.println(';');
      _out.println();
   }

   /**
    * An import without a name prints nothing. The static and on-demand forms come from flags, so a
    * static on-demand import of a.B prints as import static a.B.*;
    */
   public void formatImport(IImportDeclaration imp) {
      if (imp.getName() == null) return;
      _out.print("import ");
      if (imp.isStatic()) _out.print("static ");
      formatName(imp.getName());
      _out.println(imp.isMultiple() ? ".*;" : ";");
   }

   /**
    * Indentation is printed first, so the javadoc, each annotation and the header all start at the
    * current level; formatJavaDocComment and formatAnnotations end their lines, hence the extra
    * indent calls after them.
    */
   public void formatClassDeclaration(IClassDeclaration decl) {
      indent();
      // A comment kept without its nested AST (command line without doc checking) is not printed.
      if (decl.hasJavaDocComment() && decl.getJavaDocComment().getNestedAst() != null) {
         formatJavaDocComment(decl.getJavaDocComment());
         indent();
      }
      if (decl.hasAnnotation()) {
         formatAnnotations(decl.getAnnotations());
      }
      formatClassHeader(decl);
      _out.println();
      indent();
      // The opening brace goes on its own line at the declaration's level.
      _out.println("{");

      // Read before the enum constants are printed, so the constant list knows whether a
      // terminating semicolon is needed.
      List classDecls = decl.getBodyDeclarations();
      // handle enum constants
      if (decl.isEnum()) {
         List enumConstants = decl.getEnumConstants();
         if (enumConstants != null) {
            // end the constant list with a semicolon if body declarations follow
            formatEnumConstants(enumConstants,!classDecls.isEmpty());
         }
      }

      // Members print one level deeper; an empty body yields just the two brace lines, plus any
      // enum constants.
      if (!classDecls.isEmpty()) {
         increaseIndent();
         for (int i = 0, size = classDecls.size(); i < size; i++) {
            IClassBodyDeclaration d = (IClassBodyDeclaration) classDecls.get(i);
            formatClassBodyDeclaration(d);
         }
         decreaseIndent();
      }
      indent();
      _out.println("}");
   }

   /**
    * Defaults to stacking annotations one per line.
    */
   private void formatAnnotations(List annotations) { 
      formatAnnotations(annotations,false);
   }

   /**
    * With useSpace false each annotation ends its line and the next line is indented, so the
    * annotations stack above the declaration; with useSpace true they stay on the same line
    * separated by spaces, as formal parameters and enum constants use.
    */
   private void formatAnnotations(List annotations, boolean useSpace) { 
      String sep;
      if (useSpace) {
         sep = " ";
      }
      else {
         sep = "\n";
      }
      for (int i=0,size=annotations.size();i<size;i++) {
         formatAnnotationInstance((IAnnotationInstance)annotations.get(i),
                                  false);
         _out.print(sep);
         if (!useSpace) {
            indent();
         }
      }
   }
   public void formatAnnotationInstance(IAnnotationInstance instance,
                                        boolean indent) {
      if (indent) {
         indent();
      }
      _out.print('@');
      formatClassOrInterfaceType(instance.getType());
      _out.print("(");
      if (instance.hasParameters()) {
         List pairs = instance.getMemberValuePairs();
         // Long or nested argument lists break across lines: more than two entries, or any pair
         // whose value is a nested annotation or member-value array (codes 105 and 106, which
         // formatNode routes to those printers).
         boolean startAtNewline = pairs.size()>2;
         // scan it to see if we need to start at a newline
         if (!startAtNewline) {
            for (int i=0,size=pairs.size();i<size;i++) {
               IAstNode value = (IAstNode)pairs.get(i);
               // Only member-value pairs (code 104) are checked; other entries are still printed
               // but never force a line break.
               if (value.getNodeType() == 104) { 
                  IAnnotationMemberValuePair
                     valuePair = (IAnnotationMemberValuePair)value;
                  if (valuePair.getMemberValue() != null) { 
                     switch (valuePair.getMemberValue().getNodeType()) {
                     case 105:
                     case 106:
                        startAtNewline = true;
                        break;
                     }
                     if (startAtNewline) {
                        // The break inside the switch only leaves the switch; this one ends the
                        // scan once a nested value is found.
                        break;
                     }
                  }
               }
            }
         }
         // In multi-line mode each element starts on a new line one level deeper, with the comma
         // left at the end of the previous line. The level is raised once, at the first element,
         // and lowered after the loop, where the closing parenthesis gets its own line at the
         // original level; three pairs a = 1, b = 2, c = 3 thus print as @A( followed by one line
         // per pair and then ).
         for (int i=0,size=pairs.size();i<size;i++) {
            if (i>0) {
               _out.print(", ");
            }
            if (startAtNewline) {
               _out.println();
               if (i==0) {
                  increaseIndent();
               }
               indent();
            }
            formatNode((IAstNode)pairs.get(i));
         }
         if (startAtNewline) { 
            decreaseIndent();
            _out.println();
            indent();
         }
      }
      _out.print(")");
   }

   /**
    * A null value prints <missing>. The value's kind picks the printer: an expression, a nested
    * array initializer, or otherwise a nested annotation.
    */
   private void formatMemberValue(IAnnotationMemberValue value) {
      if (value == null) {
         _out.print("<missing>");
         return;
      }
      if (value.isExpression()) {
         formatExpression((IExpression)value);
      }
      else if (value.isArray()) {
         formatAnnotationArrayInitializer((IMemberValueArrayInitializer)value);
      }
      else {
         formatAnnotationInstance((IAnnotationInstance)value,false);
      }
   }

   /**
    * Follows the same layout rule as annotation parameters: more than two values, or any nested
    * annotation (code 105), puts each value on its own deeper-indented line and the closing brace
    * on a line of its own; otherwise the values stay on one line after the opening brace.
    */
   private void formatAnnotationArrayInitializer(IMemberValueArrayInitializer
                                                 array) {
      _out.print("{ ");
      List values = array.getMemberValues();
      boolean startAtNewline = values.size()>2;
      // scan it to see if we need to start at a newline
      if (!startAtNewline) {
         for (int i=0,size=values.size();i<size;i++) {
            IAstNode value = (IAstNode)values.get(i);
            if (value.getNodeType() == 105) {
               startAtNewline = true;
               break;
            }
         }
      }
      for (int i=0,size = values.size();i<size;i++) {
         IAstNode value = (IAstNode)values.get(i);
         if (i>0) {
            _out.print(", ");
         }
         if (startAtNewline) {
            _out.println();
            if (i==0) {
               increaseIndent();
            }
            indent();
         }
         formatNode(value);
      }
      if (startAtNewline) { 
         decreaseIndent();
         _out.println();
         indent();
      }
      _out.print("}");
   }

   private void formatMemberValuePair(IAnnotationMemberValuePair pair) {
      if (pair.getName() != null) {
         formatName(pair.getName());
         _out.print(" = ");
      }
      formatMemberValue(pair.getMemberValue());
   }

   /**
    * Callers check that the comment has a nested AST before calling. The opening marker prints at
    * the current column, JavaDocFormatter produces the body lines using the current indent prefix,
    * and the closing line is indented with a leading space so its star lines up under the opening
    * one.
    */
   private void formatJavaDocComment(IJavaDocComment javaDocComment) {
      _out.println("/**");
      IAst nestedJavaDocAst = javaDocComment.getNestedAst();
      _out.print(JavaDocFormatter.formatJavaDocComment(nestedJavaDocAst,
                                                       _curIndentString));
      indent();
      _out.println(" */");
   }

   public void formatClassHeader(IClassDeclaration decl) {
      if (decl.getModifiers() != null)
         formatModifiers(decl.getModifiers());
      if (decl.isAnnotation()) {
         _out.print("@interface ");
      }
      else if (decl.isInterface())
         _out.print("interface ");
      else if (decl.isEnum())
         _out.print("enum ");
      else
         _out.print("class ");
      String name = decl.getName() == null ? "<missing>" : decl.getName();
      _out.print(name);
      formatTypeParameters(decl.getTypeParameters());

      if (decl.getSuperClassType() != null) {
         _out.print(" extends ");
         formatClassOrInterfaceType(decl.getSuperClassType());
      }
      // The keyword is printed once, before the list, and only when the list is non-empty:
      // interfaces extend their base interfaces and other kinds implement them, giving for example
      // class C extends B implements I, J.
      if (!decl.getInterfaceTypes().isEmpty()) {
         if (decl.isInterface()) // interface bases
            _out.print(" extends ");
         else
            _out.print(" implements ");
      }
      boolean first = true;
      List types = decl.getInterfaceTypes();
      for (int i=0,size=types.size();i<size;i++) {
         IClassOrInterfaceType type = (IClassOrInterfaceType)types.get(i);
         if (!first) _out.print(", ");
         first = false;
         formatClassOrInterfaceType(type);
      }
   }

   /**
    * Each member prints at the current level and is followed by a blank line. A nested class gets
    * one extra line break, so two blank lines set it off; node types not listed print nothing but
    * still leave the blank line.
    */
   public void formatClassBodyDeclaration(IClassBodyDeclaration decl) {
      switch (decl.getNodeType()) {
      case 8:
         formatClassDeclaration((IClassDeclaration) decl);
         _out.println();
         break;
      case 10:
         formatFieldDeclaration((IFieldDeclaration) decl);
         break;
      case 11:
      case 14:
         formatMethodDeclaration((IMethodDeclaration) decl);
         break;
      case 13:
         formatInitializerBlock((IInitializerBlock) decl);
         break;
      }
      // print a blank line
      _out.println();
   }

   /**
    * Constants sit one level deeper than the enum braces and share one line, separated by commas,
    * except that a constant with a body pushes the next constant onto a new indented line.
    * addSemiColon ends the list with a semicolon when members follow, and a blank line always ends
    * the list.
    */
   public void formatEnumConstants(List constants,
                                   boolean addSemiColon)
   {  
      increaseIndent();
      indent();
      IEnumConstant prev = null;
      for (int i=0,size=constants.size();i<size;i++) {
         IEnumConstant enumConst = (IEnumConstant)constants.get(i);
         if (i > 0) {
            _out.print(", ");
            // prev is set at the end of every iteration, so it holds the previous constant
            // whenever i > 0.
            if (prev.hasBody()) {
               _out.println();
               indent();
            }
         }
         formatEnumConstant(enumConst);
         prev = enumConst;
      }
      decreaseIndent();
      if (addSemiColon) {
         _out.print(";");
         _out.println();
      }
      _out.println();
   }

   /**
    * Argument parentheses print only when there are arguments, so a plain constant is just its
    * name while RED(1, 2) keeps its list.
    */
   public void formatEnumConstantHeader(IEnumConstant eConst) {
      formatName(eConst.getName());
      List args = eConst.getArguments();
      if (!args.isEmpty()) {
         _out.print("(");
         for (int i = 0, size = args.size(); i < size; i++) {
            IAstNode arg = (IAstNode)args.get(i);
            if (i > 0) {
               _out.print(", ");
            }
            formatNode(arg);
         }
         _out.print(")");
      }
   }

   /**
    * Annotations stay on the constant's line. A constant body prints as a brace block on the
    * following lines, and its closing brace is not followed by a newline, so the caller's comma or
    * semicolon comes right after it.
    */
   public void formatEnumConstant(IEnumConstant eConst) {
      if (eConst.hasAnnotation()) {
         formatAnnotations(eConst.getAnnotations(),true);
      }
      formatEnumConstantHeader(eConst);
      List body = eConst.getBodyDeclarations();
      if (!body.isEmpty()) {
         _out.println();
         indent();
         _out.println("{");
         increaseIndent();
         for (int i=0,size=body.size();i<size;i++) {
            body.get(i);
            formatClassBodyDeclaration((IClassBodyDeclaration)body.get(i));
         }
         decreaseIndent();
         indent();
         _out.print("}");
      }
   }

   /**
    * Uses the same javadoc, annotation and indentation sequence as formatClassDeclaration. The
    * initializer is dropped in header-only mode, and the line always ends with a semicolon and a
    * newline.
    */
   public void formatFieldDeclaration(IFieldDeclaration decl) {
      indent();
      // A comment kept without its nested AST (command line without doc checking) is not printed.
      if (decl.hasJavaDocComment() && decl.getJavaDocComment().getNestedAst() != null) {
         formatJavaDocComment(decl.getJavaDocComment());
         indent();
      }
      if (decl.hasAnnotation()) {
         formatAnnotations(decl.getAnnotations());
      }
      formatFieldHeader(decl);
      if (decl.getInitializer() != null && !_headerOnly) {
         _out.print(" = ");
         formatVariableInitializer(decl.getInitializer());
      }
      _out.println(";");
   }

   /**
    * Type and name are separated by a single space; the modifiers bring their own trailing space.
    */
   public void formatFieldHeader(IFieldDeclaration decl) {
      if (decl.getModifiers() != null) formatModifiers(decl.getModifiers());
      formatType(decl.getType());
      _out.print(' ');
      formatName(decl.getNameNode());
   }

   /**
    * The initializer's isArray flag chooses between a brace initializer and a plain expression.
    */
   public void formatVariableInitializer(IVariableInitializer init) {
      if (init.isArray())
         formatArrayInitializer(init.getArrayInitializer());
      else
         formatExpression(init.getInitializerExpression());
   }

   /**
    * Elements are comma separated inside { and }; each nested brace initializer starts on a fresh
    * line, so {{1, 2}, {3}} spreads its rows over separate lines.
    */
   public void formatArrayInitializer(IArrayInitializer init) {
      _out.print("{ ");
      boolean first = true;
      List initializers = init.getInitializerList();
      for (int i=0,size=initializers.size();i<size;i++) {
         IVariableInitializer initializer = (IVariableInitializer)
            initializers.get(i);
         if (!first) {
            _out.print(", ");
         }
         first = false;
         if (initializer.isArray()) {
            _out.println();
         }
         formatVariableInitializer(initializer);
      }
      _out.print(" }");
   }

   /**
    * Annotation-type members print their default value after the header. A body is printed only
    * when present and not in header-only mode; otherwise the declaration ends with a semicolon, so
    * the header-only output of a concrete method reads like an abstract one.
    */
   public void formatMethodDeclaration(IMethodDeclaration decl) {
      indent();
      // A comment kept without its nested AST (command line without doc checking) is not printed.
      if (decl.hasJavaDocComment() && decl.getJavaDocComment().getNestedAst() != null) {
         formatJavaDocComment(decl.getJavaDocComment());
         indent();
      }
      if (decl.hasAnnotation()) {
         formatAnnotations(decl.getAnnotations());
      }
      formatMethodHeader(decl);
      IAnnotationMemberValue defaultValue = decl.getDefaultValue();
      if (defaultValue != null) {
         _out.print(" default ");
         formatMemberValue(defaultValue);
      }
      if (decl.getBody() != null && !_headerOnly) {
         _out.println();
         formatBlock(decl.getBody());
      }
      else {
         _out.println(";");
      }
   }

   /**
    * Type parameters print after the modifiers and directly before the return type. When isMethod
    * is false no return type is printed, leaving just the name and parameter list. The throws
    * clause appears only when the throw list is non-empty.
    */
   public void formatMethodHeader(IMethodDeclaration decl) {
      if (decl.getModifiers() != null) formatModifiers(decl.getModifiers());
      formatTypeParameters(decl.getTypeParameters());
      if (decl.isMethod()) {
         formatType(decl.getReturnType());
         _out.print(' ');
      }
      formatName(decl.getNameNode());
      _out.print('(');
      boolean first = true;
      List params = decl.getParameters();
      for (int i=0,size=params.size();i<size;i++) {
         IFormalParameter param = (IFormalParameter)params.get(i);
         if (!first) _out.print(", ");
         first = false;
         formatFormalParameter(param);
      }
      _out.print(')');
      // now handle exceptions
      if (!decl.getThrowList().isEmpty()) _out.print(" throws ");
      first = true;
      List throwList = decl.getThrowList();
      for (int i=0,throwCount=throwList.size();i<throwCount;i++) {
         IClassOrInterfaceType type = (IClassOrInterfaceType)throwList.get(i);
         if (!first) _out.print(", ");
         first = false;
         formatClassOrInterfaceType(type);
      }
   }

   /**
    * Annotations stay inline. For a varargs parameter the ... follows the element type, giving
    * String... args; catch clauses print their parameter through this method too.
    */
   public void formatFormalParameter(IFormalParameter param) {
      if (param.hasAnnotation()) {
         formatAnnotations(param.getAnnotations(),true);
      }
      IModifiers mods = param.getModifiers();
      if (mods != null) formatModifiers(mods);
      formatType(param.getParamType());
      if (param.isVarArg()) {
         _out.print("...");
      }
      _out.print(" ");
      formatName(param.getNameNode());
   }

   /**
    * A static initializer puts the keyword on its own indented line above the block; an instance
    * initializer is just the block.
    */
   public void formatInitializerBlock(IInitializerBlock decl) {
      if (decl.isStatic()) {
         indent();
         _out.println("static");
      }
      formatBlock(decl.getBody());
   }

   /**
    * Braces print at the current level and statements one level deeper. Each statement's
    * indentation is printed here because statement printers start mid-line; class declaration
    * statements (node 19) are skipped since formatClassDeclaration indents itself, and null
    * entries get neither indentation nor text.
    */
   public void formatBlock(IBlock block) {
      indent();
      _out.println("{");
      increaseIndent();
      List stmts = block.getStatementList();
      for (int i=0,size=stmts.size();i<size;i++) {
         IStatement stmt = (IStatement)stmts.get(i);
         if (stmt != null && stmt.getNodeType() != 19) indent();
         formatStatement(stmt);
      }
      decreaseIndent();
      indent();
      _out.println("}");
   }

   public void formatStatement(IStatement s) {
      formatStatement(s,true);
   }

   /**
    * addSemi matters only for the four statement kinds whose printers omit the terminator (local
    * variable declarations, empty statements, expression statements and asserts); for-loop headers
    * pass false so their parts can be joined with commas. The other kinds print their own
    * terminator. A null statement prints nothing, and an unknown kind trips the assertion when
    * assertions are enabled and otherwise prints nothing.
    */
   public void formatStatement(IStatement s, boolean addSemi) {
      if (s == null) return;
      switch (s.getNodeType()) {
      case 18:
         formatBlock((IBlock) s);
         break;
      case 19:
         formatClassDeclarationStatement((IClassDeclarationStatement) s);
         break;
      case 20:
         formatLocalVariableDeclarationStatement((ILocalVariableDeclarationStatement)s);
         if (addSemi) _out.println(";");
         break;
      case 23:
         formatEmptyStatement((IEmptyStatement) s);
         if (addSemi) _out.println(";");
         break;
      case 24:
         formatLabeledStatement((ILabeledStatement) s);
         break;
      case 25:
         formatStatementExpression((IStatementExpression) s);
         if (addSemi) _out.println(";");
         break;
      case 26:
         formatIfThenElseStatement((IIfThenElseStatement) s);
         break;
      case 27:
         formatSwitchStatement((ISwitchStatement) s);
         break;
      case 30:
         formatWhileStatement((IWhileStatement) s);
         break;
      case 31:
         formatDoStatement((IDoStatement) s);
         break;
      case 32:
         formatForStatement((IForStatement) s);
         break;
      case 34:
         formatBreakStatement((IBreakStatement) s);
         break;
      case 35:
         formatContinueStatement((IContinueStatement) s);
         break;
      case 36:
         formatReturnStatement((IReturnStatement) s);
         break;
      case 37:
         formatThrowStatement((IThrowStatement) s);
         break;
      case 38:
         formatSynchronizedStatement((ISynchronizedStatement) s);
         break;
      case 39:
         formatTryStatement((ITryStatement) s);
         break;
      case 42:
         formatAssertStatement((IAssertStatement) s);
         if (addSemi) _out.println(";");
         break;
      case 108:
         formatEnhancedForStatement((IEnhancedForStatement) s);
         break;
      default:
         assert false;
      }
   }

   /**
    * The detail expression is optional; formatStatement adds the semicolon.
    */
   public void formatAssertStatement(IAssertStatement stmt) {
      _out.print("assert ");
      formatExpression(stmt.getCondition());
      if (stmt.getDetail() != null) {
         _out.print(" : ");
         formatExpression(stmt.getDetail());
      }
   }

   public void formatClassDeclarationStatement(IClassDeclarationStatement stmt) {
      formatClassDeclaration(stmt.getClassDeclaration());
   }

   public void formatLocalVariableDeclaration(ILocalVariableDeclaration decl) 
   { 
      formatLocalVariableDeclaration(decl,true);
   }

   /**
    * With printHeader false only the name and initializer are printed, as for the second and later
    * declarators of a shared declaration; true also prints annotations, modifiers and the type, as
    * in an enhanced-for header.
    */
   public void formatLocalVariableDeclaration(ILocalVariableDeclaration decl, 
                                              boolean printHeader) {
      if (printHeader) {
         if (decl.hasAnnotation()) {
            formatAnnotations(decl.getAnnotations());
         }
         IModifiers modifiers = decl.getModifiers();
         if (modifiers != null) {
            formatModifiers(modifiers);
            _out.print(" ");
         }
         formatType(decl.getVarType());
         _out.print(" ");
      }
      _out.print(decl.getName());
      if (decl.getInitializer() != null) {
         _out.print(" = ");
         formatVariableInitializer(decl.getInitializer());
      }
   }

   /**
    * The type and modifiers come from the statement and print once, then each declarator follows,
    * so int a = 1, b prints the type a single time. Annotations are read from the first declarator
    * only. The declarator list must be non-empty, since its first element is read unconditionally.
    */
   public void formatLocalVariableDeclarationStatement(
     ILocalVariableDeclarationStatement decl) {
      List varList = decl.getDeclarations();
      ILocalVariableDeclaration firstDecl = (ILocalVariableDeclaration)varList
        .get(0);
      if (firstDecl.hasAnnotation()) {
        formatAnnotations(firstDecl.getAnnotations());
      }
      IModifiers modifiers = decl.getModifiers();
      if (modifiers != null) {
         formatModifiers(modifiers);
         _out.print(" ");
      }
      formatType(decl.getType());
      _out.print(" ");

      boolean first = true;
      for (int i=0,size=varList.size();i<size;i++) {
         ILocalVariableDeclaration varDecl = (ILocalVariableDeclaration)
            varList.get(i);
         if (!first) {
            _out.print(", ");
         }
         else first = false;
         formatLocalVariableDeclaration(varDecl,false);
      }
   }


   /**
    * Prints nothing; formatStatement adds the semicolon.
    */
   public void formatEmptyStatement(IEmptyStatement stmt) {}

   /**
    * The label and its statement share a line.
    */
   public void formatLabeledStatement(ILabeledStatement stmt) {
      _out.print(stmt.getLabel() + ": ");
      formatStatement(stmt.getStatement());
   }

   public void formatStatementExpression(IStatementExpression stmt) {
      formatExpression(stmt.getExpression());
   }

   /**
    * The true branch goes on the line after the condition. After else, a nested if stays on the
    * same line, so chains read as else if; any other false branch starts on the next line.
    */
   public void formatIfThenElseStatement(IIfThenElseStatement stmt) {
      _out.print("if (");
      formatExpression(stmt.getCondition());
      _out.println(")");
      indentIfNotBlock(stmt.getTrueStatement());
      formatStatement(stmt.getTrueStatement());

      if (stmt.getFalseStatement() != null) {
         indent();
         _out.print("else ");
         if (!(stmt.getFalseStatement() instanceof IIfThenElseStatement))
            _out.println();

         indentIfNotBlock(stmt.getFalseStatement());  
         formatStatement(stmt.getFalseStatement());
      }
   }

   /**
    * A label without a case expression is the default label; either way the label prints on its
    * own indented line.
    */
   private void formatSwitchLabel(ISwitchLabel label) {
      if (label.getCaseExpression() != null) {
         indent();
         _out.print("case ");
         formatExpression(label.getCaseExpression());
         _out.println(":");
      }
      else {
         indent();
         _out.println("default:");
      }
   }

   /**
    * Labels print at the current level and each non-block statement one level deeper through
    * indentIfNotBlock, and every statement is followed by a line break.
    */
   public void formatSwitchBlckStmtGrp(ISwitchBlockStatementGroup group) {
      List labels = group.getLabels();
      for (int j=0,labelCount=labels.size();j<labelCount;j++) {
         ISwitchLabel label = (ISwitchLabel)labels.get(j);
         formatSwitchLabel(label);
      }
      List groupStmts = group.getStatements();
      for (int j=0,statementCount=groupStmts.size();j<statementCount;j++) {
         IStatement gStmt = (IStatement)groupStmts.get(j);
         indentIfNotBlock(gStmt);  
         formatStatement(gStmt);
         _out.println();
      }
   }

   /**
    * Groups sit one level inside the switch braces; the closing brace ends with a literal newline
    * character rather than println.
    */
   public void formatSwitchStatement(ISwitchStatement stmt) {
      _out.print("switch (");
      formatExpression(stmt.getSwitchExpression());
      _out.println(")");
      indent();
      _out.println("{");
      increaseIndent();

      List groups = stmt.getSwitchBlocks();
      for (int i=0,size=groups.size();i<size;i++) {
         ISwitchBlockStatementGroup group = (ISwitchBlockStatementGroup)
            groups.get(i);
         formatSwitchBlckStmtGrp(group);
      }
      decreaseIndent();
      indent();
      _out.print("}\n");
   }

   /**
    * A blank line follows the loop body.
    */
   public void formatWhileStatement(IWhileStatement stmt) {
      _out.print("while (");
      formatExpression(stmt.getCondition());
      _out.println(")");
      indentIfNotBlock(stmt.getStatement());  
      formatStatement(stmt.getStatement());
      _out.println();
   }

   /**
    * The body comes first, then the while clause on its own indented line, closed with );.
    */
   public void formatDoStatement(IDoStatement stmt) {
      _out.println("do");
      indentIfNotBlock(stmt.getStatement());  
      formatStatement(stmt.getStatement());
      _out.println();
      indent();
      _out.print("while (");
      formatExpression(stmt.getCondition());
      _out.println(");");
   }

   /**
    * Init and update parts are statements printed without their own semicolons and joined by
    * commas. Either list may be null and the test expression may be absent, so an empty header
    * prints as for (; ; ). A null body leaves only the header line.
    */
   public void formatForStatement(IForStatement forStmt) {
      _out.print("for (");

      List initStmts = forStmt.getInitStatements();
      if (initStmts != null) {
         for (int i=0,size=initStmts.size();i<size;i++) {
            IStatement stmt = (IStatement)initStmts.get(i);
            if (i>0) {
               _out.print(",");
            }
            formatStatement(stmt, false);
         }
      }

      _out.print("; ");

      if (forStmt.getTestExpression() != null) {
         formatExpression(forStmt.getTestExpression());
      }

      _out.print("; ");

      List updates = forStmt.getUpdateStatements();
      if (updates != null) {
         for (int i=0,size=updates.size();i<size;i++) {
            IStatement stmt = (IStatement)updates.get(i);
            if (i>0) {
               _out.print(",");
            }
            formatStatement(stmt, false);
         }
      }

      _out.println(")");

      IStatement body = forStmt.getBody();
      if (body != null) {
         indentIfNotBlock(body);
         formatStatement(body);
      }
   }

   /**
    * The loop variable prints with its full header, type included, followed by the colon and the
    * iterated expression.
    */
   public void formatEnhancedForStatement(IEnhancedForStatement forStmt) {
      ILocalVariableDeclaration varDecl = forStmt.getLocalVariableDeclaration();
      _out.print("for (");
      if (varDecl != null) {
         formatLocalVariableDeclaration(varDecl);
      }
      _out.print(" : ");
      IExpression expr = forStmt.getExpression();
      formatExpression(expr);

      _out.println(')');

      IStatement body = forStmt.getBody();
      if (body != null) {
         indentIfNotBlock(body);
         formatStatement(body);
      }
   }

   /**
    * The label is optional. No newline is printed here, so the caller decides what follows.
    */
   public void formatBreakStatement(IBreakStatement stmt) {
      _out.print("break");
      _out.print(stmt.getLabel() == null ? ";" : " " + stmt.getLabel() + ";");
   }

   public void formatContinueStatement(IContinueStatement stmt) {
      _out.print("continue");
      _out.print(stmt.getLabel() == null ? ";" : " " + stmt.getLabel() + ";");
   }

   /**
    * The expression is optional, so a bare return prints as return;
    */
   public void formatReturnStatement(IReturnStatement stmt) {
      _out.print("return");
      if (stmt.getExpression() != null) {
         _out.print(" ");
         formatExpression(stmt.getExpression());
      }
      _out.println(";");
   }

   public void formatThrowStatement(IThrowStatement stmt) {
      _out.print("throw ");
      formatExpression(stmt.getExpression());
      _out.println(";");
   }

   public void formatSynchronizedStatement(ISynchronizedStatement stmt) {
      _out.print("synchronized (");
      formatExpression(stmt.getExpression());
      _out.println(")");
      formatBlock(stmt.getBody());
   }

   /**
    * Prints try, its block, each catch, then finally; each clause keyword is indented to line up
    * with the block braces.
    */
   public void formatTryStatement(ITryStatement stmt) {
      _out.println("try");
      formatBlock(stmt.getBody());
      List catches = stmt.getCatchClause();
      for (int i=0,size=catches.size();i<size;i++) {
         ICatch c = (ICatch)catches.get(i);
         indent();
         formatCatch(c);
      }
      if (stmt.getFinallyClause() != null) {
         indent();
         formatFinally(stmt.getFinallyClause());
      }
   }

   public void formatCatch(ICatch c) {
      _out.print("catch (");
      formatFormalParameter(c.getParameter());
      _out.println(")");
      formatBlock(c.getBody());
   }

   public void formatFinally(IFinally fin) {
      _out.println("finally");
      formatBlock(fin.getBody());
   }

   public void formatExpression(IExpression expr) {
      formatExpression(expr, false);
   }

   /**
    * A null expression prints <missing>. needParen is passed on only to the unary, binary and
    * ternary printers: a parent passes true when a compound operand must be wrapped so it cannot
    * run into the surrounding text. Unknown node types trip the assertion when it is enabled and
    * otherwise print nothing.
    */
   public void formatExpression(IExpression expr, boolean needParen) {
      if (expr == null) {
         _out.print("<missing>");
         return;
      }
      switch (expr.getNodeType()) {
         
      case 107:
        formatEnumConstant((IEnumConstant)expr);
        break;
      case 0:
         formatLiteral((ILiteral) expr);
         break;
      case 44:
         formatClassLiteral((IClassLiteral) expr);
         break;
      case 45:
         formatThisExpression((IThisExpression) expr);
         break;
      case 46:
         formatClassInstanceCreationExpression((IClassInstanceCreationExpression) expr);
         break;
      case 47:
         formatArrayCreationExpression((IArrayCreationExpression) expr);
         break;
      case 49:
         formatFieldAccess((IFieldAccess) expr);
         break;
      case 50:
         formatMethodInvocation((IMethodInvocation) expr);
         break;
      case 15:
         formatConstructorInvocation((IConstructorInvocation) expr);
         break;
      case 51:
         formatArrayAccess((IArrayAccess) expr);
         break;
      case 52:
         formatCastExpression((ICastExpression) expr);
         break;
      case 55:
         formatUnaryExpression((IUnaryExpression) expr, needParen);
         break;
      case 56:
         formatBinaryExpression((IBinaryExpression) expr, needParen);
         break;
      case 57:
         formatTernaryExpression((ITernaryExpression) expr, needParen);
         break;
      case 58:
         formatNameExpression((INameExpression) expr);
         break;
      case 59:
         formatTypeExpression((ITypeExpression) expr);
         break;

      default:
         assert false;
         break;
      }
   }

   /**
    * The literal's stored value is printed unchanged.
    */
   public void formatLiteral(ILiteral lit) {
      _out.print(lit.getValue());
   }

   /**
    * Prints the type and then .class, so an array class literal keeps its brackets, as in
    * int[].class.
    */
   public void formatClassLiteral(IClassLiteral lit) {
      formatType(lit.getClassType());
      _out.print(".class");
   }

   /**
    * An optional class name gives the qualified form Outer.this.
    */
   public void formatThisExpression(IThisExpression expr) {
      if (expr.getClassName() != null) {
         formatName(expr.getClassName());
         _out.print(".");
      }
      _out.print("this");
   }

   /**
    * A qualifier gives the inner-class form outer.new Inner(). An anonymous class body prints as a
    * brace block on the following lines, one level deeper, and its closing brace has no newline so
    * the enclosing statement can continue on that line.
    */
   public void formatClassInstanceCreationExpression(
     IClassInstanceCreationExpression expr) {
      if (expr.getQualifier() != null) {
         formatExpression(expr.getQualifier());
         _out.print('.');
      }
      _out.print("new ");
      formatClassOrInterfaceType(expr.getType());
      _out.print("(");
      boolean first = true;
      List args = expr.getArguments();
      for (int i=0,size=args.size();i<size;i++) {
         IExpression arg = (IExpression)args.get(i);
         if (!first) {
            _out.print(", ");
         }
         first = false;
         formatExpression(arg);
      }
      _out.print(")");

      if (expr.hasBody()) {
         _out.println();
         indent();
         _out.println("{");
         increaseIndent();
         List decls = expr.getBodyDeclarations();
         for (int i=0,declCount=decls.size();i<declCount;i++) {
            IClassBodyDeclaration decl = (IClassBodyDeclaration)decls.get(i);
            formatClassBodyDeclaration(decl);
         }
         decreaseIndent();
         indent();
         _out.print("}");
      }
   }

   /**
    * Sized dimensions come first, each in its own brackets, then the unsized ones, so new int[n][]
    * prints one expression and one empty pair; an initializer follows directly when present.
    */
   public void formatArrayCreationExpression(IArrayCreationExpression expr) {
      _out.print("new ");
      formatType(expr.getType());
      List dimExprs = expr.getDimensionExpressions();
      for (int i=0,size=dimExprs.size();i<size;i++) {
         IExpression dimExpr = (IExpression)dimExprs.get(i);
         _out.print("[");
         formatExpression(dimExpr);
         _out.print("]");
      }
      for (int i=0;i<expr.getExtraDimensions();i++) {
         _out.print("[]");
      }
      if (expr.getInitializer() != null) {
         formatArrayInitializer(expr.getInitializer());
      }
   }

   /**
    * The object expression is printed with needParen true, so a binary or ternary target is
    * parenthesized, as in (a + b).x. A null field name prints <missing>. The super form takes an
    * optional class qualifier, giving Outer.super.x.
    */
   public void formatFieldAccess(IFieldAccess acc) {
      if (!acc.isSuper()) {
         formatExpression(acc.getClassExpression(), true);

         String fieldName = acc.getFieldName() == null ? "<missing>" :
            acc.getFieldName();
         _out.print("." + fieldName);
      }
      else {
         if (acc.getClassName() != null) {
            formatName(acc.getClassName());
            _out.print(".");
         }
         _out.print("super.");
         _out.print(acc.getFieldName());
      }
   }

   /**
    * Handles three shapes: a target expression (parenthesized when compound), a class-name
    * qualifier, or an optional super prefix. In the second branch a class name takes precedence
    * over the super flag.
    */
   public void formatMethodInvocation(IMethodInvocation invoc) {
      if (invoc.getClassExpression() != null) {
         formatExpression(invoc.getClassExpression(), true);
         _out.print("." + invoc.getMethodName());
      }
      else {
         if (invoc.getClassName() != null) {
            formatName(invoc.getClassName());
            _out.print(".");
         }
         else if (invoc.isSuper())
            _out.print("super.");
         _out.print(invoc.getMethodName());
      }
      _out.print("(");

      boolean first = true;
      List args = invoc.getArguments();
      for (int i=0,size=args.size();i<size;i++) {
         IExpression arg = (IExpression)args.get(i);
         if (!first) _out.print(", ");
         first = false;
         formatExpression(arg);
      }
      _out.print(")");
   }

   /**
    * Type arguments go between the qualifier and the keyword, giving for example
    * outer.<T>super(x).
    */
   public void formatConstructorInvocation(IConstructorInvocation invoc) {
      if (invoc.getClassExpression() != null) {
         formatExpression(invoc.getClassExpression(), true);
         _out.print(".");
      }
      formatTypeArguments(invoc.getTypeArguments());
      if (invoc.isSuper())
         _out.print("super");
      else
         _out.print("this");
      _out.print("(");

      boolean first = true;
      List args = invoc.getArguments();
      for (int i=0,size=args.size();i<size;i++) {
         IExpression arg = (IExpression)args.get(i);
         if (!first) _out.print(", ");
         first = false;
         formatExpression(arg);
      }
      _out.print(")");
   }

   /**
    * The array expression is parenthesized when compound; a null subscript omits the brackets
    * entirely.
    */
   public void formatArrayAccess(IArrayAccess acc) {
      formatExpression(acc.getArrayExpression(), true);
      IExpression subscriptExpr = acc.getSubscriptExpression();
      if (subscriptExpr != null) {
         _out.print("[");
         formatExpression(subscriptExpr);
         _out.print("]");
      }
   }

   /**
    * The outer parentheses wrap the whole cast, and a compound operand gets its own. For example, a
    * cast of o to String prints as ((String)o), and one of x + 1 to int as ((int)(x + 1)).
    */
   public void formatCastExpression(ICastExpression expr) {
      _out.print("((");
      formatExpression(expr.getTypeExpression());
      _out.print(')');
      formatExpression(expr.getExpression(), true);
      _out.print(')');
   }

   /**
    * The operand is always formatted with needParen true, so -(a + b) keeps its parentheses while
    * a simple name stays bare; the opcode decides whether the operator comes before or after the
    * operand.
    */
   public void formatUnaryExpression(IUnaryExpression expr, boolean needParen)
   {
      // postfix increment and decrement print the operator after the operand
      if (expr.getOpcode() == 33 ||
          expr.getOpcode() == 34) {
         formatExpression(expr.getOperand(), true);
         formatOperator(expr.getOpcode());
      }
      else {
         formatOperator(expr.getOpcode());
         formatExpression(expr.getOperand(), true);
      }
   }

   /**
    * Only literal nodes (type 0, which formatExpression sends to formatLiteral) are considered,
    * and a null node yields false.
    */
   private boolean isStringOrCharLiteral(IAstNode node) {
      if (node != null && node.getNodeType() == 0) {
         ILiteral literal = (ILiteral)node;
         if (literal.getTypeCode() != 2 &&
             literal.getTypeCode() != 11) {
            return false;
         }
         return true;
      }
      return false;
   }

   /**
    * True for a "+" (opcode 26) with a string or char literal operand (literal type codes 2 or 11).
    */
   private boolean isLiteralConcatenation(IExpression expr) {
      if (expr == null || expr.getNodeType() != 56 || ((IBinaryExpression)expr).getOpcode() != 26) {
         return false;
      }
      return isStringOrCharLiteral(((IBinaryExpression)expr).getFirst()) ||
             isStringOrCharLiteral(((IBinaryExpression)expr).getSecond());
   }

   /**
    * needParen wraps the whole expression. Operands get parentheses unless the operator is an
    * assignment: for a + b * c the + passes true, so the product prints as (b * c) and the result
    * is a + (b * c), while x = a + b stays as written because assignment opcodes need none.
    */
   public void formatBinaryExpression(IBinaryExpression expr,boolean needParen)
   { 
      if (needParen) {
         _out.print("(");
      }

      boolean subExprNeedParen = needParen(expr.getOpcode());
      // The left operand of a "+" that is itself a "+" with a string or char literal operand needs
      // no parentheses, so "s" + a + b prints as it reads.
      formatExpression(expr.getFirst(), subExprNeedParen &&
                       !(expr.getOpcode() == 26 && isLiteralConcatenation(expr.getFirst())));
      _out.print(" ");
      formatOperator(expr.getOpcode());
      _out.print(" ");
      formatExpression(expr.getSecond(), subExprNeedParen);
      if (needParen) {
         _out.print(")");
      }
   }

   /**
    * All three operands are formatted with needParen true, so compound parts are parenthesized: a
    * > b ? x : y prints as (a > b) ? x : y.
    */
   public void formatTernaryExpression(ITernaryExpression expr,
                                       boolean needParen) {
      if (needParen) {
         _out.print("(");
      }
      formatExpression(expr.getFirst(), true);
      _out.print(" ? ");
      formatExpression(expr.getSecond(), true);
      _out.print(" : ");
      formatExpression(expr.getThird(), true);
      if (needParen) {
         _out.print(")");
      }
   }

   public void formatNameExpression(INameExpression expr) {
      if (expr.getName() == null)
         _out.print("<missing>");
      else
         formatName(expr.getName());
   }

   public void formatTypeExpression(ITypeExpression expr) {
      if (expr.getType() == null)
         _out.print("<missing>");
      else
         formatType(expr.getType());
   }

   /**
    * Returns true if the operands of a binary expression with this opcode
    * should be printed with enclosing parentheses.  Assignment operators
    * need none.
    */
   private boolean needParen(int opcode) {
      // Opcodes 0 through 11 are the assignment operators, as formatOperator shows; every other
      // opcode, including unknown ones, gets parenthesized operands.
      switch (opcode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
         return false;
      default:
         return true;
      }
   }

   /**
    * Opcodes without a case here print nothing. Prefix and postfix increments share the same
    * symbols; formatUnaryExpression decides whether the symbol comes before or after the operand.
    */
   public void formatOperator(int opcode) {
      switch (opcode) {
      case 0:
         _out.print("=");
         break;
      case 1:
         _out.print("+=");
         break;
      case 2:
         _out.print("-=");
         break;
      case 3:
         _out.print("*=");
         break;
      case 4:
         _out.print("/=");
         break;
      case 5:
         _out.print("&=");
         break;
      case 6:
         _out.print("|=");
         break;
      case 7:
         _out.print("^=");
         break;
      case 8:
         _out.print("%=");
         break;
      case 9:
         _out.print("<<=");
         break;
      case 10:
         _out.print(">>=");
         break;
      case 11:
         _out.print(">>>=");
         break;
      case 12:
         _out.print("||");
         break;
      case 13:
         _out.print("&&");
         break;
      case 14:
         _out.print("|");
         break;
      case 15:
         _out.print("^");
         break;
      case 16:
         _out.print("&");
         break;
      case 17:
         _out.print("==");
         break;
      case 18:
         _out.print("!=");
         break;
      case 19:
         _out.print("<");
         break;
      case 20:
         _out.print(">");
         break;
      case 21:
         _out.print("<=");
         break;
      case 22:
         _out.print(">=");
         break;
      case 23:
         _out.print("<<");
         break;
      case 24:
         _out.print(">>");
         break;
      case 25:
         _out.print(">>>");
         break;
      case 26:
         _out.print("+");
         break;
      case 27:
         _out.print("-");
         break;
      case 28:
         _out.print("*");
         break;
      case 29:
         _out.print("/");
         break;
      case 30:
         _out.print("%");
         break;
      case 31:
         _out.print("++");
         break;
      case 32:
         _out.print("--");
         break;
      case 33:
         _out.print("++");
         break;
      case 34:
         _out.print("--");
         break;
      case 35:
         _out.print("!");
         break;
      case 36:
         _out.print("~");
         break;
      case 38:
         _out.print("instanceof");
         break;
      }
   }

   /**
    * An unbounded wildcard prints as a bare ?; a bounded one takes super or extends from the flag.
    */
   public void formatWildcard(IWildcard wildcard) {
      _out.print("?");
      if (wildcard.hasBounds()) {
         if (wildcard.isSuper()) {
            _out.print(" super ");
         }
         else {
            _out.print(" extends ");
         }
         formatClassOrInterfaceType(wildcard.getBound());
      }
   }   
   /**
    * The first bound follows extends and later bounds are joined with &, giving T extends A & B;
    * without bounds only the variable prints, or <missing> if it is null.
    */
   public void formatTypeParameter(ITypeParameter typeParam) {
      if (typeParam.getTypeVariable() == null)
         _out.print("<missing>");
      else
         formatName((NameNode)typeParam.getTypeVariable());
      List types = typeParam.getBounds();
      for (int i=0, size=types.size(); i<size; i++) {
         if (i == 0)
            _out.print(" extends ");
         else
            _out.print(" & ");
         IClassOrInterfaceType type = (IClassOrInterfaceType)types.get(i);
         formatClassOrInterfaceType(type);
      }
   }

   /**
    * An empty list prints nothing at all, not an empty pair of angle brackets. Each argument goes
    * through formatNode, so wildcards and nested types are handled by their own node types.
    */
   public void formatTypeArguments(List args) {
      if (args.isEmpty()) {
         return;
      }
      _out.print('<');
      for (int i=0,size=args.size();i<size;i++) {
         if (i>0) {
            _out.print(", ");
         }
         IAstNode node = (IAstNode)args.get(i);
         formatNode(node);
      }
      _out.print('>');
   }

   /**
    * Same shape as formatTypeArguments; each parameter reaches formatTypeParameter through
    * formatNode.
    */
   public void formatTypeParameters(List params) {
      if (params.isEmpty()) {
         return;
      }
      _out.print('<');
      for (int i=0,size=params.size();i<size;i++) {
         if (i>0) {
            _out.print(", ");
         }
         IAstNode node = (IAstNode)params.get(i);
         formatNode(node);
      }
      _out.print('>');
   }

   /**
    * The type code picks a primitive keyword, a class type or an array. A null type prints
    * <missing>; an unknown code fails the assertion when assertions are enabled and otherwise
    * prints <invalid>.
    */
   public void formatType(IType type) {
      if (type == null) {
         _out.print("<missing>");
         return;
      }
      switch (type.getTypeCode()) {
      case 0:
         _out.print("void");
         break;
      case 8:
         _out.print("boolean");
         break;
      case 1:
         _out.print("byte");
         break;
      case 4:
         _out.print("int");
         break;
      case 5:
         _out.print("long");
         break;
      case 3:
         _out.print("short");
         break;
      case 7:
         _out.print("double");
         break;
      case 2:
         _out.print("char");
         break;
      case 6:
         _out.print("float");
         break;
      case 9:
         formatClassOrInterfaceType((IClassOrInterfaceType) type);
         break;
      case 10:
         formatArray((IArrayType) type);
         break;
      default:
         assert false : "invalid type code " + type.getTypeCode();
         _out.print("<invalid>");
         break;
      }
   }

   /**
    * Prints the element type and then one [] per dimension; a missing element type still gets its
    * brackets, as in <missing>[][].
    */
   public void formatArray(IArrayType type) {
      if (type.getElementType() == null) {
         _out.print("<missing>");
      }
      else {
         formatType(type.getElementType());
      }
      int dims = type.getDimension();
      for (int i = 0; i < dims; i++) {
         _out.print("[]");
      }
   }

   /**
    * The name printer also emits the type arguments stored on each name segment, so List<String>
    * comes out whole.
    */
   public void formatClassOrInterfaceType(IClassOrInterfaceType type) {
      formatName((NameNode)type.getName());
   }

   /**
    * Utility class to handle some formatting details
    */
   public static class FormatUtil {
      /**
       * Key of the system property, not a separator value.
       */
      private static final String LINE_SEP = "line.separator";

      /**
       * Sets the process-wide line.separator property to a plain newline while the PrintWriter is
       * constructed, then puts back the value read beforehand.
       */
      public static PrintWriter createPrintWriter(Writer _out) {
         // save off the linesep so that we can restore it
         String linsep = System.getProperty(LINE_SEP);
         // Set the writer's LINESEP property *before* we create the
         // PrintWriter.  This is required because the constructor of
         // PrintWriter obtains the current value of LINESEP.
         System.setProperty(LINE_SEP, "\n");
         PrintWriter pw = new PrintWriter(_out);

         // Restore Java's default value
         System.setProperty(LINE_SEP, linsep);
         return pw;
      }
   }
}
