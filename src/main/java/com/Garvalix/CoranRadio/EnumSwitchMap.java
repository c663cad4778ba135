/*
 * Holds three lookup tables indexed by enum ordinal, for PlaylistStatus, PlayerState and
 * RepeatMode. Each table gives the listed constants case numbers: ERROR_SAVING, ERROR_LOADING and
 * ERROR_EXPANDING get 1 to 3; Preparing, Stopped, Playing and Paused get 1 to 4; OFF, ONE_TRACK
 * and ALL_TRACKS get 1 to 3. Every other slot stays 0, meaning no case. Each assignment has its
 * own try, so a constant missing at run time raises NoSuchFieldError, leaves only its slot at 0
 * and does not stop the class from loading.
 */
package com.Garvalix.CoranRadio;

final class EnumSwitchMap {
    /**
     * Sized by values().length, so every ordinal has a slot. Position follows the ordinal and the
     * stored number is fixed: ERROR_LOADING always holds 2, wherever it sits.
     */
    static final int[] $SwitchMap$com$Quran$CoranRadio$PlaylistResult = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$Quran$CoranRadio$PlayerState;
    static final int[] $SwitchMap$com$Quran$CoranRadio$RepeatMode;

    static {
        try {
            $SwitchMap$com$Quran$CoranRadio$PlaylistResult[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$Quran$CoranRadio$PlaylistResult[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$Quran$CoranRadio$PlaylistResult[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        // This array and the RepeatMode one are created inside the static block, just before their
        // slots are filled.
        $SwitchMap$com$Quran$CoranRadio$PlayerState = new int[PlayerState.values().length];

        try {
            $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        $SwitchMap$com$Quran$CoranRadio$RepeatMode = new int[RepeatMode.values().length];

        try {
            $SwitchMap$com$Quran$CoranRadio$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$Quran$CoranRadio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$Quran$CoranRadio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

    }
}
