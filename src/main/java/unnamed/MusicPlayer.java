/*
 * Plays one looping MIDI resource at a time, from static state shared by all callers. play fades
 * out and closes whatever is playing, loads /midi/<id>.mid, starts it looping and keeps its volume
 * control. fadeOut later uses that control to step the level down before closing the player. One
 * listener instance is created on first use and attached to each new player; its callback does
 * nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener
{
    private static Player player = null;
    private static int currentSoundId = -1;
    private static VolumeControl volumeControl;
    private static PlayerListener listener;

    public final void playerUpdate(Player player, String event, Object data)
    {
    }

    public static void play(int soundId, int volume)
    {
        // A repeat request for the id already playing is ignored. Once fadeOut or a failed load
        // has left player null, the same id loads again.
        if(player != null)
            if(currentSoundId == soundId)
                return;
        fadeOut(10);
        currentSoundId = soundId;
        try
        {
            // Blocks the calling thread for 200 ms between the fade and the new load.
            Thread.sleep(200L);
            InputStream is = MusicPlayer.class.getResourceAsStream((new StringBuffer("/midi/")).append(soundId).append(".mid").toString());
            player = Manager.createPlayer(is, "audio/midi");            
            if(listener == null)
                listener = new MusicPlayer();
            player.addPlayerListener(listener);
            // A loop count of -1 repeats the track until the player is stopped or closed.
            player.setLoopCount(-1);
            player.start();
            // null when the device gives no volume control; fadeOut then closes the player at once.
            volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("sound id:")).append(soundId).append(e.toString()).toString());
        }
    }

    /**
     * Steps smaller than 20 are raised to 20. From level 100 that is five steps with 5 ms sleeps
     * each. Afterwards the player is closed and it and its control are set to null.
     */
    public static void fadeOut(int amount)
    {
        try
        {
            if(amount < 20)
                amount = 20;
            if(player != null)
            {
                int predVolume = volumeControl == null ? 0 : volumeControl.getLevel();
                while(predVolume > 0)
                {                    
                    predVolume -= amount;
                    if(predVolume < 0)
                        predVolume = 0;
                    volumeControl.setLevel(predVolume);                    
                    try
                    {
                        Thread.sleep(5L);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // The listener is detached before close, so the close event does not reach it.
                player.removePlayerListener(listener);
                player.close();
                player = null;
                volumeControl = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
