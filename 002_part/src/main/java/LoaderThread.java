/**
 * Builds MainScreen on its own thread, then marks Bimmer as loaded.
 */
final class LoaderThread extends Thread
{

    LoaderThread(long interval)
    {
        Runtime.getRuntime();
    }

    public final void run()
    {
        Bimmer.mainScreen = new MainScreen();
        Bimmer.getInstance().loaded = true;
    }
}
