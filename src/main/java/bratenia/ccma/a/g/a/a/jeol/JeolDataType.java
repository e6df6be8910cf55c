package bratenia.ccma.a.g.a.a.jeol;

/** Storage width of JEOL data values (top two bits of the data format byte). */
enum JeolDataType {
    BIT64, BIT32, UNKNOWN;

    static JeolDataType fromCode(int code) {
        return code == 0 ? BIT64 : code == 1 ? BIT32 : UNKNOWN;
    }
}
