package javelin.mirror.apt;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it. The filer hands it out when a
 * processor asks for a binary or class file outside the GENERATE phase.
 */
public class DummyOutputStream extends OutputStream
{
    public void write(int b)
    {
        // discarded
    }
}
