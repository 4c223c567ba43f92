package javelin.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bea.compiler.ICPL;
import com.bea.compiler.ICheckResult;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILanguage;
import com.bea.compiler.client.ClientUtils;
import com.bea.languages.xml.IXmlProcessor;
import com.bea.languages.xml.XmlExtensionLanguage;
import com.bea.wlw.filesystem.IFile;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlExtensionLanguageTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private XmlTestProject _project;

    @After
    public void close() {
        if (_project != null)
            _project.close();
    }

    /**
     * A file of an XML extension language is an XML source file of that language, and checking
     * it runs the language's processor.
     */
    @Test
    public void extensionFileIsCheckedByItsProcessor() throws Exception {
        IJavelin javelin = ClientUtils.createCommandLineJavelin(true);
        PoLanguage po = new PoLanguage(javelin);
        javelin.addLanguage(po);
        _project = new XmlTestProject(javelin, dir.getRoot(), "a.po", "<order/>");

        XmlSourceFile file = _project.file("a.po");
        _project.check("a.po");

        assertSame(po, file.getLanguage());
        assertEquals(file.getIFile(), po._checked.get(po._checked.size() - 1));
    }

    static final class PoLanguage extends XmlExtensionLanguage {
        final List<IFile> _checked = new ArrayList<IFile>();
        PoLanguage(IJavelin javelin) {
            super(javelin, "po");
        }
        public ILanguage.LanguageType getLanguageType() {
            return ILanguage.LanguageType.ROOT_ONLY;
        }
        public IXmlProcessor getProcessor(final IFile file, ICPL cpl) {
            return new IXmlProcessor() {
                public ICheckResult check(IXmlEnvironment env) {
                    _checked.add(file);
                    return null;
                }
                public Object getExtraInfo(IXmlEnvironment env, Object request, Object[] args) {
                    return null;
                }
                public void deleteSource() {
                }
            };
        }
    }
}
