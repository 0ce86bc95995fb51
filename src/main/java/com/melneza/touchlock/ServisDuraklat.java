/*
 * Unlocks the screen through the running service's static instance, then closes itself at once.
 */
package com.melneza.touchlock;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ServisDuraklat extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenService.instance.unlock();
        finish();
    }
}
