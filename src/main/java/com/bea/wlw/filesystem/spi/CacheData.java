package com.bea.wlw.filesystem.spi;

/**
 * A stat snapshot of one file: flag bits, length and time of last change.
 */
public abstract class CacheData
{
    public static final int STAT_ISDIR = 0x1;
    public static final int STAT_ISWRI = 0x2;

    protected int _istat;
    protected long _llen;
    protected long _lmod;

    public boolean hasStat( int stat )
    {
        return ( _istat & stat ) != 0;
    }

    public long getLength()
    {
        return _llen;
    }

    public long getLastModified()
    {
        return _lmod;
    }
}
