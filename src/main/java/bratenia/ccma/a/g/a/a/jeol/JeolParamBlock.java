package bratenia.ccma.a.g.a.a.jeol;

/** Header of the parameter section: record size and the index range of the parameters. */
final class JeolParamBlock {
    static final int HEADER_SIZE = 16;

    private final long start;
    private final int paramSize;
    private final int lowIndex;
    private final int highIndex;

    JeolParamBlock(long start, int paramSize, int lowIndex, int highIndex) {
        this.start = start;
        this.paramSize = paramSize;
        this.lowIndex = lowIndex;
        this.highIndex = highIndex;
    }

    long getParamCount() {
        return Math.max(0, highIndex - lowIndex + 1);
    }

    int getParamSize() {
        return paramSize;
    }

    /** @return file offset of the parameter with the given position */
    long getOffset(long index) {
        return start + HEADER_SIZE + index * paramSize;
    }
}
