package bratenia.ccma.a.g.a.a.jeol;

/**
 * One parameter record: name, value type (0 string, 1 integer, 2 double) and value, and the
 * units of the value.
 */
final class JeolParameter {
    private final String name;
    private final int type;
    private final Object value;
    private final JeolDimension[] dimensions;

    JeolParameter(String name, int type, Object value, JeolDimension[] dimensions) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.dimensions = dimensions;
    }

    String getName() {
        return name;
    }

    int getType() {
        return type;
    }

    /** @return a String, Integer or Double after the type */
    Object getValue() {
        return value;
    }

    JeolDimension getDimension(int index) {
        return dimensions[index];
    }
}
