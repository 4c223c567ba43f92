/*
 * Serves as the root node of an archive viewed as a directory tree: the archive file is held as
 * _fArchive, and most file-level queries are forwarded to it. Entry lookups go through a map from
 * ArPath to ArCacheData that populateCache builds on first use by walking the subclass's
 * getEntries once under cacheLock. It records each entry, its position in the enumeration and its
 * children, and creates parent directories that have no entry of their own. Two notifier items
 * hold the root weakly; their run methods drop the entry map or the cached directory flag so these
 * are rebuilt on next use.
 */
package workshop.util.filesystem.zip;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.IFileFilter;
import com.bea.wlw.filesystem.spi.CacheData;
import com.bea.wlw.filesystem.spi.InternalFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.ZipEntry;

import workshop.util.ExternalArraySet;
import workshop.util.filesystem.FS;
import workshop.util.filesystem.UsageNotifier;

public abstract class ArRootFile extends ArBaseFile
{
	protected InternalFile _fArchive;
	/**
	 * Built once in the constructor from the archive's name extension, its key and a trailing
	 * "!/", so it does not follow later changes to the archive's key.
	 */
	protected String _sArKey;
	
	/**
	 * Holds the root only through a WeakReference, so a pending item does not keep the root
	 * reachable; run discards the entry map and starts a fresh path set together under cacheLock.
	 */
	static class CacheDataNotifierItem extends UsageNotifier.Item 
	{
		Reference _root = null;

		CacheDataNotifierItem(ArRootFile root)
		{
			super(3000);
			_root = new WeakReference(root);
		}

		public void run()
		{
			ArRootFile r = (ArRootFile)_root.get();
			if(r != null)
			{
				synchronized(r.cacheLock)
				{
					r._mEntries = null;
					r._sCanonPath = new ExternalArraySet<ArRootFile.ArPath>(ArPath.COMPARATOR);
				}
			}
		}
	}
	
	/**
	 * Like CacheDataNotifierItem, but under dirLock it only clears the cached directory answer, so
	 * the next isDirectory call asks the archive file again.
	 */
	static class DirectoryNotifierItem extends UsageNotifier.Item 
	{
		Reference _root = null;

		DirectoryNotifierItem(ArRootFile root)
		{
			super(500);
			_root = new WeakReference(root);
		}

		public void run()
		{   
			ArRootFile r = (ArRootFile)_root.get();
			if(r != null)
			{
				synchronized(r.dirLock)
				{
					r._fIsDir = null;
				}
			}
		}
	}
	
	/**
	 * cacheLock is held while _mEntries and _sCanonPath are built or reset and while getCacheData
	 * and getArPath use them; dirLock guards only _fIsDir.
	 */
	protected Object cacheLock = new Object();
	protected Object dirLock = new Object();
	/**
	 * Passed to each ArPath built in this class; replaced by an empty set whenever the entry map
	 * is dropped.
	 */
	protected ExternalArraySet _sCanonPath = new ExternalArraySet<ArPath>(ArPath.COMPARATOR);
	/**
	 * Null until populateCache runs; during population its values are temporary arrays of
	 * {ZipEntry, index, child list}, and afterwards they are ArCacheData.
	 */
	protected HashMap _mEntries = null;
	/**
	 * Null means not yet computed, or cleared by _ddn.
	 */
	protected Boolean _fIsDir = null;
	protected CacheDataNotifierItem _cdn;
	protected DirectoryNotifierItem _ddn;

	ArRootFile(InternalFile f)
	{
		super(new ArPath());
		_fArchive = f;
		_sArKey = _fArchive.getNameExtension(false) + ":" + getKey() + "!" + "/";
		_cdn = new CacheDataNotifierItem(this);
		_ddn = new DirectoryNotifierItem(this);
	}
	
	abstract boolean isStream();
	protected abstract ZipEntry getZipEntry(String internalPath, int cIdx);
	protected abstract Enumeration getEntries();
	abstract InputStream getInputStream(String internalPath) throws FileNotFoundException;
	abstract OutputStream getOutputStream(String internalPath) throws FileNotFoundException;
	
	/**
	 * Builds the entry map if needed, then returns the data for ap, or ArCacheData.NON_EXISTANT
	 * when the archive has no such path, so callers never get null.
	 */
	ArCacheData getCacheData(ArPath ap)
	{
		ArCacheData r;
		synchronized(cacheLock) {
			populateCache();
			r = (ArCacheData)_mEntries.get(ap);
			if(r == null)
				r = ArCacheData.NON_EXISTANT;
		}
		
		// Prevent cache timeout, will start new timer at next usage. Usually NOP.
		// Avoid deadlocks by running outside cacheLock
		if(_cdn != null)
			_cdn.reset(); 
		
		return r;
	}
	
	/**
	 * Built under cacheLock because construction uses _sCanonPath, which CacheDataNotifierItem may
	 * replace concurrently.
	 */
	ArPath getArPath(String internalPath)
	{
		ArPath path;
		synchronized(cacheLock) {
			path = new ArPath(internalPath, _sCanonPath);
		}
		
		return path;
	}

	public String getName()
	{
		return _fArchive.getName();
	}

	public Comparable getKey()
	{
		return _fArchive.getKey().toString();
	}
	
	String getArKey()
	{
		return _sArKey;
	}
	
	/**
	 * Entries directly under the archive root have this root as parent; deeper ones are resolved
	 * by path through FS.
	 */
	IFile findParent(ArPath ap)
	{
		if(ap.getParentLength() == 0)
			return this;
		// XXX Optimize.
		return FS.getIFile(this, ap.getParent(false));
	}
	
	/**
	 * With no filter the result keeps input order and length, one IFile per path; with a filter
	 * only accepted files are kept. A null path array yields null.
	 */
	IFile[] getFiles(String[] rgsPaths, IFileFilter filter)
	{
		if(rgsPaths == null)
			return null;
		
		List l = null;
		IFile[] rgf = null;
		if(filter == null)
			rgf = new IFile[rgsPaths.length];
		else
			l = new ArrayList<IFile>();
		
		for(int i = 0; i < rgsPaths.length; i++) 
		{
			IFile f = FS.getIFile(this, rgsPaths[i]);
			if(filter == null)
				rgf[i] = f;
			else 
			{
				if(filter.accept(f))
					l.add(f);
			}
		}
		   
		if(l != null)
			rgf = (IFile[])l.toArray(new IFile[0]);
		
		return rgf;
	}
	
	protected InternalFile getRootSource()
	{
		return _fArchive;
	}
	
	/**
	 * Depth-first walk from apRoot over cached child lists, collecting every descendant with its
	 * first iPrefix characters removed. A rejected directory is still listed; only its contents
	 * are skipped.
	 */
	String[] getAllNames(ArPath apRoot, int iPrefix, IFileFilter filterDir)
	{
		List l = new ArrayList();
		Stack stk = new Stack<ArPath>();
		
		stk.push(apRoot);
		while(!stk.empty())
		{
			ArPath ap = (ArPath)stk.pop();
			ArCacheData acd = getCacheData(ap);
			ArPath[] rgapPaths = acd.listArPaths();
			// Entries without a child list contribute nothing.
			if(rgapPaths == null)
				continue;
			
			for(int i = 0; i < rgapPaths.length; i++)
			{
				// Strip first tokens.
				l.add(rgapPaths[i].toString().substring(iPrefix));
				if(getCacheData(rgapPaths[i]).hasStat(CacheData.STAT_ISDIR))
				{
					IFile fT = filterDir == null ? null : FS.getIFile(this, rgapPaths[i].toString());
					assert filterDir == null || fT != null;
					if(fT == null || filterDir.accept(fT))
						stk.push(rgapPaths[i]);
				}
			}
		}
		
		return (String[])l.toArray(new String[l.size()]);
	}
	
	/**
	 * Lists only the direct children of ap, each trimmed by iPrefix characters; returns null when
	 * the cache data gives no list.
	 */
	String[] getNames(ArPath ap, int iPrefix)
	{
		ArCacheData acd = getCacheData(ap);
		String[] rgsPaths = acd.list();
		if(rgsPaths == null)
			return null;
		
		String[] rgs = new String[rgsPaths.length];
		for(int i = 0; i < rgsPaths.length; i++)
			rgs[i] = rgsPaths[i].substring(iPrefix); // Strip first few tokens.
		
		return rgs;
 	}
         
	/**
	 * Once the entry map exists the root answers false without locking; otherwise the underlying
	 * file's answer is cached and _ddn is reset, and its run clears the cached answer again.
	 */
	public boolean isDirectory()
	{
		if(_mEntries != null)
			return false;
		
		synchronized(dirLock) {
			if(_fIsDir == null)
			{
				_fIsDir = _fArchive.isDirectory()? Boolean.TRUE : Boolean.FALSE;
				_ddn.reset();
			}

			return _fIsDir.booleanValue();
		}		
	}
	
	public boolean isDirectoryExact()
	{
		return _mEntries != null? false : _fArchive.isDirectoryExact();
	}
	
	public boolean isFile()
	{
		return _fArchive.isFile();
	}

	public boolean isFileExact()
	{
		return _fArchive.isFileExact();
	}

	public boolean isArchive()
	{
		return !isDirectory();
	}

	protected ArRootFile getRoot() { return this; }
	
	/**
	 * Returns true only for the call that built the map. Indexes count from 0 in enumeration
	 * order. Example: a first entry "a/b/c.txt" gets index 0, then the loop creates "a/b" holding
	 * it, then "a" holding "a/b", and finally adds "a" to the root's list.
	 */
	private boolean populateCache() // thread safe.
	{	
		synchronized(cacheLock) {
			if(_mEntries != null)
				return false;
	
			int i = 0;
			_mEntries = new HashMap(1024);
			_mEntries.put(new ArPath(), new Object[] { null, null, new ArrayList() });  // add root.
			
			Enumeration e = getEntries();
			while(e.hasMoreElements()) 
			{			
				ZipEntry ze = (ZipEntry)e.nextElement();
				String path = ze.getName();
				// Directory entries end in "/"; stripping it makes "a/" and "a" map to the same
				// path.
				if(path.endsWith("/"))
					path = path.substring(0, path.length() - 1);

				// Add myself.
				ArPath ap = new ArPath(path, _sCanonPath);
				// The path may already exist as a parent created for an earlier, deeper entry;
				// then its ZipEntry and index are filled in, its children are kept, and its parent
				// link already exists.
				Object[] rgo = (Object[])_mEntries.get(ap);
				boolean fNew = rgo == null;
				if(rgo == null) 
				{
					// Directory entries start with an empty child list; file entries get one only
					// if a child turns up beneath them.
					rgo = new Object[] { null, null, ze.isDirectory()? new ArrayList() : null };
					_mEntries.put(ap, rgo);
				}
				rgo[0] = ze;
				rgo[1] = new Integer(i++);		
		
				// Add myself as child of my parent, unless an earlier entry already did.
				for(; fNew; )
				{
					ArPath apParent = ap.parent(_sCanonPath);
					rgo = (Object[])_mEntries.get(apParent);
					if(rgo != null) 
					{
						if(rgo[2] == null)
							rgo[2] = new ArrayList();
						((List)rgo[2]).add(ap);
						break;
					}
					else 
					{			
						// Missing parent: create it as a directory with no ZipEntry or index, then
						// continue upward so it is linked to its own parent.
						rgo = new Object[] { null, null, new ArrayList() };
						_mEntries.put(apParent, rgo);

						((List)rgo[2]).add(ap);
						ap = apParent;
					}
				}
			}
			
			// Convert all entries to CacheData instances (we need to do this in a separate loop
			// because we need the complete list of children for each CacheData instance.
			Iterator it = _mEntries.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				Object[] rgo = (Object[])entry.getValue();
				// The root and parents created here pass a null ZipEntry and a null index.
				entry.setValue(new ArCacheData((ZipEntry)rgo[0], (Integer)rgo[1], (List)rgo[2]));
			}
			
			return true;
		}
	}
	
	public Reader getReader() throws IOException, UnsupportedCharsetException { return null; }
	public long lastModified() { return _fArchive.lastModified(); }
	public long length() { return _fArchive.length(); } 
	public boolean isInArchive() { return _fArchive.isInArchive(); }
	public boolean canRead() { return _fArchive.canRead(); }
	public boolean canWrite() { return _fArchive.canWrite(); }
	public boolean exists() { return _fArchive.exists(); } 
	public boolean existsExact() { return _fArchive.existsExact(); } 
	public String getRawPath() { return _fArchive.getRawPath(); }
	public String getDisplayPath() { return _fArchive.getDisplayPath(); }	
	public URI getURI() { return _fArchive.getURI(); }
	public String toString()
	{
		return getFS().getScheme() + ":" + _fArchive.toString() + "!" + "/";
	}
	public File getFile() { return _fArchive.getFile(); }
    /**
     * Wraps the archive's canonical file in this file system's scheme.
     */
    public IFile getCanonicalIFile() { return (IFile)getFS().constructTyped(getFS().getScheme(), (InternalFile)(_fArchive.getCanonicalIFile())); }
    public IFile getParentIFile() { return _fArchive.getParentIFile(); }    
	public boolean delete() throws IOException { return _fArchive.delete(); }
    public boolean setWrite(boolean b) { return _fArchive.setWrite(b); }
    public boolean createNewFile() throws IOException { return _fArchive.createNewFile(); }
    public boolean mkdir() throws IOException { return _fArchive.mkdir(); }
    /**
     * When the archive path is a real directory, listings come from it; otherwise they come from
     * the archive entries through the base class.
     */
    public IFile[] listIFiles() { return isDirectory() ? _fArchive.listIFiles() : super.listIFiles(); } 
    public IFile[] listIFiles(IFileFilter filter) { return isDirectory() ? _fArchive.listIFiles(filter) : super.listIFiles(filter); }
    public String[] list() { return isDirectory() ? _fArchive.list() : super.list(); } 
    public IFile[] listAllIFiles() { return isDirectory() ? _fArchive.listAllIFiles() : super.listAllIFiles(); } 
    public IFile[] listAllIFiles(IFileFilter filter, IFileFilter filterDir) { return isDirectory() ? _fArchive.listAllIFiles(filter, filterDir) : super.listAllIFiles(filter, filterDir); } 
    public String[] listAll() { return isDirectory() ? _fArchive.listAll() : super.listAll(); } 
}
