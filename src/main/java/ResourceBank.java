/*
 * Reads numbered resources from bank files. Each bank has a header of entry sizes and flags, and
 * either a data blob holding the entries back to back or a separate file per entry. Every public
 * accessor first calls selectBank, which loads the bank named by the id's upper bits and records
 * it in the static currentBank; ids whose upper bits are 0 use whatever bank is loaded, including
 * one given to load. Blob offsets are sums of earlier sizes, so entries must be stored in index
 * order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Resource ids carry the bank number above bit 10 and the entry index in the low 10 bits.
public final class ResourceBank
{
   public boolean inMemory;
   public boolean fullLoad;
   public int[] sizes;
   public byte[] memoryData;
   public byte[] flags;
   
   /**
    * Shared by all instances: -1 when nothing is loaded, 0 after a direct load, otherwise the bank
    * number.
    */
   public static int currentBank = -1;
   private static StringBuffer pathBuffer = new StringBuffer(8);
   
   public final Image createImage(int id, byte[] palette)
   {
      selectBank(id);
      int localId = id & 0x3FF;
      byte[] data = getData(localId);
      int offset = offsetOf(localId);
      
      // The same swapChunkBytes call runs before and after createImage, bracketing the decode on a
      // buffer that may be the shared memoryData.
      SpriteLoader.swapChunkBytes(data, offset, palette);
      Image img = SpriteLoader.createImage(data, offset, sizes[localId]);
      SpriteLoader.swapChunkBytes(data, offset, palette);
      
      return img;
   }
   
   public final byte[] readBytes(int id)
   {
      selectBank(id);
      int localId = id & 0x3FF;
      byte[] buf = new byte[sizes[localId]];
      
      if(inMemory)
      {
         // In blob mode the bytes are copied from the entry's start; otherwise the entry is read
         // from its own file.
         System.arraycopy(memoryData, offsetOf(localId), buf, 0, buf.length);
      }
      else
      {
         readInto(localId, buf);
      }
      
      return buf;
   }
   
   private void readInto(int localId, byte[] buf)
   {
      String path = pathFor(currentBank, localId);
      DataInputStream stream = openResource(path);
      try
      {
         // Read errors surface as a RuntimeException carrying the message text; close errors are
         // ignored.
         stream.readFully(buf, 0, buf.length);
      }
      catch(Exception e)
      {
         throw new RuntimeException(e.toString());
      }
      finally
      {
         try
         {
            stream.close();
         }
         catch(Exception ignore) {}
      }
   }
   
   public final DataInputStream openStream(int id)
   {
      selectBank(id);
      int localId = id & 0x3FF;
      byte[] data = getData(localId);
      return SpriteLoader.newStream(data, offsetOf(localId), sizes[localId]);
   }
   
   private int offsetOf(int localId)
   {
      // A local id is below 1024, so this call never changes bank.
      selectBank(localId);
      localId &= 0x3FF;
      int offset = 0;
      
      if(inMemory)
      {
         int i = localId;
         // Entries sit back to back, so sizes {10, 20, 5} put entry 2 at 30. Outside blob mode the
         // offset is 0 because each entry is read into its own buffer.
         while(--i >= 0)
         {
            offset += sizes[i];
         }
      }
      
      return offset;
   }
   
   public final byte getFlag(int id)
   {
      selectBank(id);
      return flags[id & 0x3FF];
   }
   
   public final int getSize(int id)
   {
      selectBank(id);
      return sizes[id & 0x3FF];
   }
   
   private byte[] getData(int localId)
   {
      selectBank(localId);
      if(inMemory)
      {
         return memoryData;
      }
      return readBytes(localId);
   }
   
   private void selectBank(int id)
   {
      int bankId = id >> 10;
      // Bank 0 and the already loaded bank need no work. A negative bank clears everything and
      // leaves currentBank at -1. A failed load is swallowed, but currentBank still takes the new
      // number.
      if(bankId == 0 || bankId == currentBank)
      {
         return;
      }
      
      reset();
      
      if(bankId > 0)
      {
         try
         {
            DataInputStream stream = openBankStream(bankId);
            if(stream != null)
            {
               readBank(stream);
               stream.close();
            }
         }
         catch(Exception ignore) {}
         currentBank = bankId;
      }
   }
   
   public final boolean load(DataInputStream stream, int mode)
   {
      if(stream == null)
      {
         reset();
         return false;
      }
      
      // Mode 0 asks for the data blob; other modes keep the flags left by earlier calls.
      if(mode == 0)
      {
         inMemory = true;
         fullLoad = true;
      }
      
      return readBank(stream);
   }
   
   // Header: size width flag, entry count, big-endian sizes, per-entry flags, then optional data blob.
   private boolean readBank(DataInputStream stream)
   {
      reset();
      currentBank = 0;
      
      try
      {
         // Precedence makes this (1 + bit) << 1: header bit 0 clear gives 2-byte sizes, set gives
         // 4-byte sizes.
         int elementSize = 1 + (stream.read() & 1) << 1;
         int count = stream.readChar();
         
         byte[] buf = new byte[elementSize * count];
         stream.readFully(buf);
         
         sizes = new int[count];
         
         int bufIdx = 0;
         for(int i = 0; i < count; i++)
         {
            for(int j = elementSize - 1; j >= 0; j--)
            {
               // Sizes are big-endian: the 2-byte pair 0x01 0x2C gives 300.
               sizes[i] |= (buf[bufIdx++] & 0xFF) << (j << 3);
            }
         }
         
         flags = new byte[count];
         stream.readFully(flags);
         
         // Only with fullLoad does the header carry an int length followed by the blob.
         if(fullLoad)
         {
            int dataSize = stream.readInt();
            memoryData = new byte[dataSize];
            stream.readFully(memoryData);
         }
         
         return true;
      }
      catch(Exception e)
      {
         // After any read failure no partial tables are left behind.
         reset();
         return false;
      }
   }
   
   public final void reset()
   {
      sizes = null;
      flags = null;
      memoryData = null;
      currentBank = -1;
   }
   
   private DataInputStream openResource(String path)
   {
      InputStream is = getClass().getResourceAsStream(path);
      if(is != null)
      {
         return new DataInputStream(is);
      }
      return null;
   }
   
   private DataInputStream openBankStream(int bankId)
   {
      // Bank files are read with their blob, so both flags are set before reading.
      inMemory = true;
      fullLoad = true;
      
      String path = pathFor(bankId, -1);
      return openResource(path);
   }
   
   private String pathFor(int bankId, int localId)
   {
      return buildPath(bankId, localId, null);
   }
   
   private static String buildPath(int bankId, int localId, String ext)
   {
      // The static buffer is cleared on each call and copied out by toString. The path is "/RP",
      // the bank number, then "part" and the local id when one is given, then "." and the
      // extension, "rp" by default.
      pathBuffer.setLength(0);
      pathBuffer.append('/').append("RP");
      BaseCanvas.appendNumber(pathBuffer, bankId);
      
      if(localId != -1)
      {
         pathBuffer.append("part");
         BaseCanvas.appendNumber(pathBuffer, localId);
      }
      
      pathBuffer.append('.');
      if(ext == null)
      {
         ext = "rp";
      }
      pathBuffer.append(ext);
      
      return pathBuffer.toString();
   }
}
