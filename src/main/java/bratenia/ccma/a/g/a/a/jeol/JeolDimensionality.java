package bratenia.ccma.a.g.a.a.jeol;

/** Dimensionality of a JEOL data set (low six bits of the data format byte). */
enum JeolDimensionality {
    ONE_D(1), TWO_D(2), THREE_D(3), FOUR_D(4), FIVE_D(5), SIX_D(6), SEVEN_D(7), EIGHT_D(8),
    SMALL_TWO_D(12), SMALL_THREE_D(13), SMALL_FOUR_D(14), UNKNOWN(-1);

    private final int code;

    JeolDimensionality(int code) {
        this.code = code;
    }

    static JeolDimensionality fromCode(int code) {
        for (JeolDimensionality d : values()) {
            if (d.code == code) {
                return d;
            }
        }
        return UNKNOWN;
    }
}
