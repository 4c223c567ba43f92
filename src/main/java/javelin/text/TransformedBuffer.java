package javelin.text;

import com.bea.compiler.ITextBuffer;
import com.bea.languages.ITransducer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The text of a nested-language region after its transducers ran: each entity a transducer finds
 * in the region's source text is replaced by the entity's value. Position 0 is the region start,
 * absolute offset absStartingOffset of the root buffer. Without entities the text is the source
 * text and positions are source positions; getSourceOffset maps them back otherwise.
 */
public class TransformedBuffer extends StringTextBuffer
{
  private final int _startInset;
  /** Entities replaced, in source order; their offsets are relative to the region start. */
  private final ITransducer.Entity[] _entities;

  private TransformedBuffer(String text, int absStartingOffset, int startInset,
                            ITransducer.Entity[] entities)
  {
    super(text, absStartingOffset);
    _startInset = startInset;
    _entities = entities;
  }

  /**
   * @param srcBuffer the buffer holding the region, positioned at srcBuffer.getAbsoluteStartingOffset()
   * @param relStartingOffset offset of the region inside its enclosing token (getStartInset())
   * @param absStartingOffset absolute offset of the region start
   * @param absEndingOffset absolute offset of the region end (exclusive)
   * @param transducers each is asked for the entities of the region's source text, which it
   *        receives as a buffer of its own (positions relative to the region start)
   */
  public static TransformedBuffer createTransformedBuffer(ITextBuffer srcBuffer,
                                                          int relStartingOffset,
                                                          int absStartingOffset,
                                                          int absEndingOffset,
                                                          ITransducer[] transducers)
  {
    String source = srcBuffer.getText(absStartingOffset - srcBuffer.getAbsoluteStartingOffset(),
                                      absEndingOffset - absStartingOffset);
    ITextBuffer region = new StringTextBuffer(source, absStartingOffset);

    ArrayList<ITransducer.Entity> found = new ArrayList<ITransducer.Entity>();
    for (ITransducer transducer : transducers)
    {
      int pos = 0;
      ITransducer.Entity entity;
      while (pos <= source.length() && (entity = transducer.findNextEntity(region, pos)) != null)
      {
        found.add(entity);
        pos = Math.max(entity.startingOffset + entity.size, pos + 1);
      }
    }
    Collections.sort(found, new Comparator<ITransducer.Entity>() {
      public int compare(ITransducer.Entity a, ITransducer.Entity b)
      {
        return a.startingOffset - b.startingOffset;
      }
    });

    // Build the text; an entity overlapping an earlier one is dropped.
    ArrayList<ITransducer.Entity> applied = new ArrayList<ITransducer.Entity>();
    StringBuilder text = new StringBuilder(source.length());
    int copied = 0;
    for (ITransducer.Entity entity : found)
    {
      if (entity.startingOffset < copied)
        continue;
      text.append(source, copied, entity.startingOffset);
      text.append(entity.value);
      copied = entity.startingOffset + entity.size;
      applied.add(entity);
    }
    text.append(source, copied, source.length());

    return new TransformedBuffer(text.toString(), absStartingOffset, relStartingOffset,
                                 applied.toArray(new ITransducer.Entity[applied.size()]));
  }

  /**
   * Offset of the region inside its enclosing token, as passed to createTransformedBuffer.
   */
  public int getStartInset()
  {
    return _startInset;
  }

  /**
   * Maps a position of this (transformed) text to the position of the region's source text it
   * came from, both relative to the region start. A position inside an entity's value maps to the
   * entity's start, the position after the value to the entity's end.
   */
  public int getSourceOffset(int offset)
  {
    int delta = 0;
    for (ITransducer.Entity entity : _entities)
    {
      int start = entity.startingOffset + delta;
      if (offset < start)
        break;
      if (offset < start + entity.value.length())
        return entity.startingOffset;
      delta += entity.value.length() - entity.size;
    }
    return offset - delta;
  }
}
