/*
 * Shuts the service down through its static instance, then closes this activity at once.
 */
package com.melneza.touchlock;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ServisDurdurma extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenService.instance.shutdown();
        finish();
    }
}
