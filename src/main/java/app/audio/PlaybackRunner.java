package app.audio;

/** Playback mode 1: reads the current part through ModernPlayer on its own thread and plays it. */
final class PlaybackRunner implements Runnable {
    private final AudioPlayer player;

    PlaybackRunner(AudioPlayer audioPlayer) {
        player = audioPlayer;
    }

    public final void run() {
        player.audioData = null;
        try {
            player.audioData = player.modernPlayer.read(player.fileNumber, player.currentSegment);
        } catch (Exception e) {
        }
        if (player.audioData == null) {
            Game.app.readerCanvas.showWarning();
            return;
        }
        player.play();
    }
}
