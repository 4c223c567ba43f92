/*
 * Builds readable descriptions for an annotation type and its members from an optional resource
 * bundle. When the bundle is absent or lacks the key, it falls back to generated text built from
 * the type's ID or the member name, so callers always get a non-null description.
 */
package com.bea.languages.java;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javelin.java.typesystem.IClass;

public class AnnotationProperty
{
    /**
     * Plain Object identity serves as the key, so only this exact instance matches; no other
     * object can equal it by value.
     */
    public static Object AnnotationListKey = new Object();


    private IClass _annotationType;
    private ResourceBundle _resourceBundle;

    public AnnotationProperty(IClass annotationType, ResourceBundle resourceBundle)
    {
        _annotationType = annotationType;
        _resourceBundle = resourceBundle;
    }

    public String getAnnotationDescription()
    {
        String key = "PROPERTY_ANNOTATION_DESC_" + _annotationType.getName().toString();
        String desc = loadResource(key);
        if (desc == null)
        {
            desc = _annotationType.getID() + " annotation";
        }
        return desc;
    }

    public String getMemberDescription(String memberName)
    {
        // For a member "value", the key is "PROPERTY_MEMBER_DESC_" plus the type name plus
        // "_value". If that entry is missing, the result is "value attribute".
        String key = "PROPERTY_MEMBER_DESC_" + _annotationType.getName().toString() + "_" + memberName;
        String desc = loadResource(key);
        if (desc == null)
        {
            desc = memberName + " attribute";
        }
        return desc;
    }

    private String loadResource(String key)
    {
        // Returning null, and also catching the missing-key exception below, turns both absences
        // into the single signal that the two description methods replace with fallback text.
        if ( _resourceBundle == null )
            return null;

        try
        {
            return _resourceBundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    public Object getAnnotationType() {
        return _annotationType;
    }

    public String getAnnotationTypeName()
    {
        // Yields null when the property was built with no annotation type.
        return _annotationType != null ? _annotationType.getDisplayName() : null;
    }
}
