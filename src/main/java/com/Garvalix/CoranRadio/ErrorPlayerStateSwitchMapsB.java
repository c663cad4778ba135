/*
 * Gives each listed enum constant a case number from 1 upward, keyed by its ordinal, so a switch
 * over PlaylistStatus, PlayerState or RepeatMode can look up an int. The arrays take their length
 * from values(), so unlisted constants read as 0. A NoSuchFieldError on any single store is
 * swallowed, so that slot stays 0 and the rest of the table is still filled.
 */
package com.Garvalix.CoranRadio;

// Switch tables over PlaylistStatus, PlayerState and RepeatMode.
final class ErrorPlayerStateSwitchMapsB {
    /**
     * Keyed by PlaylistStatus ordinals: for example, ERROR_LOADING.ordinal() holds 2 and
     * ERROR_EXPANDING.ordinal() holds 3.
     */
    static final int[] $SwitchMap$com$Quran$CoranRadio$PlaylistError = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$Quran$CoranRadio$PlayerState;
    static final int[] $SwitchMap$com$Quran$CoranRadio$RepeatMode;

    static {
        try {
            $SwitchMap$com$Quran$CoranRadio$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Allocated after the PlaylistStatus entries: Preparing 1, Stopped 2, Playing 3, Paused 4.
        // Other PlayerState constants remain 0.
        $SwitchMap$com$Quran$CoranRadio$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // OFF maps to 1, ONE_TRACK to 2 and ALL_TRACKS to 3.
        $SwitchMap$com$Quran$CoranRadio$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$Quran$CoranRadio$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
