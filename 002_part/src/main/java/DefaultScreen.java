/**
 * Menu texts of mode 0.
 */
final class DefaultScreen extends MenuScreen
{

    DefaultScreen()
    {
        // Shown in the mode text as "MODE 0".
        super("0");
    }
}
