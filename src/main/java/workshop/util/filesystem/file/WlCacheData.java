/*
 * Holds a stat snapshot of one WlFile: its writable and directory bits, length, modification time
 * and child names. refresh() reports what kind of change it saw since the last snapshot, and the
 * constructor takes the first snapshot.
 */
package workshop.util.filesystem.file;

import com.bea.wlw.filesystem.spi.CacheData;

public class WlCacheData extends CacheData
{
    protected String[] _rgsChildren;
    protected WlFile _f;

    WlCacheData( WlFile f )
    {
        _f = f;
        refresh();
    }

    public boolean exists()
    {
        return _f.getFile().exists();
    }

    public String[] list()
    {
        return _rgsChildren;
    }

    public int refresh()
    {
        // Code 8 wins when the directory bit flips; otherwise the code is 1 for a length or time
        // change, or 2 for a writability change alone. The stored stat is updated only when a
        // nonzero code is returned, while the child list is replaced on every call.
        int changeType = 0;
        int istat = (_f.getFile().canWrite() ? STAT_ISWRI : 0)
                    | (_f.getFile().isDirectory() ? STAT_ISDIR : 0);
        long llen = _f.getFile().length();
        long lmod = _f.getFile().lastModified();
        _rgsChildren = _f.getFile().list();
        int idiff = (istat ^ _istat);
        if ( (idiff & STAT_ISDIR) != 0 )
        {
            changeType = 8;
        }
        else if ( llen != _llen || lmod != _lmod )
        {
            changeType = 1;
        }
        else if ( ( idiff & STAT_ISWRI ) != 0 )
        {
            changeType = 2;
        }
        if ( changeType != 0 )
        {
            _istat = istat;
            _llen = llen;
            _lmod = lmod;
        }
        return changeType;
    }
}
