/*
 * Holds three lookup tables that switch statements use to turn an enum constant's ordinal into a
 * case number: PlaylistStatus errors, PlayerState values and RepeatMode values. The static
 * initializer numbers the listed constants from 1 in each table. Ordinals not listed stay 0 and
 * fall to a switch's default.
 */
package com.Garvalix.CoranRadio;

/** Ordinal lookup tables used by switch statements over these enums. */
final class EnumSwitchMaps3 {

    /**
     * This table is sized by PlaylistStatus and indexed by its ordinals; ERROR_LOADING, for
     * example, maps to 2.
     */
    static final int[] $SwitchMap$com$Quran$CoranRadio$ErrorType = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$Quran$CoranRadio$PlayerState;
    static final int[] $SwitchMap$com$Quran$CoranRadio$RepeatMode;

    static {
        // Each store is wrapped on its own, so a constant missing at run time raises
        // NoSuchFieldError for that entry only and the other entries are still filled.
        try {
            $SwitchMap$com$Quran$CoranRadio$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError _ex) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError _ex) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError _ex) {}
        // Sized from PlayerState.values() once the first table is filled. Paused maps to 4, and
        // Preparing to 1.
        $SwitchMap$com$Quran$CoranRadio$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError _ex) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError _ex) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError _ex) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError _ex) {}
        // RepeatMode numbering: OFF is 1, ONE_TRACK is 2, ALL_TRACKS is 3.
        $SwitchMap$com$Quran$CoranRadio$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$Quran$CoranRadio$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError _ex) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError _ex) {}
        try {
            $SwitchMap$com$Quran$CoranRadio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError _ex) {}
    }
}
