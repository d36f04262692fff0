/*
 * Plays one MIDI resource at a time through a static MMAPI Player shared by all instances: load
 * stops any current track and builds a player from /mid/<name>.mid, play realizes and starts it,
 * stop releases and clears it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {
	public static Player player = null;
	public  void load(String resName) {
			if(player!=null)stop();
			InputStream is = (new String()).getClass().getResourceAsStream( "/mid/"+resName+".mid");
			try {
				player = Manager.createPlayer(is, "audio/midi");
			} catch (MediaException e) {
				System.out.println("2:"+e);
			} catch (IOException e) {
				System.out.println("3:"+e);
			}
	}
	public void play(int i){
		try {
			player.realize();
			// A count of -1 loops indefinitely.
			player.setLoopCount(i);
			player.start();
		} catch (MediaException e) {
			System.out.println("4:"+e);
		}
	}
	public void stop(){
		try {
			player.stop();
			player.deallocate();
			player.close();
			 player = null;
		} catch (MediaException e) {
			System.out.println("4:"+e);
		}
	}
}
