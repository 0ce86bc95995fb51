package com.melneza.touchlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.Prefs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstLaunchStoresDefaultsAndLaterLaunchUsesThem() {
        assertNull(Prefs.getString(app, "cizgi_color"));
        MainActivity first = open();
        assertEquals("-16749085", Prefs.getString(app, "cizgi_color"));
        assertEquals("true", Prefs.getString(app, "cizgi_aktif_check_box_shared"));
        assertTrue(first.lineActiveCheckBox.isChecked());

        Prefs.putString(app, "cizgi_color", String.valueOf(Color.RED));
        Prefs.putString(app, "cizgi_aktif_check_box_shared", "false");
        MainActivity later = open();
        assertEquals(Color.RED, ((ColorDrawable) later.lineSelectImage.getBackground()).getColor());
        assertFalse(later.lineActiveCheckBox.isChecked());
    }
}
