/**
 * Menu texts of mode 2.
 */
final class ExtraScreen extends MenuScreen
{

    ExtraScreen()
    {
        // Shown in the mode text as "MODE 2".
        super("2");
    }
}
