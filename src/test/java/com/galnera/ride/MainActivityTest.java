package com.galnera.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void onlineSwitchStartsAndStopsTheService() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.api_base)).setText("http://127.0.0.1:8080");
        ((EditText) screen.findViewById(R.id.token)).setText("secret");
        CompoundButton online = screen.findViewById(R.id.online);
        assertFalse(online.isChecked());

        online.performClick();
        assertEquals(RequestWatchService.class.getName(),
            shadowOf(screen.getApplication()).getNextStartedService().getComponent().getClassName());
        SharedPreferences p = screen.getSharedPreferences(RequestWatchService.PREFS, Context.MODE_PRIVATE);
        assertEquals("secret", p.getString("token", null));
        assertEquals("http://127.0.0.1:8080", p.getString("api", null));
        assertTrue(p.getBoolean("on", false));
        // Coming back to the screen shows the driver online.
        assertTrue(((CompoundButton) Robolectric.buildActivity(MainActivity.class).setup().get()
            .findViewById(R.id.online)).isChecked());

        online.performClick();
        assertNull(p.getString("token", null));
        assertFalse(p.getBoolean("on", true));
        assertEquals(RequestWatchService.class.getName(),
            shadowOf(screen.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
