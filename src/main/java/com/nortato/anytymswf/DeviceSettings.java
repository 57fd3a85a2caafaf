package com.nortato.anytymswf;

import java.util.ArrayList;

/**
 * What a camera's settings page holds: its resolutions and frame rates, the current ones, and each
 * picture control's id, range, default and value. SettingActivity and SettingNewActivity fill it
 * under their own field names.
 */
public class DeviceSettings {
    public ArrayList<String> resolutions = new ArrayList<>();
    public ArrayList<String> fpsList = new ArrayList<>();
    public ArrayList<String> frameRates = new ArrayList<>();
    public int width = 640, height = 480, fps = 25, frameRate = 25;

    public int brightnessId, brightnessMin, brightnessMax, brightnessDefault, brightnessValue, brightness;
    public int contrastId, contrastMin, contrastMax, contrastDefault, contrastValue, contrast;
    public int saturationId, saturationMin, saturationMax, saturationDefault, saturationValue, saturation;
    public int hueId, hueMin, hueMax, hueDefault, hueValue, hue;
    public int gammaId, gammaMin, gammaMax, gammaDefault, gammaValue, gamma;
    public int wbId, wbMin, wbMax, wbDefault, wbValue;
    public int whiteBalanceId, whiteBalanceMin, whiteBalanceMax, whiteBalanceDefault, whiteBalance;
    public int sharpnessId, sharpnessMin, sharpnessMax, sharpnessDefault, sharpnessValue, sharpness;
    public int exposureMin, exposureMax, exposureDefault, exposureValue, exposure;
}
