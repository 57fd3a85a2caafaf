package com.nortato.anytymswf;

/** Result type of SettingActivity's camera command task, which hands back nothing. */
public class CommandResult {
}
