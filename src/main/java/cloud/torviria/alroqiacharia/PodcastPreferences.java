/*
 * Shows the podcast's settings screen from an XML resource and reads the chosen play mode back out
 * of the default shared preferences.
 */
package cloud.torviria.alroqiacharia;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast's settings: how an episode that is not downloaded plays.
 */
public class PodcastPreferences extends PreferenceActivity {

    /**
     * Key of the stored play mode, whose value is the name of a PlayMode constant.
     */
    static final String PLAY_MODE = "play_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    public static PlayMode getPlayMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAY_MODE, PlayMode.STREAM.name());
        // Falls back to STREAM when nothing is stored; valueOf throws IllegalArgumentException for
        // a stored string that names no constant.
        return PlayMode.valueOf(mode);
    }
}
