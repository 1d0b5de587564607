/*
 * Stand-in for the game engine's player activity (Unity's UnityPlayerActivity), which is not
 * available here. It is a plain activity that shows a plain placeholder where the game would run.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unlike Unity's activity, this starts no player and forwards no lifecycle events; it only
        // shows a text view.
        TextView placeholder = new TextView(this);
        placeholder.setText("Game player stand-in");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(0x37, 0x47, 0x4F));
        setContentView(placeholder);
    }
}
