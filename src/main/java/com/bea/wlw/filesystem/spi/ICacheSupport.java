package com.bea.wlw.filesystem.spi;

/**
 * A file system that keeps stat snapshots of its files.
 */
public interface ICacheSupport
{
}
