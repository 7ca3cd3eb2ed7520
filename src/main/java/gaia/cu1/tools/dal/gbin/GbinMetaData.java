package gaia.cu1.tools.dal.gbin;

import java.util.List;

/**
 * What a gbin file holds: its chunks, in file order.
 */
public class GbinMetaData {

   /**
    * One chunk of a gbin file.
    * @param classKey the name of the class of the chunk's objects
    * @param count the number of objects in the chunk
    */
   public record ChunkMetaData(String classKey, int count) {
   }

   private final List<ChunkMetaData> chunkList;

   GbinMetaData(List<ChunkMetaData> chunkList) {
      this.chunkList = chunkList;
   }

   /**
    * @return the chunks of the file, in file order
    */
   public List<ChunkMetaData> getChunkList() {
      return chunkList;
   }

   /**
    * @return the number of chunks, then one line per chunk with its class and object count
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder("GbinMetaData: ").append(chunkList.size()).append(" chunk(s)");
      for (ChunkMetaData chunk : chunkList) {
         sb.append("\n   ").append(chunk.classKey()).append(": ").append(chunk.count()).append(" object(s)");
      }
      return sb.toString();
   }
}
