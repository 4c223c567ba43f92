package javelin.java;

import static org.junit.Assert.*;

import com.bea.compiler.IApplication;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.ClientUtils;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javelin.TestJdk;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import workshop.util.filesystem.FS;

/**
 * Editor services on a checked Java file, reached as an editor reaches them: ClientUtils,
 * getCodeHelper and getStructureHelper.
 */
public class JavaEditorServicesTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ClientUtils.I _client;
    private ICPL _cpl;
    private ISourceFile _file;
    private String _text;

    /** Compiles the one file p/A.java holding text in a CPL over rt.jar and checks it. */
    private ILocator check(String text) throws Exception
    {
        File dir = tmp.newFolder("src");
        File f = new File(dir, "p/A.java");
        f.getParentFile().mkdirs();
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write(text);
        w.close();
        _text = text;
        IJavelin javelin = ClientUtils.createJavelin();
        IApplication app = javelin.createApplication("editor");
        _cpl = app.createCPL("editor");
        _cpl.initializeBinaryPaths(Collections.singletonList(FS.getIFile(new File(TestJdk.RT_JAR))));
        _cpl.setSourcePaths(new IFile[] { FS.getIFile(dir) });
        _cpl.addSourceFiles(Collections.singleton(FS.getIFile(f)));
        _client = ClientUtils.get(app);
        _client.compile(_cpl, null);
        _client.synchronize();
        _file = _client.getSourceFile(FS.getIFile(f), _cpl);
        return _client.checkSourceFile(_file, null);
    }

    private CodeHelper code(String text) throws Exception
    {
        ILocator loc = check(text);
        return _client.getCodeHelper(loc, _cpl);
    }

    private int at(String s)
    {
        int i = _text.indexOf(s);
        assertTrue(s, i >= 0);
        return i;
    }

    @After
    public void close()
    {
        if (_client != null)
            _client.closeAndWait();
    }

    @Test
    public void tokenClassesNestedJavaDocAndTriggers() throws Exception
    {
        check("package p;\n/** @author x */\nclass A { int f = 1; String s = \"a\"; }\n");
        ITokenStream ts = _file.getTokenStream();
        ILanguage java = ts.getLanguage();
        assertEquals("java.keyword", java.getTokenClass(ts.getTokenAtOffset(at("class"), false)));
        assertEquals("java.identifier", java.getTokenClass(ts.getTokenAtOffset(at("A {"), false)));
        assertEquals("java.number", java.getTokenClass(ts.getTokenAtOffset(at("1;"), false)));
        assertEquals("java.string-literal", java.getTokenClass(ts.getTokenAtOffset(at("\"a\""), false)));
        IToken doc = ts.getTokenAtOffset(at("/**"), false);
        ILanguage javadoc = java.getNestedLanguage(doc);
        assertNotNull(javadoc);
        assertTrue(java.isPossibleCompletionChar('.'));
        assertTrue(javadoc.isPossibleCompletionChar('@'));
    }

    private static String formats(CodeHelper.ICompletionList list)
    {
        List<String> names = new ArrayList<String>();
        for (CodeHelper.CompletionInfo c : list.getCompletionList())
            names.add(c.format());
        return names.toString();
    }

    @Test
    public void completion() throws Exception
    {
        CodeHelper h = code("package p;\nclass A {\n  int field;\n  /** @au\n   * @param lo */\n  void m(String local) {\n"
                            + "    local.;\n    int x = lo;\n  }\n}\n");
        CodeHelper.ICompletionList members = h.getCompletionsWithWrappers(at("local.") + 6, '.');
        assertTrue(formats(members), formats(members).contains("int length ()"));
        int typed = at("lo;") + 2;
        CodeHelper.ICompletionList scope = h.getCompletionsWithWrappers(typed, 'o');
        String all = formats(scope);
        assertTrue(all, all.contains("local") && all.contains("field") && all.contains("m (") && all.contains("String"));
        assertEquals(at("lo;"), scope.getCompletionRange().start);
        assertEquals(typed, scope.getCompletionRange().end);
        int tag = at("@au") + 3;
        assertTrue(h.getCompletions(tag, 'u').toString(), h.getCompletions(tag, 'u').contains("author"));
        assertEquals(at("@au") + 1, h.getCompletionRange(tag).start);
        int param = at("@param ") + 7;
        CodeHelper.VariableInfo local = (CodeHelper.VariableInfo) h.getCompletionsWithWrappers(param, ' ').getCompletionList().get(0);
        assertTrue(local.format(), local.format().contains("local") && local.isParameterOrVariable());
        assertEquals(param, h.getCompletionRange(param + 2).start);
        assertEquals(param, h.getCompletionRange(param).start);
        assertEquals(param, h.getCompletionRange(param).end);
    }
}
