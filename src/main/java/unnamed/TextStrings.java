package unnamed;

/**
 * Soft key labels shared by the menus and the game screen.
 */
public class TextStrings {
    public static final String backLabel = "Back";
    public static final String nextLabel = "Next";
    /**
     * Shown once the level 1 story has been printed in full.
     */
    public static final String continueLabel = "Continue";
}
