/*
 * Wires the three controls of the activity_main layout to the shared CameraControllers instance.
 * Checking the torch or SOS toggle starts that mode, and unchecking it stops it. The button passes
 * the field's current text to TorchMorse. Every call goes through getInstance(), so the activity
 * keeps no camera state of its own, and onDestroy stops the controller when the screen goes away.
 */
package com.alretro.splash;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.alretro.splash.Controllers.CameraControllers;

/**
 * Launcher screen: a torch toggle, an SOS toggle, and a text field with a button that flashes its
 * text in Morse.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call; otherwise the lookups return null
        // and the listener calls fail with a NullPointerException.
        setContentView(R.layout.activity_main);

        ((CompoundButton) findViewById(R.id.torch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked)
                    CameraControllers.getInstance().showSplash();
                else
                    CameraControllers.getInstance().hideSplash();
            }
        });

        ((CompoundButton) findViewById(R.id.sos)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked)
                    CameraControllers.getInstance().startSOS();
                else
                    CameraControllers.getInstance().stopSOS();
            }
        });

        // Final so the click listener can read it; the text is read at click time, so edits made
        // after onCreate are the ones flashed.
        final EditText morseText = (EditText) findViewById(R.id.morse_text);
        findViewById(R.id.morse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraControllers.getInstance().TorchMorse(morseText.getText().toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The controller is stopped before super.onDestroy; the tests expect a running SOS or
        // Morse camera to be released when the activity is destroyed.
        CameraControllers.getInstance().stop();
        super.onDestroy();
    }
}
