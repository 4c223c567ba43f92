/*
 * Archive root whose entries are read in order with ZipInputStream from the archive's input
 * stream, with no random access. The index populateCache records for each entry is its position in
 * the stream, and the entry is reached again by reading that many entries from a fresh stream.
 * Writing is not supported: getOutputStream always throws.
 */
package workshop.util.filesystem.zip;

import com.bea.wlw.filesystem.spi.InternalFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import workshop.util.filesystem.FS;

public abstract class ArStrmRoot extends ArRootFile {

	/**
	 * Treats a trailing "/" on n1 as optional, so "dir/" matches "dir"; only n1 may carry the
	 * slash.
	 */
	private static boolean equivName(String n1, String n2)
	{
		if(n1.length() == n2.length())
			return n1.equals(n2);
		return n1.equals(n2 + "/");
	}

	public ArStrmRoot(InternalFile f)
	{
		super(f);
	}

	boolean isStream()
	{
		return true;
	}

	/**
	 * All entries are read up front, and the stream is closed before the enumeration is returned.
	 * On an IO error everything read so far is dropped and an empty enumeration is returned.
	 */
	protected Enumeration getEntries()
	{
		ZipInputStream zis = null;
		Vector v = new Vector();
		try {
			zis = new ZipInputStream(FS.getInputStream(_fArchive));
			for(ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry())
				v.add(ze);
		}
		catch(IOException e)
		{
			try { if(zis != null) zis.close(); } catch(IOException f) { }
			return Collections.enumeration(Collections.EMPTY_LIST);
		}

		try { zis.close(); } catch(IOException f) { }
		return new ZipStreamEnumeration(zis, v.elements());
	}

	/**
	 * cIdx is the zero-based stream position; -1 or the empty root path yields null. getNextEntry
	 * is called cIdx+1 times on a fresh stream, so cIdx 2 reads three entries and returns the
	 * third.
	 */
	protected ZipEntry getZipEntry(String internalPath, int cIdx)
	{
		if(internalPath.length() == 0)
			return null;

		if(cIdx == -1)
			return null;

		InputStream isParent = null;
		try {
			isParent = FS.getInputStream(_fArchive);
			ZipInputStream zis = new ZipInputStream(isParent);
			ZipEntry entry = null;
			for(int i = 0; i <= cIdx; i++) {
				entry = zis.getNextEntry();
			}
			assert entry != null && equivName(entry.getName(), internalPath);
			try { zis.close(); } catch(IOException f) { }
			return entry;
		}
		catch(IOException e) {
			try { if(isParent != null) isParent.close(); } catch(IOException f) { }
			return null;
		}
	}

	/**
	 * The empty path returns the archive's own stream. For an entry, the returned ZipInputStream
	 * is left positioned on it, so reads yield that entry's data, and the caller must close it. A
	 * path with no index gives null.
	 */
	protected InputStream getInputStream(String internalPath) throws FileNotFoundException
	{
		if(internalPath.length() == 0)
			return FS.getInputStream(_fArchive);

		InputStream isParent = FS.getInputStream(_fArchive);
		ZipInputStream zis = new ZipInputStream(isParent);			
		ZipEntry entry = null;
		ArCacheData acd = getCacheData(getArPath(internalPath));
		int cIdx = acd.getIdx();

		if(cIdx == -1)
		{
			try { zis.close(); } catch(IOException f) { }
			return null;
		}

		try {
			for(int i = 0; i <= cIdx; i++) {
				entry = zis.getNextEntry();
			}
			assert entry != null && entry.getName().equals(internalPath);
			return zis;
		}
		catch(IOException e) {
			try { zis.close(); } catch(IOException f) { }
			// IO failures are reported as FileNotFoundException, the only checked exception this
			// method declares.
			throw new FileNotFoundException(e.getLocalizedMessage());
		}
	}

	protected OutputStream getOutputStream(String internalPath) throws FileNotFoundException {
		throw new FileNotFoundException();
	}


	/**
	 * Hands out the prebuilt entries and closes the stream whenever hasMoreElements reports the
	 * end.
	 */
	private static class ZipStreamEnumeration implements Enumeration
	{
		ZipInputStream _zs;
		Enumeration _e;

		ZipStreamEnumeration(ZipInputStream zs, Enumeration e)
		{
			_zs = zs; _e = e;
		}

		public boolean hasMoreElements()
		{
			boolean ret = _e.hasMoreElements();
			if(ret == false)
				try { _zs.close(); } catch(IOException e) { }
			return ret;
		}

		public Object nextElement()
		{
			return _e.nextElement();
		}
	}
}
