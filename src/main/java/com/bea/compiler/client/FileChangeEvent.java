package com.bea.compiler.client;

import com.bea.compiler.IJavelinFile;

/**
 * Pairs a changed file with an optional caller-supplied tracking object. Both are fixed at
 * construction.
 */
public class FileChangeEvent
{
    private final IJavelinFile _file;
    private final Object       _trackingObject;

    public FileChangeEvent(IJavelinFile file, Object trackingObject)
    {
        _file = file;
        _trackingObject = trackingObject;
    }

    // Implementation -----------------------------------------------------------------------------

    public IJavelinFile getFile()
    {
        return _file;
    }

    public Object getTrackingObject()
    {
        return _trackingObject;
    }

    /**
     * this method returns a string containing an easy-to-read description of this
     * object.
     * @return string containing description of this object
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Requires a non-null file that has an IFile. The tracking object is appended only when
        // present.
        sb.append("file: " ).append(_file.getIFile().getDisplayPath());

        if (_trackingObject != null)
            sb.append("\ntrackingObject: ").append(_trackingObject);

        return sb.toString();
    }
}
