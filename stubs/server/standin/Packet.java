// STAND-IN SERVER for the chat client: part of the stand-in server, not the service's code.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One packet in the client's framing, written apart from the
 * client's SettingsPacket: marker byte 2, short type, short seq, int payload length, then for
 * each field a short id, an int length and the raw bytes. Values are big-endian; a string is raw
 * UTF-8 and a string array is UTF-8 joined by single zero bytes.
 */
public final class Packet {
    public final short type;
    public short seq;
    private final Map<Short, byte[]> fields = new LinkedHashMap<Short, byte[]>();

    public Packet(int type) {
        this(type, 0);
    }

    public Packet(int type, int seq) {
        this.type = (short) type;
        this.seq = (short) seq;
    }

    // ---- writing values ----

    public Packet raw(int id, byte[] v) {
        if (v != null) {
            fields.put(Short.valueOf((short) id), v.clone());
        }
        return this;
    }

    public Packet b(int id, int v) {
        return raw(id, new byte[] {(byte) v});
    }

    public Packet s(int id, int v) {
        return raw(id, new byte[] {(byte) (v >> 8), (byte) v});
    }

    public Packet i(int id, int v) {
        return raw(id, new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    public Packet l(int id, long v) {
        byte[] d = new byte[8];
        for (int k = 7; k >= 0; k--) {
            d[k] = (byte) v;
            v >>= 8;
        }
        return raw(id, d);
    }

    public Packet str(int id, String v) {
        return v == null ? this : raw(id, v.getBytes(StandardCharsets.UTF_8));
    }

    /** Joined by single zero bytes, as the client writes them (PropertyValue type 8). */
    public Packet strs(int id, String[] v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < v.length; k++) {
            byte[] d = v[k].getBytes(StandardCharsets.UTF_8);
            out.write(d, 0, d.length);
            if (k < v.length - 1) {
                out.write(0);
            }
        }
        return raw(id, out.toByteArray());
    }

    // ---- reading values: same rules as the client's PropertyValue getters ----

    public boolean has(int id) {
        return fields.containsKey(Short.valueOf((short) id));
    }

    public byte[] bytes(int id) {
        return fields.get(Short.valueOf((short) id));
    }

    public Integer getByte(int id) {
        byte[] d = bytes(id);
        return d == null || d.length < 1 ? null : Integer.valueOf(d[0]);
    }

    public Integer getShort(int id) {
        byte[] d = bytes(id);
        return d == null || d.length < 2 ? null : Integer.valueOf((short) (((d[0] & 255) << 8) | (d[1] & 255)));
    }

    public Integer getInt(int id) {
        byte[] d = bytes(id);
        if (d == null || d.length < 4) {
            return null;
        }
        return Integer.valueOf(((d[0] & 255) << 24) | ((d[1] & 255) << 16) | ((d[2] & 255) << 8) | (d[3] & 255));
    }

    public Long getLong(int id) {
        byte[] d = bytes(id);
        if (d == null || d.length < 8) {
            return null;
        }
        long v = 0;
        for (int k = 0; k < 8; k++) {
            v = (v << 8) | (d[k] & 255);
        }
        return Long.valueOf(v);
    }

    public String getStr(int id) {
        byte[] d = bytes(id);
        return d == null ? null : new String(d, StandardCharsets.UTF_8);
    }

    /** Splits on zero bytes and skips empty parts (what the client means to write). */
    public String[] getStrs(int id) {
        byte[] d = bytes(id);
        if (d == null) {
            return null;
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int k = 0; k <= d.length; k++) {
            if (k == d.length || d[k] == 0) {
                if (k > start) {
                    parts.add(new String(d, start, k - start, StandardCharsets.UTF_8));
                }
                start = k + 1;
            }
        }
        return parts.toArray(new String[0]);
    }

    public int fieldCount() {
        return fields.size();
    }

    public Map<Short, byte[]> fields() {
        return fields;
    }

    // ---- framing ----

    public byte[] toBytes() {
        int payload = 0;
        for (byte[] d : fields.values()) {
            payload += 6 + d.length;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(9 + payload);
        DataOutputStream out = new DataOutputStream(buf);
        try {
            out.writeByte(2);
            out.writeShort(type);
            out.writeShort(seq);
            out.writeInt(payload);
            for (Map.Entry<Short, byte[]> e : fields.entrySet()) {
                out.writeShort(e.getKey().shortValue());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buf.toByteArray();
    }

    /** Reads one packet; returns null at a clean end of stream before the marker byte. */
    public static Packet read(InputStream in) throws IOException {
        int marker = in.read();
        if (marker == -1) {
            return null;
        }
        if (marker != 2) {
            throw new IOException("bad packet marker " + marker);
        }
        DataInputStream din = new DataInputStream(in);
        short type = din.readShort();
        short seq = din.readShort();
        int payload = din.readInt();
        if (payload < 0 || payload > 16 * 1024 * 1024) {
            throw new IOException("bad payload length " + payload);
        }
        Packet p = new Packet(type, seq);
        while (payload > 0) {
            short id = din.readShort();
            int len = din.readInt();
            if (len < 0 || len > payload) {
                throw new IOException("bad field length " + len);
            }
            byte[] d = new byte[len];
            din.readFully(d);
            p.fields.put(Short.valueOf(id), d);
            payload -= 6 + len;
        }
        return p;
    }

    /** All packets in a buffer, back to back (an HTTP body). */
    public static List<Packet> readAll(byte[] data) throws IOException {
        List<Packet> list = new ArrayList<Packet>();
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(data);
        while (in.available() > 0) {
            Packet p = read(in);
            if (p == null) {
                break;
            }
            list.add(p);
        }
        return list;
    }

    public static byte[] concat(List<Packet> packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Packet p : packets) {
            byte[] d = p.toBytes();
            out.write(d, 0, d.length);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type).append("#").append(seq).append("{");
        boolean first = true;
        for (Map.Entry<Short, byte[]> e : fields.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            byte[] d = e.getValue();
            sb.append(e.getKey()).append(":");
            if (d.length == 1) {
                sb.append("b").append(d[0]);
            } else if (d.length == 2 && (d[0] == 0 || d[0] == -1)) {
                sb.append("s").append((short) (((d[0] & 255) << 8) | (d[1] & 255)));
            } else if (d.length == 4 && (d[0] == 0 || d[0] == -1) && !printable(d)) {
                sb.append("i").append(((d[0] & 255) << 24) | ((d[1] & 255) << 16) | ((d[2] & 255) << 8) | (d[3] & 255));
            } else if (printable(d) && d.length <= 80) {
                sb.append('"').append(new String(d, StandardCharsets.UTF_8).replace('\0', '|')).append('"');
            } else {
                sb.append("[").append(d.length).append(" bytes]");
            }
        }
        return sb.append("}").toString();
    }

    private static boolean printable(byte[] d) {
        for (byte x : d) {
            if ((x < 32 && x != 0) || x == 127) {
                return false;
            }
        }
        return d.length > 0 && d[0] != 0;
    }
}
