package javelin.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bea.compiler.ITextBuffer;
import com.bea.compiler.formatting.IColumnCounter;
import com.bea.compiler.formatting.ISourceFormatter;
import com.bea.compiler.options.IOptions;
import com.bea.languages.formatting.SourceFormatter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlCodeFormatterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private XmlTestProject _project;

    @After
    public void close() {
        if (_project != null)
            _project.close();
    }

    /**
     * J33: a namespaced document with prefixed element names is re-indented, its attribute quotes
     * (namespace declarations included) follow the quote option, and its prolog (declaration,
     * doctype, comment, each on its own line) stays as it is.
     */
    @Test
    public void reformatsNamespacedDocument() throws Exception {
        _project = new XmlTestProject(dir.getRoot(), "a.xml",
            "<?xml version=\"1.0\"?>\n<!DOCTYPE p:a>\n<!-- c -->\n<p:a xmlns:p=\"urn:p\" b=\"1\">\n<p:c>\n<d/>\n</p:c>\n</p:a>\n");
        XmlSourceFile file = _project.file("a.xml");
        IOptions options = _project.cpl.getApplication().getJavelin().getFormattingOptions();
        options.getOption("xml.inside.quotes").setValue("xml.inside.single");
        ColumnCounter document = new ColumnCounter(file.getText());

        SourceFormatter formatter = (SourceFormatter)file.reformatDocument(0, document._text.getSize(), options,
            document);

        assertFalse(formatter.getErrorMessage(), formatter.isAborted());
        document.apply(formatter);
        assertEquals("<?xml version=\"1.0\"?>\n<!DOCTYPE p:a>\n<!-- c -->\n<p:a xmlns:p='urn:p' b='1'>\n    <p:c>\n        <d />\n    </p:c>\n</p:a>\n",
            document._text.getText());
    }

    /**
     * The document being formatted (without tabs), edited change by change as a client applies
     * them: later changes read their columns from the edited text.
     */
    static final class ColumnCounter implements IColumnCounter {
        ITextBuffer _text;
        ColumnCounter(ITextBuffer text) {
            _text = text;
        }
        void apply(SourceFormatter formatter) {
            for (int i = 0; i < formatter.size(); i++) {
                ISourceFormatter.Change c = formatter.getChange(i);
                _text = _text.createTextBuffer(c.getOffset(), c.getRemovalLength(), c.getInsertionText());
                formatter.reflectChange(i);
            }
        }
        public int columnFromOffset(int offset, int tabWidth) {
            int col = 0;
            while (offset - col > 0 && _text.getChar(offset - col - 1) != '\n')
                col++;
            return col;
        }
        public ITextBuffer getTextBuffer() {
            return _text;
        }
        public String indentString(int targetColumns, int tabUse) {
            return indentString(targetColumns, tabUse, 0);
        }
        public String indentString(int targetColumns, int tabUse, int currentColumn) {
            StringBuilder sb = new StringBuilder();
            for (int i = currentColumn; i < targetColumns; i++)
                sb.append(' ');
            return sb.toString();
        }
        public boolean offsetBeginsOwnLine(int offset) {
            return columnFromOffset(offset, 4) == 0 || _text.getText(offset - columnFromOffset(offset, 4),
                columnFromOffset(offset, 4)).trim().length() == 0;
        }
    }
}
