/*
 * Reads a jar archive as a binary root: the file is opened as a ZipFile when the object is built,
 * and a failed open leaves it null, after which lookups return empty or false and stream requests
 * throw IOException. Its class entry names, minus directories and anonymous or local class files,
 * are handed to the application with an iterator yielding this Jar, to populate, depopulate or
 * rebuild the type system, or to outdate files depending on eclipsed types. Errors thrown by a
 * closed zip become empty results, false or IOException.
 */
package javelin;

import com.bea.compiler.IJavelinFile;
import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Jar extends BinaryRoot
{
    private ZipFile _zipFile;
    
    public Jar ( CPL cpl, IFile ifile )
    {
        super( cpl, ifile );
        
        try {
            // An open failure is only printed; the constructor still returns, with _zipFile left
            // null.
            _zipFile = new ZipFile( ifile.getFile( ) );
        }
        catch ( IOException ioe ) {
            ioe.printStackTrace( );
        }
    }

    public boolean isArchive ( )
    {
        return true;
    }
    
    public void createTypes()
    {
    	// An InternalError raised while reading the archive is swallowed here rather than passed
    	// to the caller.
    	try {
    		populateTypeSystem( );
    	}
    	catch ( InternalError ie ) {
    		// The zip file may have been closed.
    	}
    }

    public void createTypesWithDependencies(final Set outdatedSourceFiles)
    {
        List<String> filenames = getAllClassFilenames();
        // Unlike createTypes, this path also hands the caller's outdated-file set to the
        // application.
        _cpl._app.populateTypeSystemWithBouncyJars(_cpl, 
                filenames,
                new MyDirEntryIterator(),
                outdatedSourceFiles);
    }
    
    public void outdateEclipsedDependencies(final Set outdatedFiles)
    {
        List<String> filenames = getAllClassFilenames( );
        _cpl._app.handleEclipsedTypesForBouncyJars( _cpl, 
		        filenames,
		        new MyDirEntryIterator( ),
		        outdatedFiles );
    }
    
    private List<String> getAllClassFilenames()
    {
    	if ( _zipFile == null )
            return Collections.emptyList();

    	try 
    	{
	        // Sized by the total entry count, an upper bound on how many names can be kept.
	        List<String> filenames = new ArrayList<String>(_zipFile.size());
	        Enumeration e = _zipFile.entries();
	        
	        while(e.hasMoreElements())
	        {
	            ZipEntry entry = (ZipEntry)e.nextElement();
	            if(entry.isDirectory())
	                continue;
	            String name = entry.getName();
	            if(!name.endsWith(".class"))
	                continue;
	            
	            // Let's try to see if this fileName is a Anonymous inner
	            // class or a Local class, in both cases $ followed by \d exists            
	            int dollarIndex = name.indexOf('$');
	            // By this test Outer$1.class is dropped while Outer$Inner.class stays in the list.
	            if(dollarIndex != -1)
	            {
	                char c = (char)name.charAt(dollarIndex + 1);
	                if(Character.isDigit(c))
	                    continue;
	            }
	            filenames.add(name);        
	        }
	    
	        return filenames;
    	}
    	catch ( InternalError ie ) {
    		// A closed archive yields no names rather than an error.
    		return Collections.emptyList( );
    	}
    	catch ( IllegalStateException ise ) {
    		return Collections.emptyList( );
    	}
    }
    
    private void populateTypeSystem()
    {
        List<String> filenames = getAllClassFilenames();
        _cpl._app.populateTypeSystem(_cpl, 
                filenames,
                new MyDirEntryIterator());
    }
    
    public void delete ( final Set outdatedSourceFiles )
    {
        // Drop our forward dependencies and outdate every file that
        // depends on us.
        Set oldDeps = _cpl._app.getForwardDependencies(this);
        // Forward dependencies are removed first, then every file depending on this jar is added
        // to the caller's outdated set.
        Iterator iter = oldDeps.iterator();
        
        while (iter.hasNext()) 
        {
            IJavelinFile entry = (IJavelinFile)iter.next();
            _cpl._app.removeDependency(this, entry);
        }
        
        Set
        outdatedFiles
            = _cpl._app.getAntiDependencies( this );
        outdatedSourceFiles.addAll( outdatedFiles );

        // Names are read before close, because a closed zip yields no entries here; depopulation
        // then removes the types that came from them.
        List<String> filenames = getAllClassFilenames();
        _cpl._app.depopulateTypeSystem(_cpl, 
                filenames,
                new MyDirEntryIterator());

        close();//close the jar
    }
    
    public void reset() 
    {
        // The same name list is used to remove and then re-add the types, so the type system is
        // rebuilt from the current entries.
        List<String> filenames = getAllClassFilenames();
        _cpl._app.depopulateTypeSystem(_cpl, 
                filenames,
                new MyDirEntryIterator());
        
        _cpl._app.populateTypeSystem(_cpl, 
                filenames,
                new MyDirEntryIterator());
    }
    
    public InputStream getInputStreamForClass(final String path) 
            throws IOException 
    {
        try 
        {
	        if ( _zipFile == null ) 
	            throw new IOException("Could not open zip file: " + _ifile);
	        
	        ZipEntry zipEntry = _zipFile.getEntry(path);
	        
	        // A missing entry falls through to the IOException naming the path.
	        if (zipEntry != null) 
	        {
	            InputStream is = _zipFile.getInputStream(zipEntry);
	            return is;
	        }
        }
        catch ( InternalError ie ) {
        	// Then it was closed.
        	throw new IOException( "Could not open zip file: " + _ifile );
        }
        catch ( IllegalStateException ise ) {
        	throw new IOException( "Zip file closed" );
        }
        
        throw new IOException("Could not find input stream for path: " + path + 
                " in jar " + _ifile);
    }
    
    public boolean doesFileExist(final String path) 
    {
        try 
        {
	        if ( _zipFile == null )
	            return false;
	        
	        ZipEntry zipEntry = _zipFile.getEntry(path);
	        
	        if (zipEntry == null)
	            return false;
	        
	        return true;
        }
        catch (InternalError ie) {
        	//It was closed;
        	return false;
        }
        catch (IllegalStateException ise) {
        	//It was closed.
        	return false;
        }
    }
    
    public boolean doesDirectoryExist(String path) 
    {
        if ( _zipFile == null )
            return false;
        
        int pathLength = path.length();
        // A trailing slash is added so only entries inside that directory match; com/x becomes
        // com/x/ and matches com/x/Y.class but not com/xy/Z.class.
        if(path.charAt(pathLength - 1) != '/')
            path = path + '/';
        try {
        	Enumeration<? extends ZipEntry> e = _zipFile.entries();

        	// Entries are scanned until one has the prefix, so the cost grows with the archive
        	// size.
        	while (e.hasMoreElements()) {
        		ZipEntry ze = e.nextElement();
        		String name = ze.getName();

        		if (name.startsWith(path))
        			return true;
        	}

        	return false;
        }
        catch (InternalError ie) {
        	return false;
        }
        catch ( IllegalStateException ise ) {
        	return false;
        }
    }
    
    public void close() 
    {
        try 
        {
            // Errors from closing are ignored, and _zipFile stays set, so later lookups reach the
            // closed-zip handlers.
            if (_zipFile != null)
                _zipFile.close();
        }
        catch (IOException ioe) {}
    }
    
    /**
     * Yields this Jar on every call to next and never reports an end.
     */
    private class MyDirEntryIterator implements Iterator
    {
        public boolean hasNext()
        {
            return true;
        }
        
        public Object next()
        {
            return Jar.this;
        }
        
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

    }
}
