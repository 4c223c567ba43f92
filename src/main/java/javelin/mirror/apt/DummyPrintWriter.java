package javelin.mirror.apt;

import java.io.PrintWriter;

/**
 * A print writer that discards everything written to it. The filer hands it out when a
 * processor asks for a text file outside the GENERATE phase, and the schema compiler uses it
 * for sources it does not keep.
 */
public class DummyPrintWriter extends PrintWriter
{
    public DummyPrintWriter()
    {
        super(new DummyOutputStream());
    }
}
