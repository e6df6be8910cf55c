package bratenia.ccma.application;

/** The modules (windows) of the suite. */
public enum ModuleId {
    LAUNCHER("Launcher", "launcher"),
    PROFILER("Profiler", "profiler"),
    PROCESSOR("Processor", "processor"),
    LIBMAN("Library Manager", "libman"),
    CUSTOMIZER("Compound Builder", "customizer"),
    SIMULATOR("Spin Simulator", "simulator"),
    REFEDITOR("Reference Editor", "refeditor"),
    LICMAN("Licence Manager", "licman"),
    PREFMAN("Preferences", "preferences");

    private final String name;
    private final String iconName;

    ModuleId(String name, String iconName) {
        this.name = name;
        this.iconName = iconName;
    }

    /** The name shown to the user. */
    public String getName() {
        return name;
    }

    /** The name the module's graph legend is headed with. */
    public String getChartName() {
        return name;
    }

    /** The base name of the module's icon files. */
    public String getIconName() {
        return iconName;
    }
}
