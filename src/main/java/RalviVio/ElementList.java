/*
 * A list whose getItem casts the stored entry at the index to Element.
 */
package RalviVio;

class ElementList extends ElementListBase
{
  public Element getItem(int index)
  {
    return (Element) entries.get(index);
  }
}
