package javelin.xml.ast;

import com.bea.languages.xml.ast.IEntityRefNode;

import java.util.Arrays;

public class EntityRefNode extends SimpleTextNode implements IEntityRefNode
{
  @Override
  public int getNodeType()
  {
    return 9;
  }
  
  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  /**
   * Renders the stored text, not the name, so the text must hold the reference as written.
   */
  public void toString(StringBuffer sb)
  {
    sb.append(getText());
  }

  /**
   * The characters that text stands for: each reference to one of the five predefined entities
   * and each character reference is replaced; other references stay as written.
   */
  public static String decode(String text)
  {
    StringBuilder sb = new StringBuilder();
    int done = 0;
    for (int amp = text.indexOf('&'); amp >= 0; amp = text.indexOf('&', amp + 1)) {
      int semi = text.indexOf(';', amp);
      if (semi < 0)
        break;
      String name = text.substring(amp + 1, semi);
      int predefined = Arrays.asList("lt", "gt", "amp", "apos", "quot").indexOf(name);
      int c = -1;
      try {
        if (predefined >= 0)
          c = "<>&'\"".charAt(predefined);
        else if (name.startsWith("#x"))
          c = Integer.parseInt(name.substring(2), 16);
        else if (name.startsWith("#"))
          c = Integer.parseInt(name.substring(1));
      } catch (NumberFormatException e) {
        // not a character reference
      }
      if (!Character.isValidCodePoint(c))
        continue;
      sb.append(text, done, amp).appendCodePoint(c);
      done = semi + 1;
    }
    return sb.append(text, done, text.length()).toString();
  }

  // ----- fields -------
  private String _name;
}
