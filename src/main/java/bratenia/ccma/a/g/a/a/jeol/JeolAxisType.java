package bratenia.ccma.a.g.a.a.jeol;

/** How the points of a JEOL data axis are stored (header byte Data_Axis_Type). */
enum JeolAxisType {
    NONE, REAL, TPPI, COMPLEX, REAL_COMPLEX, ENVELOPE;

    static JeolAxisType fromCode(int code) {
        return code >= 0 && code < values().length ? values()[code] : NONE;
    }
}
