package bratenia.ccma.a.g.a.a.jeol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The 1360-byte big-endian header of a JEOL Delta (.jdf) file: data layout per axis (up to 8),
 * units, axis ranges, base frequencies and the offsets of the parameter and data sections.
 */
final class JeolHeader {
    static final int SIZE = 1360;
    static final String IDENTIFIER = "JEOL.NMR";

    private final ByteBuffer b;

    /** @param bytes the header bytes, at least {@link #SIZE} */
    JeolHeader(byte[] bytes) {
        this.b = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
    }

    boolean isValid() {
        return IDENTIFIER.equals(new String(b.array(), 0, 8, StandardCharsets.US_ASCII));
    }

    /** @return byte order of the parameter and data sections */
    ByteOrder getByteOrder() {
        return b.get(8) == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    int getDimensionCount() {
        return b.get(12) & 0xFF;
    }

    /** @param bit 7 for the first axis, down to 0 for the eighth */
    boolean isAxisActive(int bit) {
        return ((b.get(13) >> bit) & 1) == 1;
    }

    JeolDataType getDataType() {
        return JeolDataType.fromCode((b.get(14) & 0xC0) >> 6);
    }

    JeolDimensionality getDimensionality() {
        return JeolDimensionality.fromCode(b.get(14) & 0x3F);
    }

    /** @return the 1-based axis numbers in storage order */
    int[] getAxisIndices() {
        final int[] indices = new int[8];
        for (int i = 0; i < 8; i++) {
            indices[i] = b.get(16 + i) & 0xFF;
        }
        return indices;
    }

    JeolAxisType getAxisType(int axis) {
        return JeolAxisType.fromCode(b.get(24 + axis) & 0xFF);
    }

    JeolDimension getDimension(int axis) {
        return new JeolDimension(b.get(32 + 2 * axis), b.get(33 + 2 * axis));
    }

    String getTitle() {
        return new String(b.array(), 48, 124, StandardCharsets.ISO_8859_1).trim();
    }

    /** @return the range code of the axis (a nibble; 0 for a plain axis) */
    int getRangeCode(int axis) {
        final int packed = b.get(172 + axis / 2) & 0xFF;
        return axis % 2 == 0 ? packed >> 4 : packed & 0x0F;
    }

    long getPointCount(int axis) {
        return b.getInt(176 + 4 * axis) & 0xFFFFFFFFL;
    }

    long getFirstPoint(int axis) {
        return b.getInt(208 + 4 * axis) & 0xFFFFFFFFL;
    }

    long getLastPoint(int axis) {
        return b.getInt(240 + 4 * axis) & 0xFFFFFFFFL;
    }

    /** @return the axis value at the first point */
    double getSweepHigh(int axis) {
        return b.getDouble(272 + 8 * axis);
    }

    /** @return the axis value at the last point */
    double getSweepLow(int axis) {
        return b.getDouble(336 + 8 * axis);
    }

    /**
     * Creation time, packed as year-1990 (7 bits), month (4), day (5) and the fraction of the day
     * in units of 1/65535 (16 bits).
     */
    Date getDate() {
        final int packed = b.getInt(400);
        final int year = ((packed >>> 25) & 0x7F) + 1990;
        final int month = (packed >>> 21) & 0x0F;
        final int day = (packed >>> 16) & 0x1F;
        final long seconds = Math.round((packed & 0xFFFF) * 86400.0 / 65535.0);
        final Calendar c = new GregorianCalendar(year, Math.max(month, 1) - 1, Math.max(day, 1));
        return new Date(c.getTimeInMillis() + seconds * 1000L);
    }

    /** @return observe frequency of the axis in MHz */
    double getObserveFrequency(int axis) {
        return b.getDouble(1064 + 8 * axis);
    }

    /** @return the stored zero point of the axis */
    double getUpperBound(int axis) {
        return b.getDouble(1128 + 8 * axis);
    }

    boolean isReversed(int axis) {
        return b.get(1192 + axis) != 0;
    }

    long getParamStart() {
        return b.getInt(1212) & 0xFFFFFFFFL;
    }

    long getParamLength() {
        return b.getInt(1216) & 0xFFFFFFFFL;
    }

    long getDataOffset() {
        return b.getInt(1284) & 0xFFFFFFFFL;
    }

    long getDataLength() {
        return b.getLong(1288);
    }
}
