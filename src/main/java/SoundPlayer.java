/*
 * Plays a MIDI resource through the media API from an in-memory copy of the file. playLooped stops
 * the current sound. loadMidi reads the file into midiData, and createPlayer realizes and
 * prefetches a Player over it. startPlayback then sets volume and loop count and starts it.
 * playerState keeps the volume at volumeIndex and a state code at stateIndex. The Player is
 * static, so all instances share one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
	
	/**
	 * Shared across instances, so stopping or loading through any instance replaces the one
	 * Player.
	 */
	private static Player player;
	public boolean looping;
	private String resourcePath;
	private byte[] midiData = null;
	public int[] playerState;
	/**
	 * Slot numbers inside playerState, not values.
	 */
	public static int volumeIndex = 1;
	public static int stateIndex = 2;
	
	public SoundPlayer (){
		this.looping = true;
	}
	
	final public void load (String path) throws Exception{
		loadMidi(path, 0);
	}
	
	/**
	 * Any failure while loading or starting is swallowed, and no sound plays afterwards.
	 */
	final public void playLooped(String path, boolean loop){
		resourcePath = new String(path);
		looping = loop;
		stopPlayback();
		try {
			load(resourcePath);
			startPlayback(looping);
		} catch (Exception ex){
		}
	}
	 
	final public void loadMidi(String resource, int unused) throws Exception{
		try {
			// A path without a leading '/' gets one, and ".mid" is always appended, so "intro"
			// becomes "/intro.mid".
			if (resource.indexOf('/') != 0)
				resourcePath = new StringBuffer().append("/").append(resource).append(".mid").toString();
			else
				resourcePath = new StringBuffer().append(resource).append(".mid").toString();
			new StringBuffer().append("sound player: ").append (resourcePath).toString();
			// playerState is rebuilt on every load, so an earlier volume is lost; createPlayer
			// then sets 70.
			playerState = new int[3];
			stopPlayback();
			midiData = readResource(resourcePath);
			if (!createPlayer())
				throw new Exception("no player: " + resourcePath);
		}catch (Exception ex){
			new StringBuffer().append("Error: SoundPlayer, no sources: ").append (ex).toString();
			throw ex;
		}
	}
		
	final public boolean createPlayer(){
		try {
			// realize, prefetch and listener registration each fail silently, so the Player is
			// kept; only failures in creating the stream or Player return false.
			playerState[stateIndex] = 0;
			InputStream stream = openStream();
			player = Manager.createPlayer(stream, "audio/midi");
			try{
				player.realize();
			}catch (Exception ex){}
			try {
				player.prefetch();
			}catch(Exception ex){}
			try {
				 player.addPlayerListener(this);
			}catch (Exception ex){}
			playerState[volumeIndex] = 70;
			try {
				stream.close();
			}catch(Exception ex){}
			Thread.yield();
		} catch(Exception ex){
			new StringBuffer().append("Error: playerAllocate, no sources: ").append (ex).toString();
			return false;
		}
		return true;
	}
	
	final public boolean startPlayback (boolean looping){
		try {
			// Returns false without restarting when already playing; a loop count of -1 repeats
			// without end, and 1 plays once.
			if (Player.STARTED == getState())
				return false;
			int loopCount = 1;
			if (looping)
				loopCount=-1;
			this.looping = looping;
			setVolume(playerState[volumeIndex]);
			player.setLoopCount(loopCount);
			player.start();
			// The state is tracked here rather than read from the Player, so getState reflects
			// only these assignments and END_OF_MEDIA.
			playerState[stateIndex] = Player.STARTED;
		}catch (Exception ex){
			stopPlayback();
			new StringBuffer().append("Error: play(): ").append(ex).toString();
			return false;
		}
		return true;
	}
	
	final public void stopPlayback(){
		try {   
			if (null == player) return;
			// Stop, listener removal, deallocate and close are tried one by one so a failure in
			// one does not skip the rest.
			if (Player.STARTED == getState()){
				try {
					player.stop();
				}catch (Exception ex){}
			} 
			try{
				player.removePlayerListener(this);
			}catch (Exception ex){}
			try{
				player.deallocate();
			}catch (Exception ex){}
			try{
				player.close();
			}catch (Exception ex){}
			player = null;
			playerState[stateIndex] = 0;
		}catch (Exception ex){
			new StringBuffer().append("Error: close(int playerNr): ").append(ex).toString();
		}
	}
	
	final public int getState(){
		if (null == player) return 0;
		return playerState[stateIndex];
	}
	
	final public void setVolume (int vol) {
		try {
			playerState[volumeIndex] = vol;
			// If the Player or its control is missing, the stored volume still changes and the
			// exception is dropped.
			VolumeControl volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
			volumeControl.setLevel(playerState[volumeIndex]);
		} catch (Exception ex) {}
	}
	
	final public void playerUpdate(Player player, String event, Object eventData){
		try {
			// At end of media a one-shot sound is marked PREFETCHED so startPlayback will play it
			// again; a looping sound stays STARTED.
			if (event == PlayerListener.END_OF_MEDIA){
				if (!looping)
					playerState[stateIndex] = Player.PREFETCHED;
			}
			if (event == PlayerListener.DEVICE_UNAVAILABLE){
				try{
					stopPlayback(); 
					Thread.yield();
				}catch (Exception ex){}
			}
		}catch (Exception ex){}
	}
	
	/**
	 * Reads one byte at a time into memory. A missing resource gives a null stream, and the catch
	 * leaves data null.
	 */
	private byte[] readResource(String name){
		byte[] data = null;
		try {
			InputStream is = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int i;
			i = is.read();
			while (i>=0) {
				out.write(i);
				i = is.read();
			}
			data = out.toByteArray();
			is.close();
			System.gc();
			return data;
		} catch (Exception ex){
			new StringBuffer().append("Error: readDataFromJar(").append(name).append("): ").append(ex).toString();
		}
		return data;
	}
	
	private InputStream openStream(){
		// Each call wraps the stored bytes in a new stream, so a Player can be rebuilt without
		// rereading the resource.
		return new ByteArrayInputStream(midiData);
	}	
}
