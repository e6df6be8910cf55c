package bratenia.ccma.a.g.a.a.jeol;

/**
 * A JEOL unit: two bytes, the first holding a signed SI prefix (power of 1000) in its high
 * nibble and the unit's power in its low nibble, the second the base unit code (e.g. 4 Celsius,
 * 13 Hz, 14 Kelvin, 26 ppm, 28 seconds).
 */
final class JeolDimension {
    private final int prefix;
    private final int power;
    private final int code;

    JeolDimension(byte scale, byte unit) {
        this.prefix = (byte) (scale & 0xF0) >> 4;
        this.power = scale & 0x0F;
        this.code = unit & 0xFF;
    }

    /** @return the base unit code */
    int getCode() {
        return code;
    }

    /** @return the power of ten the stored values are scaled by */
    int getExponent() {
        return prefix * 3;
    }

    int getPower() {
        return power;
    }

    @Override
    public String toString() {
        return "unit " + code + " x 1e" + getExponent() + (power > 1 ? "^" + power : "");
    }
}
