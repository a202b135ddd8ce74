package logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * STAND-IN data for MtkLogger: builds the content of a logger's flash memory in the layout that
 * a logger writes. Each 64 KB sector starts with a 512-byte header (record count, format flags,
 * the 0xBBBBBBBB marker at its end); records follow, each its fields in the order of the flag
 * bits and a trailer: '*' and the XOR of the record's bytes, or the XOR alone in the HOLUX layout.
 * Little-endian throughout.
 */
public class Dump {

    public static final int SECTOR = 0x10000;
    /** Time, fix type, latitude, longitude and altitude. */
    public static final int POINT_FORMAT = 0x1F;

    public final ByteArrayOutputStream out = new ByteArrayOutputStream();
    public int recordStart;

    /**
     * Starts a sector at the next 64 KB boundary, erased bytes up to it. A count of 0xFFFF marks a
     * sector whose count was not written yet.
     */
    public Dump sector(int count, int flags) {
        while (out.size() % SECTOR != 0) {
            out.write(0xFF);
        }
        final byte[] header = new byte[512];
        Arrays.fill(header, (byte) 0xFF);
        put(header, 0, count, 2);
        put(header, 2, flags, 4);
        put(header, 508, 0xBBBBBBBB, 4);
        out.write(header, 0, header.length);
        return this;
    }

    public static void put(byte[] target, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            target[offset + i] = (byte) (value >> (8 * i));
        }
    }

    public Dump le(long value, int size) {
        final byte[] b = new byte[size];
        put(b, 0, value, size);
        out.write(b, 0, size);
        return this;
    }

    public Dump f64(double value) {
        return le(Double.doubleToLongBits(value), 8);
    }

    public Dump f32(float value) {
        return le(Float.floatToIntBits(value), 4);
    }

    /**
     * Marks the start of a record, for the checksum of its trailer.
     */
    public Dump record() {
        recordStart = out.size();
        return this;
    }

    public byte xor() {
        final byte[] all = out.toByteArray();
        byte sum = 0;
        for (int i = recordStart; i < all.length; i++) {
            sum ^= all[i];
        }
        return sum;
    }

    /**
     * The trailer: '*' and the checksum.
     */
    public Dump end() {
        final byte sum = xor();
        out.write('*');
        out.write(sum);
        return this;
    }

    /**
     * The HOLUX trailer: the checksum alone.
     */
    public Dump holuxEnd() {
        out.write(xor());
        return this;
    }

    /**
     * A point record in POINT_FORMAT; fix type 2 is a valid fix.
     */
    public Dump point(long seconds, int fixType, double latitude, double longitude, float altitude) {
        return record().le(seconds, 4).le(fixType, 2).f64(latitude).f64(longitude).f32(altitude).end();
    }

    /**
     * A 16-byte marker packet: seven 0xAA, its type, its value and four 0xBB. Type 2 sets the
     * format flags of the records after it.
     */
    public Dump marker(int type, int value) {
        for (int i = 0; i < 7; i++) {
            out.write(0xAA);
        }
        out.write(type);
        le(value, 4);
        for (int i = 0; i < 4; i++) {
            out.write(0xBB);
        }
        return this;
    }

    /**
     * The 20-byte block that starts the HOLUX layout; a name with WAYPNT makes the next record a
     * waypoint.
     */
    public Dump holux(String name) {
        final byte[] block = Arrays.copyOf(("HOLUX" + name).getBytes(StandardCharsets.US_ASCII), 20);
        out.write(block, 0, 20);
        return this;
    }

    public byte[] bytes() {
        return out.toByteArray();
    }
}
