/*
 * Creates the output files that annotation processors request and places them below the
 * environment's class or source root. Binary, class and text files are written only in the
 * GENERATE phase. In any other phase a warning goes to the messager and a dummy stream or writer
 * is returned, so processor output has no effect. Paths are built from the root, the package with
 * dots turned into separator characters, and the relative path, and parent directories are created
 * first. Source files go to JavaSourceFilePrintWriter, which buffers into a StringWriter, with no
 * phase check here.
 */
package javelin.mirror.apt;

import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.apt.Filer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javelin.util.FileSystemUtil;

class FilerImpl implements Filer {
    private final AnnotationProcessorEnvironmentImpl _env;
    
    public FilerImpl(AnnotationProcessorEnvironmentImpl env ) {
        _env = env;
    }
    
    public OutputStream createBinaryFile( Location loc, String pkg, File relativePath ) throws IOException {
        if ( _env.getPhase() != AnnotationProcessorEnvironmentImpl.Phase.GENERATE ) {
            _env.getMessager().printWarning( "APT phase is "+_env.getPhase().toString()+". Ignoring binary file creation.");
            return new DummyOutputStream();
        }
        // CLASS_TREE selects the binary root and any other location selects the source root.
        // Either root must be non-null here, unlike createTextFile, which falls back to the
        // working directory. For example, package a.b and path x.bin under root R give
        // R/a/b/x.bin.
        File f = (Filer.Location.CLASS_TREE == loc) ? _env.getBinaryRoot().getFile() : _env.getSourceRoot().getFile();
        if ( pkg != null )
            f = new File( f, pkg.replace( '.', File.separatorChar ) );
        f = new File( f, relativePath.getPath() );

        // must create parent dirs
        File parent = f.getParentFile();
        FileSystemUtil.mkdirs( parent );

        // Opening the stream creates the file, or truncates an existing one.
        return new FileOutputStream( f );
    }


    public OutputStream createClassFile( String name ) throws IOException {
        if ( _env.getPhase() != AnnotationProcessorEnvironmentImpl.Phase.GENERATE ) {
            _env.getMessager().printWarning( "APT phase is "+_env.getPhase().toString()+". Ignoring class file creation.");
            return new DummyOutputStream();
        }
        // The class file goes below the class output root, as CLASS_TREE files do.
        return createBinaryFile( Filer.Location.CLASS_TREE, null, new File( name.replace( '.', File.separatorChar ) + ".class" ) );
    }


    /**
     * Creates a writer for a new Java source file.
     * @param name name of the source file
     * @return A newly created source file, ready to be written
     * @throws IOException
     */
    public PrintWriter createSourceFile( String name ) throws IOException {
        // The writer gets the source name and the environment. It is not passed through the phase
        // gate that the other create methods use.
        return new JavaSourceFilePrintWriter( name, new StringWriter(), _env );
    }


    public PrintWriter createTextFile( Location loc, String pkg, File relpath, String charsetName ) throws IOException {
        if ( _env.getPhase() != AnnotationProcessorEnvironmentImpl.Phase.GENERATE ) {
            _env.getMessager().printWarning( "APT phase is "+_env.getPhase().toString()+". Ignoring text file creation.");
            return new DummyPrintWriter();
        }

        // For either tree a null root, and for any other location the whole path, resolves
        // relative to the working directory.
        File f = null;
        if (Filer.Location.CLASS_TREE == loc) {
            IFile root = _env.getBinaryRoot(); 
            f = (root == null) ? new File(".") : root.getFile();
        }
        else if (Filer.Location.SOURCE_TREE == loc) {
            IFile root = _env.getSourceRoot();
            f = (root == null) ? new File(".") : root.getFile();
        }
        else {
            // default to the current working directory
            f = new File(".");
        }
        if ( pkg != null ) {
            f = new File( f, pkg.replace( '.', File.separatorChar ) );
        }
        f = new File( f, relpath.getPath() );

        // must create parent dirs
        File parent = f.getParentFile();
        FileSystemUtil.mkdirs( parent );

        // A null charset uses the PrintWriter default encoding. An unsupported charset name makes
        // the constructor throw UnsupportedEncodingException.
        return charsetName == null ? new PrintWriter( f ) : new PrintWriter( f, charsetName );
    }
}
