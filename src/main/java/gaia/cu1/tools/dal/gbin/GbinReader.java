package gaia.cu1.tools.dal.gbin;

import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaDataAccessException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the objects of a gbin file (see {@link GbinWriter}) one by one, chunk after chunk.
 * @param <T> the type of the objects read
 */
public class GbinReader<T extends GaiaRoot> {

   private final File file;

   /** The file, at the start of a chunk or inside the current one; null once closed */
   private DataInputStream in;

   /** The objects of the current chunk */
   private ObjectInputStream chunk;

   /** The number of objects of the current chunk not yet read */
   private int left;

   GbinReader(File file) throws GaiaDataAccessException {
      this.file = file;
      in = open(file);
   }

   /**
    * @return true when an object is left to read; false at the end of the file and once closed
    * @throws GaiaDataAccessException if the file cannot be read
    */
   public boolean hasNext() throws GaiaDataAccessException {
      try {
         while (in != null && left == 0) {
            GbinMetaData.ChunkMetaData header = readChunkHeader(in);
            if (header == null) {
               return false;
            }
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            chunk = new ObjectInputStream(new ByteArrayInputStream(bytes));
            left = header.count();
         }
         return in != null;
      } catch (IOException e) {
         throw new GaiaDataAccessException("Cannot read the gbin file " + file, e);
      }
   }

   /**
    * @return the next object
    * @throws GaiaDataAccessException if no object is left or it cannot be read
    */
   @SuppressWarnings("unchecked")
   public T next() throws GaiaDataAccessException {
      if (!hasNext()) {
         throw new GaiaDataAccessException("No more objects in the gbin file " + file);
      }
      left--;
      try {
         return (T) chunk.readObject();
      } catch (IOException | ClassNotFoundException | ClassCastException e) {
         throw new GaiaDataAccessException("Cannot read an object of the gbin file " + file, e);
      }
   }

   /**
    * Closes the file; closing again does nothing.
    * @throws GaiaDataAccessException if the file cannot be closed
    */
   public void close() throws GaiaDataAccessException {
      if (in == null) {
         return;
      }
      try {
         in.close();
      } catch (IOException e) {
         throw new GaiaDataAccessException("Cannot close the gbin file " + file, e);
      } finally {
         in = null;
         chunk = null;
         left = 0;
      }
   }

   /**
    * @return the chunks of the whole file, read from the chunk headers
    * @throws GaiaDataAccessException if the file cannot be read
    */
   public GbinMetaData getGbinMetaData() throws GaiaDataAccessException {
      List<GbinMetaData.ChunkMetaData> chunks = new ArrayList<GbinMetaData.ChunkMetaData>();
      DataInputStream meta = open(file);
      try (meta) {
         for (GbinMetaData.ChunkMetaData header; (header = readChunkHeader(meta)) != null;) {
            chunks.add(header);
            meta.skipNBytes(meta.readInt());
         }
      } catch (IOException e) {
         throw new GaiaDataAccessException("Cannot read the chunks of the gbin file " + file, e);
      }
      return new GbinMetaData(chunks);
   }

   /** Opens the file past its header */
   private static DataInputStream open(File file) throws GaiaDataAccessException {
      DataInputStream in = null;
      try {
         in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
         if (!GbinWriter.HEADER.equals(in.readUTF())) {
            throw new IOException("no gbin header");
         }
         return in;
      } catch (IOException e) {
         try {
            if (in != null) {
               in.close();
            }
         } catch (IOException ignored) {
            // the open failure is the one reported
         }
         throw new GaiaDataAccessException("Cannot open the gbin file " + file, e);
      }
   }

   /** @return the class name and count of the chunk that starts here; null at the end of the file */
   private static GbinMetaData.ChunkMetaData readChunkHeader(DataInputStream in) throws IOException {
      in.mark(1);
      if (in.read() < 0) {
         return null;
      }
      in.reset();
      return new GbinMetaData.ChunkMetaData(in.readUTF(), in.readInt());
   }
}
