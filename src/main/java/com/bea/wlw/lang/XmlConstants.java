package com.bea.wlw.lang;

/**
 * The structure codes of XML structure nodes (DOCUMENT, ELEMENT, TEXT, ATTRIBUTE) and of their
 * name (a QName) and text (a String) properties.
 */
public final class XmlConstants
{
    private XmlConstants()
    {
    }

    public static final StructureCode DOCUMENT = new StructureCode(XmlConstants.class.getName() + ".DOCUMENT");
    public static final StructureCode ELEMENT = new StructureCode(XmlConstants.class.getName() + ".ELEMENT");
    public static final StructureCode TEXT = new StructureCode(XmlConstants.class.getName() + ".TEXT");
    public static final StructureCode ATTRIBUTE = new StructureCode(XmlConstants.class.getName() + ".ATTRIBUTE");
    public static final StructureCode NAMEPROP = new StructureCode(XmlConstants.class.getName() + ".NAMEPROP");
    public static final StructureCode TEXTPROP = new StructureCode(XmlConstants.class.getName() + ".TEXTPROP");
}
