/*
 * Kills the game process whose PID GameActivity.restart put in the intent, then relaunches
 * GameActivity in a fresh, cleared task and exits its own process.
 */
package space.zaldalia.rooftops;

import android.app.Activity;
import android.content.Intent;

/** Tue l'ancien process du jeu puis relance GameActivity dans une nouvelle tâche. */
public class RestartActivity extends Activity {
    static final String PID = "pid";

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pid = getIntent().getIntExtra(PID, -1);
        // The default of -1 marks a missing extra, so nothing is killed then.
        if (pid > 0) android.os.Process.killProcess(pid);
        Intent relancer = new Intent(this, GameActivity.class);
        relancer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(relancer);
        finish();
        Runtime.getRuntime().exit(0);
    }
}
