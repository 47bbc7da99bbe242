/**
 * Node of an IntMap bucket chain holding an int key and its value.
 */
public final class HashEntry
{
   public int key;
   public Object value;
   public HashEntry next;
}
