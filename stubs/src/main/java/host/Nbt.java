// Stand-in launcher part (not a Minecraft class): reads a gzipped NBT file (a structure template) into maps and lists.
package host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class Nbt {
    private Nbt() {}

    /** The root compound as a map; compounds become maps, lists lists, numbers and strings themselves. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readCompressed(InputStream in) throws IOException {
        // No size or nesting-depth limit applies here, unlike Minecraft's NbtIo, which reads
        // compressed NBT through an NbtAccounter that caps both.
        DataInputStream data = new DataInputStream(new GZIPInputStream(in));
        int type = data.readByte();
        if (type != 10) throw new IOException("root tag is not a compound");
        data.readUTF();
        return (Map<String, Object>) read(data, type);
    }

    private static Object read(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return a; }
            case 8: return in.readUTF();
            case 9: {
                int elementType = in.readByte();
                int n = in.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(read(in, elementType));
                return list;
            }
            case 10: {
                Map<String, Object> map = new LinkedHashMap<>();
                while (true) {
                    int t = in.readByte();
                    if (t == 0) return map;
                    String name = in.readUTF();
                    map.put(name, read(in, t));
                }
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            default: throw new IOException("unknown NBT tag type " + type);
        }
    }
}
