/*
 * Each test that needs sources calls project, which writes the given files under the temporary
 * folder and builds a fresh Javelin, application, CPL and client, so options changed in one test
 * never reach another. Formatting goes through format, which applies the formatter's changes one
 * by one to a private Editor copy of the text and never writes to the source file, so the same
 * file can be formatted several times. Refactoring and structure edits come back as FileEdits or
 * EditInfo offsets into the original text, which the two apply overloads replay onto a string. The
 * refactor helpers collect the authoring file's edits first and the dependant's after them, and
 * tests index edits by that order.
 */
package javelin.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IApplication;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.Pair;
import com.bea.compiler.client.ClientUtils;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.DisconnectedTextHelper;
import com.bea.compiler.client.IAuthorNode;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.formatting.IColumnCounter;
import com.bea.compiler.formatting.ISourceFormatter;
import com.bea.compiler.options.IOptions;
import com.bea.compiler.options.InvalidOptionValueException;
import com.bea.compiler.refactoring.FileEdits;
import com.bea.compiler.refactoring.MoveFileOptions;
import com.bea.compiler.refactoring.RefactorAction;
import com.bea.compiler.refactoring.RefactorResult;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.ICompilationUnit;
import com.bea.languages.java.refactoring.JavaRenameOptions;
import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.lang.JavaConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javelin.TestJdk;
import javelin.java.JavaEditorServicesTest.Node;
import javelin.text.StringTextBuffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import workshop.util.filesystem.FS;

/**
 * Reformatting, formatting options, AST printing, snippet checking and rename/move refactoring,
 * on a CPL over sources the tests write.
 */
public class ReformatRefactorTest
{
    /**
     * JUnit gives each test a new empty folder and removes it afterwards; project writes every
     * source below its src directory.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Set only by project; tests that never call it (such as formattingOptionsModel) leave it
     * null, which is why close checks before closing.
     */
    private ClientUtils.I _client;
    /**
     * The CPL built by the latest project call; file, helper and the formatting option lookups all
     * read through it.
     */
    private ICPL _cpl;

    /**
     * Laid out badly on purpose: unsorted imports, an array declarator on a field, a unary plus
     * after a binary plus, a while without braces and a switch with an empty default, so each
     * formatting option under test has something to change.
     */
    private static final String BAD = "package p;\nimport java.util.List;\nimport java.io.File;\n"
        + "public class A{\nint x, y[];\n\n  void f(int a){if(a>0){x=a+ +1;}else{x=0;}\n while(a>0) a--;\n"
        + " switch(a){case 1: a++; default:}}\n}\n";

    /**
     * A names itself (constructor, field type) and C from its own package, so a rename must edit
     * several spots and a move must add an import for C.
     */
    private static final String A = "package p;\npublic class A {\n  public A() {}\n  A next;\n  C c;\n}\n";
    /**
     * B reaches A through the on-demand import p.*, calls super() and also uses the qualified p.A,
     * giving the rename and move tests each kind of reference.
     */
    private static final String B = "package q;\nimport p.*;\nclass B extends A {\n  B() { super(); }\n"
        + "  A a = new A();\n  p.A b;\n}\n";
    /**
     * Only there so A has a same-package dependency to import after it moves.
     */
    private static final String C = "package p;\npublic class C {}\n";

    /**
     * Runs after every test; closeAndWait is awaited so the client is shut down before the folder
     * is removed.
     */
    @After
    public void close()
    {
        // Null when the test built no project.
        if (_client != null)
            _client.closeAndWait();
    }

    /** A badly laid out class reformats (whole document, default options) to the expected text. */
    @Test
    public void reformatsBadlyLaidOutClass() throws Exception
    {
        // The whole-document format uses the Javelin's options unchanged, so this expected text is
        // the default layout: sorted imports, braces on their own lines, four-column indent.
        project("p/A.java", BAD);
        // The expected text keeps "a + +1" as two operators and holds a whitespace-only line
        // between the case body and default.
        assertEquals("package p;\n\nimport java.io.File;\nimport java.util.List;\n\n"
            + "public class A\n{\n    int x, y[];\n\n    void f(int a)\n    {\n        if (a > 0)\n        {\n"
            + "            x = a + +1;\n        }\n        else\n        {\n            x = 0;\n        }\n"
            + "        while (a > 0)\n            a--;\n        switch (a)\n        {\n            case 1:\n"
            + "                a++;\n            \n            default:\n        }\n    }\n}\n",
            format(file("p/A.java"), _cpl.getApplication().getJavelin().getFormattingOptions()));
    }

    /**
     * Brace style, indent width, paren and operator spacing options change the output; a
     * nested statement and a case body become blocks laid out as the brace options say.
     */
    @Test
    public void optionChangeChangesOutput() throws Exception
    {
        // project makes a new Javelin, so the option changes below start from defaults and do not
        // leak into later tests.
        project("p/A.java", BAD);
        // The setValue calls below change this options object directly, and the same object is
        // then handed to format.
        IOptions options = _cpl.getApplication().getJavelin().getFormattingOptions();
        options.getOption("java.braces.methodDecl").setValue("java.braces.cuddled_with_space");
        options.getOption("text.general.indent_columns").setValue(Integer.valueOf(2));
        options.getOption("java.spaces.beforeParen.if").setValue(Boolean.FALSE);
        options.getOption("java.spaces.aroundOperator.arithmetic").setValue(Boolean.FALSE);
        // Together with the while brace option, this turns the bare "a--;" into a block indented
        // one step inside the while, as the expected text shows.
        options.getOption("java.other.blocks.convertNestedStatements").setValue(Boolean.TRUE);
        options.getOption("java.braces.while").setValue("java.braces.indented2");
        // The case body "a++;" becomes a braced block at the case label's indent.
        options.getOption("java.other.case.blocks").setValue(Boolean.TRUE);
        // With indent_columns 2 every level moves by two columns; "if(a > 0)" shows the paren
        // option and "a+ +1" the arithmetic spacing option.
        assertEquals("package p;\n\nimport java.io.File;\nimport java.util.List;\n\n"
            + "public class A\n{\n  int x, y[];\n\n  void f(int a) {\n    if(a > 0)\n    {\n"
            + "      x = a+ +1;\n    }\n    else\n    {\n      x = 0;\n    }\n"
            + "    while (a > 0)\n      {\n        a--;\n      }\n    switch (a)\n    {\n      case 1:\n"
            + "      {\n        a++;\n      }\n      \n      default:\n    }\n  }\n}\n",
            format(file("p/A.java"), options));
    }

    /**
     * The Javelin's options hold the Java language's defaults and sample texts; a changed
     * value is kept by a clone (what a preferences page saves), and a value out of range is refused.
     */
    @Test
    public void formattingOptionsModel() throws Exception
    {
        // A Javelin made here, outside any project, so its options are at their defaults.
        IJavelin javelin = ClientUtils.createJavelin();
        IOptions options = javelin.getFormattingOptions();
        // The Javelin's value for the class brace option must match the Java language's own
        // default.
        assertEquals(javelin.getJavaLanguage().getFormattingOptions().getString("java.braces.class"),
            options.getString("java.braces.class"));
        // Sample texts are looked up by option group prefix, one for Java braces and one for plain
        // text.
        assertTrue(options.getSampleText("java.braces").startsWith("public abstract class Braces"));
        assertTrue(options.getSampleText("text").startsWith("Left justified text."));

        // The change is made before cloning so the check at the end shows the clone kept it.
        options.getOption("java.braces.class").setValue("java.braces.indented");
        // The clone stands for a saved copy; the failing setValue below is tried on it, not on the
        // original.
        IOptions saved = options.cloneOptions();
        try {
            // Zero columns is out of range and must throw before the value is stored.
            saved.getOption("text.general.indent_columns").setValue(Integer.valueOf(0));
            fail("0 is below the minimum indent");
        } catch (InvalidOptionValueException expected) {
        }
        assertEquals("java.braces.indented", saved.getString("java.braces.class"));
        // The refused value left the clone's indent at its default of 4.
        assertEquals(4, saved.getInteger("text.general.indent_columns"));
    }

    /**
     * Every top-level class takes the top-level blank-line option, not the nested-class one; a
     * range reformat ends before the member that starts at the range's end.
     */
    @Test
    public void topLevelClassesAndRangeEnd() throws Exception
    {
        // Two top-level classes in one file, so the blank-line option for top-level classes has to
        // apply to the second one too.
        project("p/A.java", "package p;\npublic class A {\n  void f(){int a;}\n  void g(){int b;}\n}\nclass Second {\n}\n");
        IOptions options = _cpl.getApplication().getJavelin().getFormattingOptions();
        // Two blank lines before each top-level class and none before nested ones; the expected
        // text shows two before A and two before Second.
        options.getOption("java.lines.before.class").setValue(Integer.valueOf(2));
        options.getOption("java.lines.before.nestedClass").setValue(Integer.valueOf(0));
        assertEquals("package p;\n\n\npublic class A\n{\n    void f()\n    {\n        int a;\n    }\n    \n"
            + "    void g()\n    {\n        int b;\n    }\n}\n\n\nclass Second\n{\n}\n", format(file("p/A.java"), options));
        // format never writes to the file, so this is still the original text and its offsets
        // match the ones the formatter sees.
        String text = file("p/A.java").getText().getText();
        // The range ends where the line of g starts; g and everything after it stay exactly as
        // written.
        assertEquals("package p;\n\n\npublic class A\n{\n    void f()\n    {\n        int a;\n    }\n"
            + "  void g(){int b;}\n}\nclass Second {\n}\n", format(file("p/A.java"), options, 0, text.indexOf("\n  void g")));
    }

    /**
     * The method-call spacing options reach calls on any receiver, and the parameter comma
     * option reaches declared parameters.
     */
    @Test
    public void callAndParameterSpacing() throws Exception
    {
        // Calls on a chained result, a string literal, an array element and a parenthesized cast,
        // so the spacing has to reach every receiver kind.
        project("p/A.java", "package p;\nclass A {\n  void f(java.util.List<String> l, Object[] b, int i) {\n"
            + "    l.get(0).trim(); \"x\".length(); b[i].equals(b, l); ((Integer)b[i]).intValue();\n  }\n}\n");
        IOptions options = _cpl.getApplication().getJavelin().getFormattingOptions();
        // A space goes before each call's parenthesis, giving "get (0)".
        options.getOption("java.spaces.beforeParen.methodCall").setValue(Boolean.TRUE);
        // Parameter commas lose their space, in both the declaration and "equals (b,l)".
        options.getOption("java.spaces.param.comma").setValue(Boolean.FALSE);
        // An empty argument list becomes "( )".
        options.getOption("java.spaces.param.noParams").setValue(Boolean.TRUE);
        assertEquals("package p;\n\nclass A\n{\n    void f(java.util.List<String> l,Object[] b,int i)\n    {\n"
            + "        l.get (0).trim ( );\n        \"x\".length ( );\n        b[i].equals (b,l);\n"
            + "        ((Integer)b[i]).intValue ( );\n    }\n}\n", format(file("p/A.java"), options));
    }

    /** With indentCase off the case labels line up with the switch. */
    @Test
    public void caseLabelsNotIndented() throws Exception
    {
        project("p/A.java", BAD);
        IOptions options = _cpl.getApplication().getJavelin().getFormattingOptions();
        // With indentCase off, "case 1:" sits at the switch's eight-column indent and its body one
        // step deeper.
        options.getOption("java.other.case.indentCase").setValue(Boolean.FALSE);
        assertTrue(format(file("p/A.java"), options).contains("        switch (a)\n        {\n        case 1:\n"
            + "            a++;\n"));
    }

    /** The '=' of field and variable declarators follows the assignment spacing option. */
    @Test
    public void declaratorAssignmentSpacing() throws Exception
    {
        // One field declarator with an initializer, one in a for header and one local, so the
        // option must cover each place a declarator's '=' appears.
        project("p/A.java", "package p;\nclass A {\n  int a=1, b;\n  void f() {\n    for (int i=0; i<1; i++) {}\n"
            + "    int n = 0;\n  }\n}\n");
        IOptions options = _cpl.getApplication().getJavelin().getFormattingOptions();
        // Default spacing puts blanks around every '=' and '<'; the empty for body becomes a
        // braced block.
        String spaced = "package p;\n\nclass A\n{\n    int a = 1, b;\n    \n    void f()\n    {\n"
            + "        for (int i = 0; i < 1; i++)\n        {\n        }\n        int n = 0;\n    }\n}\n";
        // Formatting the same file again is possible because format leaves the file's text
        // untouched.
        assertEquals(spaced, format(file("p/A.java"), options));
        options.getOption("java.spaces.aroundOperator.assignment").setValue(Boolean.FALSE);
        // Turning the option off must drop the spaces around every '=' in the expected text,
        // field, for header and local alike, and change nothing else.
        assertEquals(spaced.replace(" = ", "="), format(file("p/A.java"), options));
    }

    /** A parsed unit prints back as laid-out source, with the parentheses its meaning needs. */
    @Test
    public void printsAst() throws Exception
    {
        // The return expression mixes casts, numeric additions, a multiplication, a parenthesized
        // string concatenation and a trailing string concatenation, so the printer has to choose
        // where parentheses are needed.
        project("p/A.java", "package p;\nclass A {\n  void f(int a) { do { a--; } while (a > 0); "
            + "try { f(a); } finally { a = 0; } }\n"
            + "  Object g(int x, String y) { return (char) ('a' + 2) + x * ('a' + 2) + (\"ab\" + y).length() "
            + "+ (int) (x + 0.5) + \"s\" + x; }\n}\n");
        // A fresh printer: formatUnit fills it and getOutput then returns the text built so far.
        JavaAstPrinter printer = new JavaAstPrinter();
        printer.formatUnit((ICompilationUnit)file("p/A.java").getAst().getRoot());
        // In the expected text each numeric addition step and each cast is wrapped in parentheses,
        // while the trailing "+ \"s\" + x" stays flat.
        assertEquals("package p;\n\nclass A\n{\n    void f(int a)\n    {\n        do\n        {\n"
            + "            a--;\n        }\n\n        while (a > 0);\n        try\n        {\n"
            + "            f(a);\n        }\n        finally\n        {\n            a = 0;\n        }\n"
            + "    }\n\n    Object g(int x, String y)\n    {\n        return (((((char)('a' + 2)) + (x * ('a' + 2))) + (\"ab\" + y).length()) + ((int)(x + 0.5)))"
            + " + \"s\" + x;\n    }\n\n}\n", printer.getOutput());
    }

    /**
     * A snippet checked as if inserted into a method body gives diagnostics, identifier info
     * and completions at its own offsets, and leaves the file alone.
     */
    @Test
    public void checksSnippet() throws Exception
    {
        // The method body of f is empty, so the closing "  }" marks where a snippet is checked as
        // if typed there.
        String text = "package p;\npublic class A {\n  int count;\n  void f() {\n  }\n}\n";
        project("p/A.java", text);
        ISourceFile sf = file("p/A.java");
        // The helper is made from the AST of a fresh check, so the snippet is resolved against the
        // current declarations, including the field count.
        DisconnectedTextHelper helper = _client.getDisconnectedTextHelper(sf, _client.checkSourceFile(sf, null).getAst());
        // With this text "  }" is first found at offset 54, the line after f's opening brace.
        int at = text.indexOf("  }");

        // The snippet refers to count, which exists, and to missing, which does not, so exactly
        // one diagnostic is expected.
        List<Diagnostic> diags = helper.getDiagnostics(false, "int y = count + missing;", at);
        assertEquals(1, diags.size());
        // "int y = count + " has 16 characters, so the diagnostic starts at 54 + 1 + 16 = 71,
        // where missing begins in the snippet.
        assertEquals(at + 1 + "int y = count + ".length(), diags.get(0).getStartingOffset());

        // The 5 passed equals the length of "count"; the answer points at the field's declaration
        // in the file.
        CodeHelper.IdentifierInfo info = helper.getIdentifierInfo("count", at, 5);
        assertEquals(CodeHelper.InfoType.FIELD, info.getInfoType());
        // The field name is at offset 34: 11 characters of the package line, 17 of the class line
        // and 6 of "  int ".
        assertEquals(text.indexOf("count"), info.getOffset());

        List<String> names = new ArrayList<String>();
        // The 5 here equals the length of "this."; the completions after the dot must list the
        // field.
        for (CodeHelper.CompletionInfo c : helper.getCompletions("this.", at, '.', 5).getCompletionList())
            names.add(c.getID());
        assertTrue(names.toString(), names.contains("count"));
        // A second delete is called as well, and the test only passes if it returns normally.
        helper.delete();
        helper.delete();
        // Checking the snippet must not have changed the file's own text.
        assertEquals(text, sf.getText().getText());
    }

    /**
     * Whitespace changes that leave off their final indent keep the next line's indent, and a
     * change that breaks a line takes the spaces it replaces.
     */
    @Test
    public void leaveOffFinalIndentKeepsTheNextLine() throws Exception
    {
        // The class header has extra blanks before its brace and a line holding only blanks sits
        // between the fields.
        String text = "package p;\n\npublic class T   {\n  int x;\n      \n  int y;\n}\n";
        project("p/T.java", text);
        // Same loop as format, but each whitespace change is told to leave off its final indent
        // before being applied.
        Editor editor = new Editor(text);
        ISourceFormatter formatter = file("p/T.java").reformatDocument(0, text.length(),
            _cpl.getApplication().getJavelin().getFormattingOptions(), editor);
        for (int i = 0; i < formatter.size(); i++) {
            ISourceFormatter.Change c = formatter.getChange(i);
            if (c instanceof ISourceFormatter.WhitespaceChange)
                ((ISourceFormatter.WhitespaceChange) c).leaveOffFinalIndent();
            // The change is applied before reflectChange and before the next change is fetched,
            // the order an editor follows.
            editor._text.replace(c.getOffset(), c.getOffset() + c.getRemovalLength(), c.getInsertionText());
            formatter.reflectChange(i);
        }
        // "class T   {" is split onto two lines, the fields keep their two-column indent, and the
        // blank line ends up with eight spaces.
        assertEquals("package p;\n\npublic class T\n{\n  int x;\n        \n  int y;\n}\n", editor._text.toString());
    }

    /**
     * Renaming the top-level type edits its declaration and every reference, in both files;
     * super(...) and the name an on-demand import resolves stay.
     */
    @Test
    public void renamesType() throws Exception
    {
        // B is the dependant refactor visits after A; C exists only because A uses it.
        project("p/A.java", A, "q/B.java", B, "p/C.java", C);
        CodeHelper helper = helper("p/A.java");
        // The offset points at the class name in A's declaration; the second action offered there
        // is the rename.
        RefactorAction rename = helper.getRefactoringActions(A.indexOf("A {")).get(1);
        JavaRenameOptions options = (JavaRenameOptions)helper.getRefactoringOptions(rename);
        // The new name is given with its package.
        options.setNewName("p.Renamed");

        // The rename's own edits come first, then those of B's follow-up action.
        List<FileEdits> edits = refactor(helper, rename, options);
        // The first edit deletes the old file and the second copies it to the new name.
        assertEquals(FileEdits.FileType.DELETE, edits.get(0).getFileType());
        assertEquals(FileEdits.FileType.COPY, edits.get(1).getFileType());
        assertEquals(path("p/Renamed.java"), edits.get(1).getFile());
        assertEquals(path("p/A.java"), edits.get(1).getOriginalFile());
        // The third edit changes the text of the new file; its offsets are into A's original text,
        // hence apply(A, ...).
        assertEquals(path("p/Renamed.java"), edits.get(2).getFile());
        assertEquals("package p;\npublic class Renamed {\n  public Renamed() {}\n  Renamed next;\n  C c;\n}\n",
            apply(A, edits.get(2)));
        // B keeps super() and the on-demand import, and its qualified p.A becomes p.Renamed.
        assertEquals(path("q/B.java"), edits.get(3).getFile());
        assertEquals("package q;\nimport p.*;\nclass B extends Renamed {\n  B() { super(); }\n"
            + "  Renamed a = new Renamed();\n  p.Renamed b;\n}\n", apply(B, edits.get(3)));
    }

    /**
     * Moving a file to another package edits its package line and the imports of its users;
     * it imports what it used from its old package, and a user that reached it through an
     * on-demand import gets an import.
     */
    @Test
    public void movesFile() throws Exception
    {
        project("p/A.java", A, "q/B.java", B, "p/C.java", C);
        CodeHelper helper = helper("p/A.java");
        // At offset 0 the first action offered is the move.
        RefactorAction move = helper.getRefactoringActions(0).get(0);
        IOptions options = helper.getRefactoringOptions(move);
        // The target path places the file in package r.
        options.getOption(MoveFileOptions.NEW_FILE).setValue(path("r/A.java"));

        List<FileEdits> edits = refactor(helper, move, options);
        assertEquals(path("r/A.java"), edits.get(1).getFile());
        // After the move, A imports C from its old package p.
        assertEquals("package r;\nimport p.C;\npublic class A {\n  public A() {}\n  A next;\n  C c;\n}\n",
            apply(A, edits.get(2)));
        // B reached A through p.*, which no longer finds it, so it gains "import r.A;" and its
        // qualified reference becomes r.A.
        assertEquals("package q;\nimport r.A;\nimport p.*;\nclass B extends A {\n  B() { super(); }\n"
            + "  A a = new A();\n  r.A b;\n}\n", apply(B, edits.get(3)));
    }

    /** Renaming a generic type changes only its name; type arguments and array brackets stay. */
    @Test
    public void renamesGenericType() throws Exception
    {
        // A appears with its own type argument, inside Comparable, as a nested argument of List
        // and ArrayList, and with a wildcard and array brackets.
        String a = "package p;\nimport java.util.*;\npublic class A<T> implements Comparable<A<T>> {\n"
            + "  public int compareTo(A<T> o) { return 0; }\n"
            + "  List<A<Integer>> l = new ArrayList<A<Integer>>();\n  A<?>[] all;\n}\n";
        project("p/A.java", a, "q/B.java", "package q;\nclass B extends p.A<String> {}\n");
        CodeHelper helper = helper("p/A.java");
        // The offset is that of the class name in the declaration, where the rename is the second
        // action.
        RefactorAction rename = helper.getRefactoringActions(a.indexOf("A<T> implements")).get(1);
        JavaRenameOptions options = (JavaRenameOptions)helper.getRefactoringOptions(rename);
        options.setNewName("p.Crate");

        List<FileEdits> edits = refactor(helper, rename, options);
        // Only each A becomes Crate; every "<...>" and "[]" stays as written.
        assertEquals("package p;\nimport java.util.*;\npublic class Crate<T> implements Comparable<Crate<T>> {\n"
            + "  public int compareTo(Crate<T> o) { return 0; }\n"
            + "  List<Crate<Integer>> l = new ArrayList<Crate<Integer>>();\n  Crate<?>[] all;\n}\n",
            apply(a, edits.get(2)));
        // The subclass in another package is edited through its qualified reference.
        assertEquals("package q;\nclass B extends p.Crate<String> {}\n",
            apply("package q;\nclass B extends p.A<String> {}\n", edits.get(3)));
    }

    /** A file moved out of the default package gains a package line, and its users an import. */
    @Test
    public void movesFileOutOfDefaultPackage() throws Exception
    {
        String tool = "public class Tool {\n  Tool next;\n}\n";
        // Both files are in the default package, so the two-path refactor overload is needed
        // instead of the p/A.java and q/B.java default.
        project("Tool.java", tool, "User.java", "class User {\n  Tool t;\n}\n");
        CodeHelper helper = helper("Tool.java");
        RefactorAction move = helper.getRefactoringActions(0).get(0);
        IOptions options = helper.getRefactoringOptions(move);
        options.getOption(MoveFileOptions.NEW_FILE).setValue(path("q/Tool.java"));

        List<FileEdits> edits = refactor(helper, move, options, "Tool.java", "User.java");
        // Here the new file's text edits are third, at index 2, as with the in-package moves.
        assertEquals(path("q/Tool.java"), edits.get(2).getFile());
        // The moved file's only change is a package line put before its text.
        assertEquals("package q;\n" + tool, apply(tool, edits.get(2)));
        // The user in the default package needs an import to keep seeing Tool.
        assertEquals("import q.Tool;\nclass User {\n  Tool t;\n}\n",
            apply("class User {\n  Tool t;\n}\n", edits.get(3)));
    }

    /**
     * A parameter added at any index is followed by its comma; an enum constant is inserted at its
     * index with its separator, and a class that is no enum refuses one.
     */
    @Test
    public void addsParameterAndEnumConstant() throws Exception
    {
        // A method with two parameters and a nested enum with two constants, targets for adding
        // children at given indexes.
        String text = "package p;\nclass A {\n  void two(int a, int b) {}\n  enum Color { RED, GREEN }\n}\n";
        project("p/A.java", text);
        // Each addChild below returns one edit against the original text, so every expected string
        // is built from text itself and each check stands alone.
        StructureHelper sh = _client.getStructureHelper(file("p/A.java"));
        IClassDeclaration a = ((ICompilationUnit)file("p/A.java").getAst().getRoot()).getClasses().get(0);
        // The parent nodes wrap existing declarations: the first body declaration is the method,
        // the second the enum.
        Node two = new Node(JavaConstants.METHOD, a.getBodyDeclarations().get(0));
        Node color = new Node(JavaConstants.CLASS, a.getBodyDeclarations().get(1));
        // INDEX 1 puts the new parameter second, between a and b, with the comma after it.
        assertEquals(text.replace("int a, int b", "int a, String s, int b"), apply(text, sh.addChild(two,
            new Node(JavaConstants.PARAM, null, JavaConstants.NAME, "s", JavaConstants.TYPE, "String", IAuthorNode.INDEX, 1),
            0, "")));
        // INDEX 1 puts BLUE between RED and GREEN.
        assertEquals(text.replace("RED, GREEN", "RED, BLUE, GREEN"), apply(text, sh.addChild(color,
            new Node(JavaConstants.ENUM_MEMBER, null, JavaConstants.NAME, "BLUE", IAuthorNode.INDEX, 1), 0, "")));
        // Without INDEX the constant goes last, after a comma following GREEN.
        assertEquals(text.replace("RED, GREEN", "RED, GREEN, BLUE"), apply(text, sh.addChild(color,
            new Node(JavaConstants.ENUM_MEMBER, null, JavaConstants.NAME, "BLUE"), 0, "")));
        // A is a class, not an enum, so adding an enum constant to it must throw.
        try {
            sh.addChild(new Node(JavaConstants.CLASS, a), new Node(JavaConstants.ENUM_MEMBER, null, JavaConstants.NAME, "BLUE"), 0, "");
            fail("A is no enum");
        } catch (IllegalStateException expected) {
        }
    }

    /** An argument added before the last one of an enum constant is followed by its comma. */
    @Test
    public void addsArgumentBeforeTheLast() throws Exception
    {
        // SMALL has two arguments and a three-argument constructor exists, so adding a middle
        // argument gives a constructor that still matches.
        String text = "package p;\nenum Size {\n  SMALL(1, 2), LARGE(7, 8);\n  Size(int lo, int hi) {}\n"
            + "  Size(int lo, int mid, int hi) {}\n}\n";
        // The enum is the file's only class, so get(0) below is Size.
        project("p/Size.java", text);
        IClassDeclaration size = ((ICompilationUnit)file("p/Size.java").getAst().getRoot()).getClasses().get(0);
        // The argument is added at index 1 of SMALL's list, giving "1, 5, 2".
        assertEquals(text.replace("SMALL(1, 2)", "SMALL(1, 5, 2)"), apply(text, _client.getStructureHelper(file("p/Size.java")).addChild(
            new Node(JavaConstants.ENUM_MEMBER, size.getEnumConstants().get(0)), new Node(JavaConstants.EXPRESSION, null,
            JavaConstants.EXPRESSION_TYPE, "EXPRESSION", JavaConstants.VALUE, "5", JavaConstants.IS_ARGUMENT, true, IAuthorNode.INDEX, 1),
            0, "")));
    }

    /** A case label whose value is a name or an expression gets the same spacing as a literal. */
    @Test
    public void caseLabelsOfNamesAreSpaced() throws Exception
    {
        // One label names a constant and the other holds an expression, both written with odd
        // spacing.
        project("p/A.java", "package p;\nclass A {\n  static final int K = 2;\n"
            + "  void f(int a) { switch (a) { case    K   : a++; case   K+1: break; } }\n}\n");
        // Default options, so case labels sit at twelve columns inside f's switch.
        String out = format(file("p/A.java"), _cpl.getApplication().getJavelin().getFormattingOptions());
        // "case    K   :" must lose its extra blanks and "K+1" gain blanks around the plus.
        assertTrue(out, out.contains("\n            case K:\n") && out.contains("\n            case K + 1:\n"));
    }

    /** A CPL over dir/src holding the given files (path, text, ...), with rt.jar as its boot classes. */
    private void project(String... pathsAndTexts) throws Exception
    {
        // A new Javelin for each project, so option changes stay within one test.
        IJavelin javelin = ClientUtils.createJavelin();
        IApplication app = javelin.createApplication("refmt");
        _cpl = app.createCPL("refmt");
        // Boot classes come from the JDK jar so java.lang and java.util resolve.
        _cpl.initializeBinaryPaths(Collections.singletonList(FS.getIFile(new File(TestJdk.RT_JAR))));
        // path("") is dir/src, the root under which every relative path given below is placed.
        _cpl.setSourcePaths(new IFile[] { path("") });
        Set<IFile> files = new HashSet<IFile>();
        // Arguments must come in pairs: even indexes are paths relative to src and odd indexes
        // their texts; an odd count runs past the array.
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            File f = new File(dir.getRoot(), "src/" + pathsAndTexts[i]);
            // Parent directories are created so nested package folders such as p or q exist before
            // writing.
            f.getParentFile().mkdirs();
            // The text is written as UTF-8 bytes.
            Files.write(f.toPath(), pathsAndTexts[i + 1].getBytes("UTF-8"));
            files.add(FS.getIFile(f));
        }
        // The files are added to the CPL in one call once all are on disk.
        _cpl.addSourceFiles(files);
        // The client is made last, after the CPL holds its sources.
        _client = ClientUtils.get(app);
    }

    private IFile path(String path)
    {
        // Maps a path relative to src onto the temporary folder, the same mapping project uses
        // when writing.
        return FS.getIFile(new File(dir.getRoot(), "src/" + path));
    }

    private ISourceFile file(String path)
    {
        // The source file of the current CPL at that path.
        return _cpl.getSourceFile(path(path));
    }

    private CodeHelper helper(String path)
    {
        // The file is checked first; the locator from that check is what the code helper is made
        // from.
        ILocator locator = _client.checkSourceFile(file(path), null);
        return _client.getCodeHelper(locator, _cpl);
    }

    /** Runs the action on p/A.java, then on q/B.java as the result asks for its dependants. */
    private List<FileEdits> refactor(CodeHelper helper, RefactorAction action, IOptions options) throws Exception
    {
        // p/A.java is the authoring file and q/B.java the dependant, as the A/B/C tests lay them
        // out.
        return refactor(helper, action, options, "p/A.java", "q/B.java");
    }

    /** Runs the action on the authoring file, then on the dependant as the result asks. */
    private List<FileEdits> refactor(CodeHelper helper, RefactorAction action, IOptions options, String authoringPath,
        String dependant) throws Exception
    {
        // The same authoring file is passed to the follow-up actions as well.
        IFile authoring = path(authoringPath);
        List<FileEdits> edits = new ArrayList<FileEdits>();
        RefactorResult result = helper.refactor(action, authoring, options);
        // The authoring file's edits come first in the list, so the tests' indexes start there.
        for (FileEdits e : result.getFileEdits())
            edits.add(e);
        // Each follow-up pair carries an action and its options; it runs through a fresh helper
        // for the dependant, and its edits are appended after the authoring ones.
        for (Pair<RefactorAction, IOptions> dep : result.getActionsAndOptions())
            for (FileEdits e : helper(dependant).refactor(dep.f, authoring, dep.s).getFileEdits())
                edits.add(e);
        return edits;
    }

    /** Applies the edits, which are offsets into text, from the last to the first. */
    private static String apply(String text, FileEdits edits)
    {
        // Builds a list sorted by descending offset by inserting each edit ahead of the first one
        // whose offset is not greater; among equal offsets the later edit goes first.
        List<StructureHelper.EditInfo> list = new ArrayList<StructureHelper.EditInfo>();
        for (StructureHelper.EditInfo e : edits.getEdits()) {
            int i = 0;
            // Example: with edits at 5 and 20, the one at 20 comes first, so replacing it does not
            // move offset 5.
            while (i < list.size() && list.get(i)._offset > e._offset)
                i++;
            list.add(i, e);
        }
        StringBuilder sb = new StringBuilder(text);
        // Applied from the highest offset down, each edit's offset still points into the original
        // text.
        for (StructureHelper.EditInfo e : list)
            sb.replace(e._offset, e._offset + e._deleteSize, e._insertText);
        return sb.toString();
    }

    private static String apply(String text, StructureHelper.EditInfo e)
    {
        // One edit against the original text: _deleteSize characters at _offset are replaced by
        // _insertText.
        return text.substring(0, e._offset) + e._insertText + text.substring(e._offset + e._deleteSize);
    }

    /** Reformats the whole file and applies the changes as an editor does, one by one. */
    private static String format(ISourceFile file, IOptions options) throws Exception
    {
        // The range is the whole current text, from 0 to its length.
        return format(file, options, 0, file.getText().getText().length());
    }

    /** Reformats the range [start, end) of the file and applies the changes. */
    private static String format(ISourceFile file, IOptions options, int start, int end) throws Exception
    {
        // The formatter works against the Editor, which starts from the file's text and changes as
        // each change is applied.
        Editor editor = new Editor(file.getText().getText());
        // reformatDocument takes a start and a length, so the end is turned into end - start.
        ISourceFormatter formatter = file.reformatDocument(start, end - start, options, editor);
        for (int i = 0; i < formatter.size(); i++) {
            ISourceFormatter.Change c = formatter.getChange(i);
            // Applied in order, each at its offset, replacing getRemovalLength characters.
            editor._text.replace(c.getOffset(), c.getOffset() + c.getRemovalLength(), c.getInsertionText());
            // Called after each change is in the text and before the next is fetched, as an editor
            // does.
            formatter.reflectChange(i);
        }
        return editor._text.toString();
    }

    /** The editor's text as the changes are applied to it (no tabs). */
    private static final class Editor implements IColumnCounter
    {
        /**
         * Holds the text as changed so far; format, the whitespace test and each method below
         * share it.
         */
        final StringBuilder _text;

        Editor(String text)
        {
            _text = new StringBuilder(text);
        }

        public int columnFromOffset(int offset, int tabWidth)
        {
            // Counts one column per character back to the previous newline. Example: in "ab\ncd",
            // offset 4 gives lastIndexOf at 2, so column 4 - 3 = 1; at offset 0 lastIndexOf yields
            // -1 and the column is 0.
            return offset - (_text.lastIndexOf("\n", offset - 1) + 1);
        }

        public ITextBuffer getTextBuffer()
        {
            // Made fresh from the current text on every call, so it shows every change applied so
            // far.
            return new StringTextBuffer(_text.toString());
        }

        public String indentString(int targetColumns, int tabUse)
        {
            // Same as starting from column 0.
            return indentString(targetColumns, tabUse, 0);
        }

        public String indentString(int targetColumns, int tabUse, int currentColumn)
        {
            // Only spaces, one for each column from currentColumn up to targetColumns; if the
            // current column is already at or past the target the result is empty.
            StringBuilder sb = new StringBuilder();
            for (int i = currentColumn; i < targetColumns; i++)
                sb.append(' ');
            return sb.toString();
        }

        public boolean offsetBeginsOwnLine(int offset)
        {
            // True when everything from the line's start up to offset is whitespace, including
            // when offset is at the line's start.
            return _text.substring(offset - columnFromOffset(offset, 0), offset).trim().length() == 0;
        }
    }
}
