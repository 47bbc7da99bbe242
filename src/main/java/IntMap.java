/**
 * Looks up int-keyed values in 16 chained buckets. The sign bit is masked so negative keys index
 * validly, and a missing key returns null.
 */
public final class IntMap
{
   private HashEntry[] buckets = new HashEntry[16];

   public final Object get(int key)
   {
      HashEntry e = buckets[(key & 0x7FFFFFFF) % buckets.length];

      while(e != null)
      {
         if(e.key == key)
         {
            return e.value;
         }
         e = e.next;
      }

      return null;
   }
}
