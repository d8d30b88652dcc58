/*
 * Plays one MIDI resource at a time through the Mobile Media API. playFile releases the current
 * player, and then loadMidi turns a name into a ".mid" resource path and reads the whole resource
 * into memory. createPlayer builds a player over those bytes, realizes and prefetches it, and then
 * play applies the stored volume and loop count and starts it. The Player is a static field shared
 * by every instance, while status and loop belong to each instance. The instance registers itself
 * as listener so playerUpdate can record the end of playback, and release tears the player down
 * before each new one is loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final public class MidiPlayer implements PlayerListener{
    public static int VOLUME_INDEX = 1;
    public static int STATE_INDEX = 2;
    /**
     * Passed to play by playFile; playerUpdate reads it to decide whether END_OF_MEDIA marks the
     * player stopped.
     */
    public boolean loop = true;
    // [VOLUME_INDEX] volume level, [STATE_INDEX] state: 0 none, Player.PREFETCHED stopped, Player.STARTED started
    public int[] status;
    
    private String path;
    private byte[] midiData = null;
    /**
     * Because the field is static, release on any instance stops and closes the player last
     * created by any instance.
     */
    private static Player player;

    public final void load(String soundfile) throws Exception {
        loadMidi(soundfile,0);
    }
    public final void playFile(String file, boolean repeat) {
        // loadMidi overwrites path with the full resource name.
        path = new String(file);
        loop = repeat;
        // Release resources, start with clean slate
        release();
        try {
            // Exceptions from loading or playing are swallowed, so a missing file gives silence
            // and no error reaches the caller.
            load(path);
            play(loop);
        } catch (Exception e) {
        }
    }
    public final void loadMidi(String soundfile, int unused) throws Exception {
        try{
            // A name that does not start with '/' gets one, so Class.getResourceAsStream resolves
            // it from the class path root. For example, "theme" becomes "/theme.mid" and
            // "/snd/theme" becomes "/snd/theme.mid".
            if (soundfile.indexOf('/') != 0) {
                        path = "/" + soundfile + ".mid";
            } else {
                    	path = soundfile + ".mid";
            }
            new StringBuffer().append("sound player: ").append(path).toString();
            // A fresh status array resets this instance's volume and state before the old player
            // is released.
            status = new int[3];
            // The player loaded before, by this instance or another, is closed first.
            release();
            // Read in resource data
            midiData = readResource(path);
            // Create player from resource data
            if (!createPlayer())
                throw new Exception("no player: " + path);
        }catch (Exception e) {
            new StringBuffer().append("Error: SoundPlayer, no sources: ").append(e).toString();
            // A missing resource ends up here: readResource returns null, the ByteArrayInputStream
            // constructor throws, createPlayer returns false and the "no player" exception is
            // rethrown to load and playFile.
            throw e;
        }
    }
    public final boolean createPlayer() {
        try {
            status[STATE_INDEX] = 0;
            // Each call wraps the cached midiData in a new stream, so the resource is not read
            // again.
            InputStream is = newStream();
            // Create the MIDI player
            player = Manager.createPlayer(is , "audio/midi");
            try {
                // realize, prefetch and addPlayerListener each have their own catch, so a failure
                // in one still lets the rest run and the method still returns true.
                player.realize();
            } catch (Exception e) {
            }
            try {
                player.prefetch();
            } catch (Exception e) {
            }
            try {
                player.addPlayerListener(this);
            } catch (Exception e) {
            }
            // Default level, applied to the player only when play calls setVolume.
            status[VOLUME_INDEX] = 40;
            try {
                is.close();
            } catch (Exception e) {
            }
            Thread.yield();
            return true;
        } catch (Exception e) {
            new StringBuffer().append("Error: playerAllocate, no sources: ").append(e).toString();
            return false;
        }
    }
    public final boolean play(boolean repeat) {
        try {
            // A started player is left alone and false is returned.
            if(getState() == Player.STARTED)
                return false;
            
            int loopCount = 1;
            if(repeat){
                // A loop count of -1 makes the Player repeat without end.
                loopCount = -1;
            }
            loop = repeat;
            setVolume(status[VOLUME_INDEX]);
            // Loop forever when repeating, otherwise play once
            player.setLoopCount(loopCount);
            // Start the player
            player.start();
            status[STATE_INDEX] = Player.STARTED;
            return true;
        } catch (Exception e) {
            // Any failure while starting tears the player down, so getState then reads 0.
            release();
            new StringBuffer().append("Error: play(): ").append(e).toString();
            return false;
        }
    }
    public final void release() {
        try {
            // Nothing to do unless the player exists
            if(null == player) {
                return;
            }
            // Stop a running player
            if(Player.STARTED == getState()) {
                // Only a started player is stopped. Each teardown step has its own catch so the
                // later steps still run if one fails.
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }

            try {
                player.removePlayerListener(this);
            } catch (Exception e) {
            }
            try {
                player.deallocate();
            } catch (Exception e) {
            }
            try {
                player.close();
            } catch (Exception e) {
            }
            // Nulling the static field makes getState return 0 on every instance.
            player = null;
            status[STATE_INDEX] = 0;
        } catch (Exception e) {
            new StringBuffer().append("Error: close(int playerNr): ").append(e).toString();
        }
    }
    public final int getState() {
        return (null == player) ? 0 : status[STATE_INDEX];
    }
    public final void setVolume(int volume) {
        try {
            status[VOLUME_INDEX] = volume;
            // If the player is null or has no VolumeControl, the exception is swallowed. The level
            // is still stored and applied on the next play.
            VolumeControl volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            volumeControl.setLevel(status[VOLUME_INDEX]);
        } catch (Exception e) {
        }
    }
    public final void setMute(boolean muted) {
        // Unlike setVolume there is no catch here, so a null player or a missing control throws to
        // the caller.
        VolumeControl volumeControl= (VolumeControl) ((Controllable) player).getControl("VolumeControl");
        volumeControl.setMute(muted);
    }
    
    /**
     * Events are compared by reference against the PlayerListener constants. While looping,
     * END_OF_MEDIA leaves the state at Player.STARTED.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            /* When playing complete */ 
            if (event == PlayerListener.END_OF_MEDIA) {
                // Mark as stopped unless looping
                if(!loop)
                    this.status[STATE_INDEX] = Player.PREFETCHED;
            }
            
            // If player reported as not available
            if (event == PlayerListener.DEVICE_UNAVAILABLE) {
                try {
                    // A device loss releases the player, so a later play needs a new load first.
                    release();
                    Thread.yield();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }
    private byte[] readResource(String resname) {
        byte[] data = null;
        
        try {
            InputStream is = this.getClass().getResourceAsStream(resname);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // Reads one byte at a time until read returns -1. If the resource is missing, is is
            // null, the exception is caught and null is returned.
            int c = is.read();
            while (c >= 0) {
                baos.write(c);
                c = is.read();
            }
            
            data = baos.toByteArray();
            is.close();
            
            System.gc();
        } catch (Exception e) {
            new StringBuffer().append("Error: readDataFromJar(").append(resname).append("): ").append(e).toString();
        }

        return data;
    }
    private InputStream newStream() {
        return new ByteArrayInputStream(midiData);
    }
    
}
