package punchy;

public final class Punchy {
    /** The compat profile being edited, or null when tuning saves go to the normal file. */
    public static String ACTIVE_COMPAT_EDIT_TARGET;

    private Punchy() {
    }
}
