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
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.formatting.IColumnCounter;
import com.bea.compiler.formatting.ISourceFormatter;
import com.bea.compiler.options.IOptions;
import com.bea.compiler.options.InvalidOptionValueException;
import com.bea.compiler.refactoring.FileEdits;
import com.bea.compiler.refactoring.MoveFileOptions;
import com.bea.compiler.refactoring.RefactorAction;
import com.bea.compiler.refactoring.RefactorResult;
import com.bea.languages.java.ast.ICompilationUnit;
import com.bea.languages.java.refactoring.JavaRenameOptions;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javelin.TestJdk;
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
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private ClientUtils.I _client;
    private ICPL _cpl;

    private static final String BAD = "package p;\nimport java.util.List;\nimport java.io.File;\n"
        + "public class A{\nint x, y[];\n\n  void f(int a){if(a>0){x=a+ +1;}else{x=0;}\n while(a>0) a--;\n"
        + " switch(a){case 1: a++; default:}}\n}\n";

    private static final String A = "package p;\npublic class A {\n  public A() {}\n  A next;\n  C c;\n}\n";
    private static final String B = "package q;\nimport p.*;\nclass B extends A {\n  B() { super(); }\n"
        + "  A a = new A();\n  p.A b;\n}\n";
    private static final String C = "package p;\npublic class C {}\n";

    @After
    public void close()
    {
        if (_client != null)
            _client.closeAndWait();
    }

    /** A badly laid out class reformats (whole document, default options) to the expected text. */
    @Test
    public void reformatsBadlyLaidOutClass() throws Exception
    {
        project("p/A.java", BAD);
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
        project("p/A.java", BAD);
        IOptions options = _cpl.getApplication().getJavelin().getFormattingOptions();
        options.getOption("java.braces.methodDecl").setValue("java.braces.cuddled_with_space");
        options.getOption("text.general.indent_columns").setValue(Integer.valueOf(2));
        options.getOption("java.spaces.beforeParen.if").setValue(Boolean.FALSE);
        options.getOption("java.spaces.aroundOperator.arithmetic").setValue(Boolean.FALSE);
        options.getOption("java.other.blocks.convertNestedStatements").setValue(Boolean.TRUE);
        options.getOption("java.braces.while").setValue("java.braces.indented2");
        options.getOption("java.other.case.blocks").setValue(Boolean.TRUE);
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
        IJavelin javelin = ClientUtils.createJavelin();
        IOptions options = javelin.getFormattingOptions();
        assertEquals(javelin.getJavaLanguage().getFormattingOptions().getString("java.braces.class"),
            options.getString("java.braces.class"));
        assertTrue(options.getSampleText("java.braces").startsWith("public abstract class Braces"));

        options.getOption("java.braces.class").setValue("java.braces.indented");
        IOptions saved = options.cloneOptions();
        try {
            saved.getOption("text.general.indent_columns").setValue(Integer.valueOf(0));
            fail("0 is below the minimum indent");
        } catch (InvalidOptionValueException expected) {
        }
        assertEquals("java.braces.indented", saved.getString("java.braces.class"));
        assertEquals(4, saved.getInteger("text.general.indent_columns"));
    }

    /** A parsed unit prints back as laid-out source. */
    @Test
    public void printsAst() throws Exception
    {
        project("p/A.java", "package p;\nclass A {\n  void f(int a) { do { a--; } while (a > 0); "
            + "try { f(a); } finally { a = 0; } }\n}\n");
        JavaAstPrinter printer = new JavaAstPrinter();
        printer.formatUnit((ICompilationUnit)file("p/A.java").getAst().getRoot());
        assertEquals("package p;\n\nclass A\n{\n    void f(int a)\n    {\n        do\n        {\n"
            + "            a--;\n        }\n\n        while (a > 0);\n        try\n        {\n"
            + "            f(a);\n        }\n        finally\n        {\n            a = 0;\n        }\n"
            + "    }\n\n}\n", printer.getOutput());
    }

    /**
     * A snippet checked as if inserted into a method body gives diagnostics, identifier info
     * and completions at its own offsets, and leaves the file alone.
     */
    @Test
    public void checksSnippet() throws Exception
    {
        String text = "package p;\npublic class A {\n  int count;\n  void f() {\n  }\n}\n";
        project("p/A.java", text);
        ISourceFile sf = file("p/A.java");
        DisconnectedTextHelper helper = _client.getDisconnectedTextHelper(sf, _client.checkSourceFile(sf, null).getAst());
        int at = text.indexOf("  }");

        List<Diagnostic> diags = helper.getDiagnostics(false, "int y = count + missing;", at);
        assertEquals(1, diags.size());
        assertEquals(at + 1 + "int y = count + ".length(), diags.get(0).getStartingOffset());

        CodeHelper.IdentifierInfo info = helper.getIdentifierInfo("count", at, 5);
        assertEquals(CodeHelper.InfoType.FIELD, info.getInfoType());
        assertEquals(text.indexOf("count"), info.getOffset());

        List<String> names = new ArrayList<String>();
        for (CodeHelper.CompletionInfo c : helper.getCompletions("this.", at, '.', 5).getCompletionList())
            names.add(c.getID());
        assertTrue(names.toString(), names.contains("count"));
        helper.delete();
        assertEquals(text, sf.getText().getText());
    }

    /**
     * Renaming the top-level type edits its declaration and every reference, in both files;
     * super(...) and the name an on-demand import resolves stay.
     */
    @Test
    public void renamesType() throws Exception
    {
        project("p/A.java", A, "q/B.java", B, "p/C.java", C);
        CodeHelper helper = helper("p/A.java");
        RefactorAction rename = helper.getRefactoringActions(A.indexOf("A {")).get(1);
        JavaRenameOptions options = (JavaRenameOptions)helper.getRefactoringOptions(rename);
        options.setNewName("p.Renamed");

        List<FileEdits> edits = refactor(helper, rename, options);
        assertEquals(FileEdits.FileType.DELETE, edits.get(0).getFileType());
        assertEquals(FileEdits.FileType.COPY, edits.get(1).getFileType());
        assertEquals(path("p/Renamed.java"), edits.get(1).getFile());
        assertEquals(path("p/A.java"), edits.get(1).getOriginalFile());
        assertEquals(path("p/Renamed.java"), edits.get(2).getFile());
        assertEquals("package p;\npublic class Renamed {\n  public Renamed() {}\n  Renamed next;\n  C c;\n}\n",
            apply(A, edits.get(2)));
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
        RefactorAction move = helper.getRefactoringActions(0).get(0);
        IOptions options = helper.getRefactoringOptions(move);
        options.getOption(MoveFileOptions.NEW_FILE).setValue(path("r/A.java"));

        List<FileEdits> edits = refactor(helper, move, options);
        assertEquals(path("r/A.java"), edits.get(1).getFile());
        assertEquals("package r;\nimport p.C;\npublic class A {\n  public A() {}\n  A next;\n  C c;\n}\n",
            apply(A, edits.get(2)));
        assertEquals("package q;\nimport r.A;\nimport p.*;\nclass B extends A {\n  B() { super(); }\n"
            + "  A a = new A();\n  r.A b;\n}\n", apply(B, edits.get(3)));
    }

    /** A CPL over dir/src holding the given files (path, text, ...), with rt.jar as its boot classes. */
    private void project(String... pathsAndTexts) throws Exception
    {
        IJavelin javelin = ClientUtils.createJavelin();
        IApplication app = javelin.createApplication("refmt");
        _cpl = app.createCPL("refmt");
        _cpl.initializeBinaryPaths(Collections.singletonList(FS.getIFile(new File(TestJdk.RT_JAR))));
        _cpl.setSourcePaths(new IFile[] { path("") });
        Set<IFile> files = new HashSet<IFile>();
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            File f = new File(dir.getRoot(), "src/" + pathsAndTexts[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), pathsAndTexts[i + 1].getBytes("UTF-8"));
            files.add(FS.getIFile(f));
        }
        _cpl.addSourceFiles(files);
        _client = ClientUtils.get(app);
    }

    private IFile path(String path)
    {
        return FS.getIFile(new File(dir.getRoot(), "src/" + path));
    }

    private ISourceFile file(String path)
    {
        return _cpl.getSourceFile(path(path));
    }

    private CodeHelper helper(String path)
    {
        ILocator locator = _client.checkSourceFile(file(path), null);
        return _client.getCodeHelper(locator, _cpl);
    }

    /** Runs the action on p/A.java, then on q/B.java as the result asks for its dependants. */
    private List<FileEdits> refactor(CodeHelper helper, RefactorAction action, IOptions options) throws Exception
    {
        IFile authoring = path("p/A.java");
        List<FileEdits> edits = new ArrayList<FileEdits>();
        RefactorResult result = helper.refactor(action, authoring, options);
        for (FileEdits e : result.getFileEdits())
            edits.add(e);
        for (Pair<RefactorAction, IOptions> dep : result.getActionsAndOptions())
            for (FileEdits e : helper("q/B.java").refactor(dep.f, authoring, dep.s).getFileEdits())
                edits.add(e);
        return edits;
    }

    /** Applies the edits, which are offsets into text, from the last to the first. */
    private static String apply(String text, FileEdits edits)
    {
        List<StructureHelper.EditInfo> list = new ArrayList<StructureHelper.EditInfo>();
        for (StructureHelper.EditInfo e : edits.getEdits()) {
            int i = 0;
            while (i < list.size() && list.get(i)._offset > e._offset)
                i++;
            list.add(i, e);
        }
        StringBuilder sb = new StringBuilder(text);
        for (StructureHelper.EditInfo e : list)
            sb.replace(e._offset, e._offset + e._deleteSize, e._insertText);
        return sb.toString();
    }

    /** Reformats the whole file and applies the changes as an editor does, one by one. */
    private static String format(ISourceFile file, IOptions options) throws Exception
    {
        Editor editor = new Editor(file.getText().getText());
        ISourceFormatter formatter = file.reformatDocument(0, editor._text.length(), options, editor);
        for (int i = 0; i < formatter.size(); i++) {
            ISourceFormatter.Change c = formatter.getChange(i);
            editor._text.replace(c.getOffset(), c.getOffset() + c.getRemovalLength(), c.getInsertionText());
            formatter.reflectChange(i);
        }
        return editor._text.toString();
    }

    /** The editor's text as the changes are applied to it (no tabs). */
    private static final class Editor implements IColumnCounter
    {
        final StringBuilder _text;

        Editor(String text)
        {
            _text = new StringBuilder(text);
        }

        public int columnFromOffset(int offset, int tabWidth)
        {
            return offset - (_text.lastIndexOf("\n", offset - 1) + 1);
        }

        public ITextBuffer getTextBuffer()
        {
            return new StringTextBuffer(_text.toString());
        }

        public String indentString(int targetColumns, int tabUse)
        {
            return indentString(targetColumns, tabUse, 0);
        }

        public String indentString(int targetColumns, int tabUse, int currentColumn)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = currentColumn; i < targetColumns; i++)
                sb.append(' ');
            return sb.toString();
        }

        public boolean offsetBeginsOwnLine(int offset)
        {
            return _text.substring(offset - columnFromOffset(offset, 0), offset).trim().length() == 0;
        }
    }
}
