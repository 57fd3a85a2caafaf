package com.nortato.anytymswf;

import static org.junit.Assert.*;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        Robolectric.buildActivity(UnitActivity.class, new Intent().putExtra("string_unit", "mm")).setup();
        Robolectric.buildActivity(SettingNewActivity.class).setup();
        Robolectric.buildActivity(SettingActivity.class).setup();
        Robolectric.buildActivity(CalibrationActivity.class).setup();
        Robolectric.buildActivity(LineWidthActivity.class).setup();
        Robolectric.buildActivity(InternetActivity.class).setup();
        Robolectric.buildActivity(MjpegActivity.class).setup();
    }
}
