package javelin.java;

import static org.junit.Assert.assertEquals;

import com.bea.compiler.IApplication;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.client.ClientUtils;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.compiler.formatting.IColumnCounter;
import com.bea.compiler.formatting.ISourceFormatter;
import com.bea.compiler.options.IOptions;
import com.bea.compiler.refactoring.FileEdits;
import com.bea.compiler.refactoring.RefactorAction;
import com.bea.compiler.refactoring.RefactorResult;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javelin.TestJdk;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import workshop.util.filesystem.FS;

public class ReformatRefactorTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private ClientUtils.I _client;
    private ICPL _cpl;

    @After
    public void close()
    {
        if (_client != null)
            _client.closeAndWait();
    }

    /** A CPL over dir/src holding the given files (path, text, path, text, ...), rt.jar as boot classes. */
    private void project(String... pathsAndTexts) throws Exception
    {
        IJavelin javelin = ClientUtils.createJavelin();
        IApplication app = javelin.createApplication("refmt");
        _cpl = app.createCPL("refmt");
        _cpl.initializeBinaryPaths(Collections.singletonList(FS.getIFile(new File(TestJdk.RT_JAR))));
        File src = new File(dir.getRoot(), "src");
        _cpl.setSourcePaths(new IFile[] { FS.getIFile(src) });
        Set<IFile> files = new HashSet<IFile>();
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            File f = new File(src, pathsAndTexts[i]);
            f.getParentFile().mkdirs();
            Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            w.write(pathsAndTexts[i + 1]);
            w.close();
            files.add(FS.getIFile(f));
        }
        _cpl.addSourceFiles(files);
        _client = ClientUtils.get(app);
    }

    private ISourceFile file(String path)
    {
        return _cpl.getSourceFile(FS.getIFile(new File(dir.getRoot(), "src/" + path)));
    }

    private CodeHelper helper(String path)
    {
        ILocator loc = _client.checkSourceFile(file(path), null);
        return _client.getCodeHelper(loc, _cpl);
    }

    @Test
    public void explore() throws Exception
    {
        project("p/A.java", "package p;\npublic class A {\n  public A() {}\n  A next;\n}\n",
                "q/B.java", "package q;\nimport p.A;\nclass B {\n  A a = new A();\n  p.A b;\n}\n");
        CodeHelper ch = helper("p/A.java");
        List<RefactorAction> actions = ch.getRefactoringActions(24);
        System.out.println(actions);
        for (RefactorAction a : actions) System.out.println(a.getID());
        RefactorAction rename = actions.get(1);
        com.bea.languages.java.refactoring.JavaRenameOptions o = (com.bea.languages.java.refactoring.JavaRenameOptions)ch.getRefactoringOptions(rename);
        System.out.println(o.getOriginalName());
        o.setNewName("p.C");
        RefactorResult r = ch.refactor(rename, file("p/A.java").getIFile(), o);
        dump(r);
        for (com.bea.compiler.Pair<RefactorAction, IOptions> pr : r.getActionsAndOptions()) {
            RefactorResult r2 = helper("q/B.java").refactor(pr.f, file("p/A.java").getIFile(), pr.s);
            dump(r2);
        }
    }

    @Test
    public void exploreMove() throws Exception
    {
        project("p/A.java", "package p;\npublic class A {\n  public A() {}\n  A next;\n}\n",
                "q/B.java", "package q;\nimport p.A;\nclass B {\n  A a = new A();\n  p.A b;\n}\n");
        CodeHelper ch = helper("p/A.java");
        List<RefactorAction> actions = ch.getRefactoringActions(0);
        System.out.println(actions);
        RefactorAction move = actions.get(0);
        IOptions o = ch.getRefactoringOptions(move);
        o.getOption(com.bea.compiler.refactoring.MoveFileOptions.NEW_FILE).setValue(FS.getIFile(new File(dir.getRoot(), "src/r/A.java")));
        RefactorResult r = ch.refactor(move, file("p/A.java").getIFile(), o);
        dump(r);
        for (com.bea.compiler.Pair<RefactorAction, IOptions> pr : r.getActionsAndOptions()) {
            RefactorResult r2 = helper("q/B.java").refactor(pr.f, file("p/A.java").getIFile(), pr.s);
            dump(r2);
        }
    }

    @Test
    public void exploreFormat() throws Exception
    {
        String text = "package p;\nimport java.util.List;\nimport java.io.File;\npublic class A{\nint x=1;\n  void f(int a){if(a>0){x=a+1;}else{x=0;}\n for(int i=0;i<a;i++) f(i);}\n}\n";
        project("p/A.java", text);
        ISourceFile sf = file("p/A.java");
        sf.load(new java.io.StringReader(text));
        IOptions options = _cpl.getApplication().getJavelin().getFormattingOptions();
        System.out.println(format(sf, options));
        options.getOption("java.braces.methodDecl").setValue("java.braces.cuddled");
        options.getOption("java.braces.if").setValue("java.braces.cuddled");
        options.getOption("text.general.indent_columns").setValue(2);
        options.getOption("java.spaces.beforeParen.if").setValue(false);
        System.out.println(format(sf, options));
    }

    /** Reformats the whole file with options and applies the changes as an editor would. */
    static String format(ISourceFile sf, IOptions options) throws Exception
    {
        ColumnCounter text = new ColumnCounter(sf.getText().getText());
        ISourceFormatter f = sf.reformatDocument(0, text._text.length(), options, text);
        for (int i = 0; i < f.size(); i++) {
            ISourceFormatter.Change c = f.getChange(i);
            text._text.replace(c.getOffset(), c.getOffset() + c.getRemovalLength(), c.getInsertionText());
            f.reflectChange(i);
        }
        return text._text.toString();
    }

    /** The editor's text as changes are applied to it; no tabs. */
    static final class ColumnCounter implements IColumnCounter
    {
        final StringBuilder _text;
        ColumnCounter(String text)
        {
            _text = new StringBuilder(text);
        }
        public int columnFromOffset(int offset, int tabWidth)
        {
            return offset - (_text.lastIndexOf("\n", offset - 1) + 1);
        }
        public ITextBuffer getTextBuffer()
        {
            return new javelin.text.StringTextBuffer(_text.toString());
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

    static void dump(RefactorResult r) {
        for (FileEdits fe : r.getFileEdits()) {
            System.out.println(fe.getFileType() + " " + fe.getFile() + " from " + fe.getOriginalFile());
            for (StructureHelper.EditInfo e : fe.getEdits())
                System.out.println("  " + e._offset + " -" + e._deleteSize + " +" + e._insertText);
        }
    }
}
