package com.nortato.anytymswf;

import java.util.ArrayList;

/**
 * What a camera's settings page holds: its resolutions and frame rates, the current ones, and each
 * picture control's id, range, default and value. SettingActivity and SettingNewActivity fill it
 * from the page.
 */
public class DeviceSettings {
    public ArrayList<String> resolutions = new ArrayList<>();
    public ArrayList<String> fpsList = new ArrayList<>();
    public int width = 640, height = 480, fps = 25;

    public int brightnessId, brightnessMin, brightnessMax, brightnessDefault, brightnessValue;
    public int contrastId, contrastMin, contrastMax, contrastDefault, contrastValue;
    public int saturationId, saturationMin, saturationMax, saturationDefault, saturationValue;
    public int hueId, hueMin, hueMax, hueDefault, hueValue;
    public int gammaId, gammaMin, gammaMax, gammaDefault, gammaValue;
    public int whiteBalanceId, whiteBalanceMin, whiteBalanceMax, whiteBalanceDefault, whiteBalanceValue;
    public int sharpnessId, sharpnessMin, sharpnessMax, sharpnessDefault, sharpnessValue;
    public int exposureMin, exposureMax, exposureDefault, exposureValue;
}
