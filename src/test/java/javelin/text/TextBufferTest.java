package javelin.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.bea.compiler.ILineInfo;
import com.bea.compiler.ITextBuffer;
import com.bea.languages.ITransducer;

import java.io.StringReader;
import java.util.HashMap;

import org.junit.Test;

public class TextBufferTest {

    /**
     * An edit as SourceFile.incLex applies it, (offset, deleted size, inserted text), gives the
     * new text; its lines end after CR, LF or CRLF and count from 0.
     */
    @Test
    public void editGivesTextAndLines() throws Exception {
        ITextBuffer buf = new ArrayTextBuffer(new StringReader("int a;\r\nint b;\n"));
        ITextBuffer edited = buf.createTextBuffer(4, 1, "xy;\rlong z");

        assertEquals("int xy;\rlong z;\r\nint b;\n", edited.getText());
        assertEquals("z;", edited.getText(13, 2));
        LineInfo lines = new LineInfo(edited);
        assertEquals(4, lines.getNumLines());
        assertEquals("long z;\r\n", lines.getText(1));
        assertEquals(8, lines.getStartingOffset(1));
        assertEquals(17, lines.getEndingOffset(1));
        assertEquals(1, lines.getLine(16));
        assertEquals(2, lines.getLine(17));
        assertEquals(5, lines.getColumn(13));
        // the text ends in a newline, so the last line is empty
        assertEquals(0, lines.getLength(3));
        assertEquals(3, lines.getLine(edited.getSize()));
    }

    /** The light-weight form keeps the lines but not the text, and is made once per cache. */
    @Test
    public void lightWeightLineInfoKeepsLinesOnly() {
        LineInfo lines = new LineInfo(new StringTextBuffer("a\nbb\ncc"));
        HashMap cache = new HashMap();
        ILineInfo light = LineInfo.getLightWeightVersion(lines, cache);

        assertSame(light, LineInfo.getLightWeightVersion(lines, cache));
        assertNull(light.getTextBuffer());
        assertEquals(3, light.getNumLines());
        assertEquals(2, light.getLine(5));
        assertEquals(2, light.getLength(2));
    }

    /**
     * A transducer's entities are replaced by their values, and offsets of the transformed text
     * map back to the source region.
     */
    @Test
    public void transformedBufferReplacesEntities() {
        ITransducer amp = new ITransducer() {
            public Entity findNextEntity(ITextBuffer src, int from) {
                int at = src.getText().indexOf("&lt;", from);
                if (at < 0)
                    return null;
                Entity e = new Entity();
                e.startingOffset = at;
                e.size = 4;
                e.value = "<";
                return e;
            }
        };
        // region "a&lt;b&lt;c" at absolute offset 3 of the outer text
        ITextBuffer outer = new StringTextBuffer("<x>a&lt;b&lt;c</x>");
        TransformedBuffer tb = TransformedBuffer.createTransformedBuffer(
                outer, 3, 3, 14, new ITransducer[] { amp });

        assertEquals("a<b<c", tb.getText());
        assertEquals(3, tb.getAbsoluteStartingOffset());
        assertEquals(1, tb.getSourceOffset(1));
        assertEquals(5, tb.getSourceOffset(2));
        assertEquals(10, tb.getSourceOffset(4));
    }
}
