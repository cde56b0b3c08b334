package client;

/**
 * The "Render Thread": runs the game loop; whatever it throws ends in the error report.
 */
final class ServerConnector implements Runnable {

    private final Aeon game;

    private final int windowX;

    private final int windowY;

    ServerConnector( Aeon game, int windowX, int windowY ) {
        this.game = game;
        this.windowX = windowX;
        this.windowY = windowY;
    }

    @Override
    public void run() {
        try {
            this.game.runGame(this.windowX, this.windowY);
        } catch (Throwable e) {
            Aeon.reportError("render", e, true);
        }
    }
}
