/**
 * Menu texts of mode 3.
 */
final class AltScreen extends MenuScreen
{

    AltScreen()
    {
        // Shown in the mode text as "MODE 3".
        super("3");
    }
}
