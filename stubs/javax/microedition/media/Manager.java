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
 * A silent AMR-NB player, its own volume control: the clip lasts 20 ms for each frame of the
 * stream. Started, its thread waits out the clip, then the player stops and sends endOfMedia;
 * stopped first, it sends nothing, and a new start plays the clip from its beginning.
 */
final class AmrPlayer implements Player, Runnable, VolumeControl
{
    /**
     * Frame size in bytes, type byte included, for each frame type; -1 for the types AMR-NB
     * storage does not use.
     */
    private static final int[] FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, -1, -1, -1, -1, -1, -1, 1 };

    /** Microseconds. */
    private final long duration;
    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    /** The thread of the current start; null while not started. */
    private Thread thread;
    private int level = 100;
    private boolean muted;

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

    public synchronized void start()
    {
        prefetch();
        if (state != STARTED)
        {
            state = STARTED;
            thread = new Thread(this);
            thread.start();
        }
    }

    public synchronized void stop()
    {
        if (state == STARTED)
        {
            state = PREFETCHED;
            thread = null;
            notifyAll();
        }
    }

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
        stop();
        state = CLOSED;
    }

    /** Waits out the clip; at its end, if this start still runs, stops and sends endOfMedia. */
    public void run()
    {
        Object[] targets;
        synchronized (this)
        {
            long end = System.currentTimeMillis() + duration / 1000L;
            long left;
            while (thread == Thread.currentThread() && (left = end - System.currentTimeMillis()) > 0)
            {
                try
                {
                    wait(left);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
            if (thread != Thread.currentThread())
            {
                return;
            }
            state = PREFETCHED;
            thread = null;
            targets = new Object[listeners.size()];
            listeners.copyInto(targets);
        }
        for (int i = 0; i < targets.length; ++i)
        {
            ((PlayerListener) targets[i]).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(duration));
        }
    }

    public long getDuration()
    {
        return duration;
    }

    public synchronized int getState()
    {
        return state;
    }

    /** The clip always plays from its beginning, so it cannot be moved. */
    public long setMediaTime(long now) throws MediaException
    {
        throw new MediaException("not seekable");
    }

    public long getMediaTime()
    {
        return TIME_UNKNOWN;
    }

    public String getContentType()
    {
        return "audio/amr";
    }

    /** The clip plays once. */
    public void setLoopCount(int count)
    {
        if (count != 1)
        {
            throw new IllegalArgumentException("plays once");
        }
    }

    public synchronized void addPlayerListener(PlayerListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.addElement(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener)
    {
        listeners.removeElement(listener);
    }

    public Control[] getControls()
    {
        return new Control[] { this };
    }

    public Control getControl(String type)
    {
        return type.endsWith("VolumeControl") ? this : null;
    }

    public synchronized int setLevel(int value)
    {
        level = value < 0 ? 0 : value > 100 ? 100 : value;
        return level;
    }

    public synchronized int getLevel()
    {
        return level;
    }

    public synchronized void setMute(boolean mute)
    {
        muted = mute;
    }

    public synchronized boolean isMuted()
    {
        return muted;
    }
}
