/*
 * Stand-in for the phone's MMAPI Manager, not part of the program. The emulator's own Manager
 * answers "audio/amr" with null, since a phone's AMR decoder is a device part. This class comes
 * ahead of the emulator's on the classpath: for "audio/amr" it returns a Player that reads the
 * AMR-NB frames of the stream (header "#!AMR\n", 20 ms a frame, the frame size from each frame's
 * type byte), reports that duration, "plays" silently for that long on its own thread and then
 * sends endOfMedia to its listeners. Other types go on to the emulator's players.
 */
package javax.microedition.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

/**
 * Creates the Player for a stream of the given content type.
 */
public final class Manager
{
    private Manager()
    {
    }

    /**
     * An AMR player for "audio/amr"; the emulator's sampled player for WAV, basic and MPEG audio,
     * its MIDI player for "audio/midi"; null for other types and for data those players refuse.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        if (type.equals("audio/amr"))
        {
            return new AmrPlayer(stream);
        }
        Player player = null;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg"))
        {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            if (sampled.open(stream, type))
            {
                player = sampled;
            }
        }
        else if (type.equals("audio/midi"))
        {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            if (midi.open(stream, type))
            {
                player = midi;
            }
        }
        if (player != null)
        {
            MIDletBridge.addMediaPlayer(player);
        }
        return player;
    }
}

/**
 * A silent AMR-NB player: the duration is 20 ms for each frame of the stream. While started, its
 * thread waits out the rest of the clip; the same thread delivers the events in the order they
 * were posted and ends whenever nothing is queued and the player is not started.
 */
final class AmrPlayer implements Player, Runnable
{
    /**
     * Frame size in bytes, type byte included, for each frame type; -1 for the types AMR-NB
     * storage does not use.
     */
    private static final int[] FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, -1, -1, -1, -1, -1, -1, 1 };

    private final long duration;
    private int state = UNREALIZED;
    /**
     * Media time in microseconds when the player last started, stopped or was set.
     */
    private long mediaTime;
    private long startedAt;
    private int loopCount = 1;
    private int loopsLeft = 1;
    private final Vector listeners = new Vector();
    /**
     * Pending events: event name and data, side by side.
     */
    private final Vector events = new Vector();
    private Thread thread;
    private final Volume volume = new Volume();

    /**
     * Counts the frames of the stream; data without the AMR header or with a cut or unknown frame
     * is refused.
     */
    AmrPlayer(InputStream stream) throws IOException, MediaException
    {
        DataInputStream data = new DataInputStream(stream);
        byte[] header = new byte[6];
        data.readFully(header);
        if (!new String(header, "ISO-8859-1").equals("#!AMR\n"))
        {
            throw new MediaException("not AMR-NB");
        }
        long frames = 0;
        int type;
        while ((type = data.read()) != -1)
        {
            int size = FRAME_SIZES[(type >> 3) & 0x0F];
            if (size < 0)
            {
                throw new MediaException("bad frame type");
            }
            data.readFully(new byte[size - 1]);
            ++frames;
        }
        duration = frames * 20000L;
    }

    public synchronized void realize()
    {
        checkOpen();
        if (state == UNREALIZED)
        {
            state = REALIZED;
        }
    }

    public synchronized void prefetch()
    {
        realize();
        if (state == REALIZED)
        {
            state = PREFETCHED;
        }
    }

    /**
     * Plays from the media time; a clip that has reached its end plays again from the start.
     */
    public synchronized void start()
    {
        prefetch();
        if (state == STARTED)
        {
            return;
        }
        if (mediaTime >= duration)
        {
            mediaTime = 0;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        post(PlayerListener.STARTED, new Long(mediaTime));
    }

    /**
     * A started player keeps its media time and goes back to PREFETCHED.
     */
    public synchronized void stop()
    {
        checkOpen();
        if (state == STARTED)
        {
            mediaTime = currentTime();
            state = PREFETCHED;
            post(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    /**
     * Stops a started player, then goes back to REALIZED.
     */
    public synchronized void deallocate()
    {
        stop();
        if (state == PREFETCHED)
        {
            state = REALIZED;
        }
    }

    public synchronized void close()
    {
        if (state != CLOSED)
        {
            state = CLOSED;
            post(PlayerListener.CLOSED, null);
        }
    }

    /**
     * Moves to now, kept within the clip; a started clip goes on from there.
     */
    public synchronized long setMediaTime(long now)
    {
        checkRealized();
        mediaTime = now < 0 ? 0 : now > duration ? duration : now;
        startedAt = System.currentTimeMillis();
        notifyAll();
        return mediaTime;
    }

    public synchronized long getMediaTime()
    {
        checkOpen();
        return currentTime();
    }

    public synchronized int getState()
    {
        return state;
    }

    public synchronized long getDuration()
    {
        checkOpen();
        return duration;
    }

    public synchronized String getContentType()
    {
        checkRealized();
        return "audio/amr";
    }

    /**
     * The clip plays count times in all, -1 for ever; each pass but the last also ends with
     * endOfMedia.
     */
    public synchronized void setLoopCount(int count)
    {
        checkOpen();
        if (state == STARTED)
        {
            throw new IllegalStateException("started");
        }
        if (count == 0)
        {
            throw new IllegalArgumentException("0");
        }
        loopCount = count;
        loopsLeft = count;
    }

    public synchronized void addPlayerListener(PlayerListener listener)
    {
        checkOpen();
        if (listener != null && !listeners.contains(listener))
        {
            listeners.addElement(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener)
    {
        checkOpen();
        listeners.removeElement(listener);
    }

    public synchronized Control[] getControls()
    {
        checkRealized();
        return new Control[] { volume };
    }

    /**
     * The volume control, by its short or its full name; null for other controls.
     */
    public synchronized Control getControl(String type)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("null");
        }
        checkRealized();
        if (type.equals("VolumeControl") || type.equals("javax.microedition.media.control.VolumeControl"))
        {
            return volume;
        }
        return null;
    }

    /**
     * Delivers the queued events, and while started waits out the clip and posts its end.
     */
    public void run()
    {
        while (true)
        {
            String event;
            Object data;
            Object[] targets;
            synchronized (this)
            {
                while (events.isEmpty())
                {
                    if (state != STARTED)
                    {
                        thread = null;
                        return;
                    }
                    long left = (duration - currentTime()) / 1000L;
                    if (left > 0)
                    {
                        try
                        {
                            wait(left);
                        }
                        catch (InterruptedException e)
                        {
                            thread = null;
                            return;
                        }
                    }
                    else
                    {
                        reachEnd();
                    }
                }
                event = (String) events.elementAt(0);
                data = events.elementAt(1);
                events.removeElementAt(0);
                events.removeElementAt(0);
                targets = new Object[listeners.size()];
                listeners.copyInto(targets);
            }
            for (int i = 0; i < targets.length; ++i)
            {
                ((PlayerListener) targets[i]).playerUpdate(this, event, data);
            }
        }
    }

    /**
     * At the end of the clip: another pass while loops remain, else the player stops there.
     */
    private void reachEnd()
    {
        if (loopCount == -1 || loopsLeft > 1)
        {
            --loopsLeft;
            mediaTime = 0;
            startedAt = System.currentTimeMillis();
        }
        else
        {
            loopsLeft = loopCount;
            mediaTime = duration;
            state = PREFETCHED;
        }
        post(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    /**
     * Queues an event for the listeners and wakes the player's thread, starting one if none runs.
     */
    private void post(String event, Object data)
    {
        events.addElement(event);
        events.addElement(data);
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
        notifyAll();
    }

    private long currentTime()
    {
        if (state != STARTED)
        {
            return mediaTime;
        }
        long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000L;
        return now < duration ? now : duration;
    }

    private void checkOpen()
    {
        if (state == CLOSED)
        {
            throw new IllegalStateException("closed");
        }
    }

    private void checkRealized()
    {
        checkOpen();
        if (state == UNREALIZED)
        {
            throw new IllegalStateException("unrealized");
        }
    }

    /**
     * The player's volume: a level of 0..100 and a mute switch, each change posted as
     * volumeChanged.
     */
    private final class Volume implements VolumeControl
    {
        private int level = 100;
        private boolean muted;

        public int setLevel(int value)
        {
            synchronized (AmrPlayer.this)
            {
                int clamped = value < 0 ? 0 : value > 100 ? 100 : value;
                if (clamped != level)
                {
                    level = clamped;
                    post(PlayerListener.VOLUME_CHANGED, this);
                }
                return level;
            }
        }

        public int getLevel()
        {
            synchronized (AmrPlayer.this)
            {
                return level;
            }
        }

        public void setMute(boolean mute)
        {
            synchronized (AmrPlayer.this)
            {
                if (mute != muted)
                {
                    muted = mute;
                    post(PlayerListener.VOLUME_CHANGED, this);
                }
            }
        }

        public boolean isMuted()
        {
            synchronized (AmrPlayer.this)
            {
                return muted;
            }
        }
    }
}
