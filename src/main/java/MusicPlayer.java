/*
 * Plays one of nine preloaded sound resources at a time, chosen by a fixed priority for each
 * track. Callers queue a track with request, which keeps only the highest-priority request since
 * the last play. play starts that track only if it outranks the one already sounding, and stops
 * the current player first. When a player reports end of media, both priorities drop to zero, so
 * the next request of any rank can start.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayer implements PlayerListener {

	public MusicPlayer() {
		// The index is the track number and a higher value wins: track 0 ranks lowest, and tracks
		// 7 and 8 rank highest.
		trackPriorities = new byte[] {
		1, 2, 2, 2, 3, 4, 4, 5, 5
		};
		playerSlots = trackPriorities.length;
		requestedTrack = -1;
		requestedPriority = 0;
		loadPlayers();
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		// Resetting the priorities here lets a queued track of any rank start at the next play.
		if(event == END_OF_MEDIA) {
			try {
				player.stop();
			} catch(Exception exception) {
			System.out.println("Ex in player update " + exception);
			}

			playingPriority = 0;
			requestedPriority = 0;
        }
	}

	public static void stopMusic() {
        try {
			players[playingTrack].stop();
		} catch(Exception exception) {
        }
		playingPriority = 0;
	}

	public void onTrackStep(int trackIndex, int step){

    }

    public void request(int track, int priority) {
		if(trackPriorities[track] > requestedPriority) {
			requestedTrack = track;
			requestedPriority = trackPriorities[track];
		}
	}

	public void play() {
		int track = requestedTrack;
		// Music starts only while the first option is set, and the pending request is cleared
		// either way.
		if(Tunnel.options[0] && track != -1) {
			try{
				if(trackPriorities[track] > playingPriority) {
					if(playingPriority != 0)
						players[playingTrack].stop();
					players[track].start();
					playingPriority = trackPriorities[track];
					playingTrack = track;
					requestedPriority = playingPriority;
				}
			}catch(Exception exception) {
				playingPriority = 0;
				requestedTrack = -1;
				requestedPriority = 0;
			}
		}
		requestedTrack = -1;
		requestedPriority = 0;
	}

	public void loadPlayers() {
		for(int i = 0; i < playerSlots; i++) {
			InputStream inputstream = null;
			try {
				// Resources are named by bare index, /0 to /8. Indices 0, 7 and 8 load as MIDI and
				// the rest as WAV.
				inputstream = getClass().getResourceAsStream("/" + i);
				if(i != 0 && i != 7 && i != 8)
					players[i] = Manager.createPlayer(inputstream, "audio/x-wav");
				else
					players[i] = Manager.createPlayer(inputstream, "audio/midi");
				players[i].setLoopCount(1);
				players[i].prefetch();
				players[i].realize();
				players[i].addPlayerListener(this);
				inputstream.close();
				inputstream = null;
			} catch(Exception exception) {
				System.out.println("Error1 in melody:" + i + " " + exception);
				try {
					if(inputstream != null)
						inputstream.close();
				} catch(Exception closing) {
				}
			}
		} 
	}
    static final int trackCount = 9;
	byte[] trackPriorities;
	int playerSlots;
	private static int playingPriority = 0;
	static Player players[] = new Player[trackCount];
	static int playingTrack = -1;
	int requestedTrack;
	int requestedPriority;
}
