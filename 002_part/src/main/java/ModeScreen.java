/**
 * Menu texts of mode 1.
 */
final class ModeScreen extends MenuScreen
{

    ModeScreen()
    {
        // Shown in the mode text as "MODE 1".
        super("1");
    }
}
