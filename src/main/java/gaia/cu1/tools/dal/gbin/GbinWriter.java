package gaia.cu1.tools.dal.gbin;

import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaDataAccessException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Writes data-model objects to a gbin file: the header {@value #HEADER}, then chunks. Each run of
 * objects of one class makes a chunk: the class name, the object count, the length in bytes of the
 * Java-serialized objects, then those bytes.
 */
public class GbinWriter {

   /** The header that starts every gbin file */
   static final String HEADER = "GBIN 1";

   /**
    * Writes the objects in order, creating the file's folder when needed.
    * @param file the gbin file
    * @param data the objects to write
    * @param append true to add the chunks to the end of an existing gbin file, false to replace it
    * @throws GaiaDataAccessException if the file cannot be written
    */
   public void writeToFile(File file, List<GaiaRoot> data, boolean append) throws GaiaDataAccessException {
      boolean header = !append || file.length() == 0;
      file.getAbsoluteFile().getParentFile().mkdirs();
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, append)))) {
         if (header) {
            out.writeUTF(HEADER);
         }
         int start = 0;
         while (start < data.size()) {
            Class<?> chunkClass = data.get(start).getClass();
            int end = start + 1;
            while (end < data.size() && data.get(end).getClass() == chunkClass) {
               end++;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) {
               for (int i = start; i < end; i++) {
                  objects.writeObject(data.get(i));
               }
            }
            out.writeUTF(chunkClass.getName());
            out.writeInt(end - start);
            out.writeInt(bytes.size());
            bytes.writeTo(out);
            start = end;
         }
      } catch (IOException e) {
         throw new GaiaDataAccessException("Cannot write the gbin file " + file, e);
      }
   }
}
