// Helper of the stand-in servers in stubs/: writes a small solid-colour PNG for the pictures they serve.
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Png {
   public static byte[] solid(int width, int height, int rgb) throws IOException {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
      for (int y = 0; y < height; y++) {
         deflate.write(0);
         for (int x = 0; x < width; x++) {
            deflate.write(rgb >> 16);
            deflate.write(rgb >> 8);
            deflate.write(rgb);
         }
      }
      deflate.close();
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      DataOutputStream h = new DataOutputStream(header);
      h.writeInt(width);
      h.writeInt(height);
      h.write(new byte[]{8, 2, 0, 0, 0});
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      png.write(new byte[]{(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
      chunk(png, "IHDR", header.toByteArray());
      chunk(png, "IDAT", raw.toByteArray());
      chunk(png, "IEND", new byte[0]);
      return png.toByteArray();
   }

   private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
      DataOutputStream out = new DataOutputStream(png);
      out.writeInt(data.length);
      CRC32 crc = new CRC32();
      crc.update(type.getBytes("ISO-8859-1"));
      crc.update(data);
      out.writeBytes(type);
      out.write(data);
      out.writeInt((int)crc.getValue());
   }
}
