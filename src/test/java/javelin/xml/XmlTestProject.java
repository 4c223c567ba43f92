package javelin.xml;

import com.bea.compiler.IApplication;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.client.ClientUtils;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import workshop.util.filesystem.FS;

/**
 * A CPL over a source directory holding the given files, in a command-line Javelin that loads the
 * XML language (autoload), compiled once as a client compiles it (schemas first).
 */
public final class XmlTestProject
{
    /** A schema for the namespace urn:po: order (attribute id) holding qty elements of type int. */
    public static final String PO_XSD =
        "<?xml version=\"1.0\"?>\n"
        + "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:po\"\n"
        + "    xmlns=\"urn:po\" elementFormDefault=\"qualified\">\n"
        + "  <xs:element name=\"order\">\n"
        + "    <xs:complexType>\n"
        + "      <xs:sequence><xs:element name=\"qty\" type=\"xs:int\" maxOccurs=\"unbounded\"/></xs:sequence>\n"
        + "      <xs:attribute name=\"id\" type=\"xs:string\"/>\n"
        + "    </xs:complexType>\n"
        + "  </xs:element>\n"
        + "</xs:schema>\n";

    public final ICPL cpl;
    public final ClientUtils.I client;
    private final File _dir;

    /** namesAndTexts: file name, text, file name, text, ... */
    public XmlTestProject(File dir, String... namesAndTexts) throws Exception
    {
        this(ClientUtils.createCommandLineJavelin(true), dir, namesAndTexts);
    }

    public XmlTestProject(IJavelin javelin, File dir, String... namesAndTexts) throws Exception
    {
        _dir = dir;
        IApplication app = javelin.createApplication("xmltest");
        cpl = app.createCPL("xml");
        cpl.initializeBinaryPaths(new ArrayList());
        cpl.setSourcePaths(new IFile[] { FS.getIFile(dir) });
        Set<IFile> files = new HashSet<IFile>();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            File f = new File(dir, namesAndTexts[i]);
            Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            w.write(namesAndTexts[i + 1]);
            w.close();
            files.add(FS.getIFile(f));
        }
        cpl.addSourceFiles(files);
        client = ClientUtils.get(app);
        client.compile(cpl, null);
        client.synchronize();
    }

    public XmlSourceFile file(String name)
    {
        return (XmlSourceFile)cpl.getSourceFile(FS.getIFile(new File(_dir, name)));
    }

    public ILocator check(String name)
    {
        return client.checkSourceFile((ISourceFile)file(name), null);
    }

    public void close()
    {
        client.closeAndWait();
    }
}
