/*
 * Immutable value object that describes a type by its name, its package, the file it comes from,
 * and whether it is a source type and a nested type; the getters return the stored values
 * unchanged.
 */
package com.bea.compiler.client;

import com.bea.wlw.filesystem.IFile;

import javelin.java.typesystem.Name;

public class TypeDescriptor
{
    final Name _typeName;
    final Name _pkgName;
    final IFile _ifile;
    final boolean _isSource;
    final boolean _isNested;

    public TypeDescriptor(Name typeName, Name pkgName, IFile ifile, boolean isSrc, boolean isNested)
    {
        _typeName = typeName;
        _pkgName  = pkgName;
        _ifile    = ifile;
        _isSource = isSrc;
        _isNested = isNested;
    }

    // Implementation -----------------------------------------------------------------------------

    public IFile getIFile()
    {
        return _ifile;
    }

    public Name getPackage()
    {
        return _pkgName;
    }

    public Name getTypeName()
    {
        return _typeName;
    }

    public boolean isNested()
    {
        return _isNested;
    }

    public boolean isSourceType()
    {
        return _isSource;
    }

    /**
     * this method returns a string containing an easy-to-read description of this
     * object.
     * @return string containing description of this object
     */
    @Override
    public String toString()
    {
        // Joins the package and the type name with a dot only when both are present: package "a.b"
        // with type "C" gives "a.b.C", type "C" alone gives "C", and both null give an empty
        // string.
        StringBuilder buffer = new StringBuilder();

        if (_pkgName != null) {
            buffer.append(_pkgName.toString());
        }
        if (_typeName != null) {
            if (_pkgName != null) {
                buffer.append('.');
            }
            buffer.append(_typeName.toString());
        }
        return buffer.toString();
    }
}
