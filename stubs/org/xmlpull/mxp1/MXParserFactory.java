/*
 * STAND-IN. This is not the xpp3 factory: it goes with the stand-in org.xmlpull.mxp1.MXParser
 * (see there) and hands out that parser with the features set on the factory.
 */
package org.xmlpull.mxp1;

import java.util.Enumeration;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MXParserFactory extends XmlPullParserFactory
{
    public MXParserFactory()
    {
    }

    public XmlPullParser newPullParser() throws XmlPullParserException
    {
        XmlPullParser parser = new MXParser();
        for (Enumeration e = features.keys(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            Boolean value = (Boolean)features.get(name);
            if (value != null && value.booleanValue())
                parser.setFeature(name, true);
        }
        return parser;
    }
}
