/*
 * Holds three int tables that turn the ordinals of PlaylistStatus, PlayerState and RepeatMode into
 * case numbers starting at 1. They are filled once in the static initializer.
 */
package com.Garvalix.CoranRadio;

// Ordinal lookup tables used by switch statements over these enums.
final class SwitchMapHolder {

   /**
    * Each table is sized to its enum's constant count, so every ordinal is a valid index;
    * constants not listed below keep 0.
    */
   static final int[] $SwitchMap$com$Quran$CoranRadio$PlaylistStatus = new int[PlaylistStatus.values().length];
   static final int[] $SwitchMap$com$Quran$CoranRadio$PlayerState;
   static final int[] $SwitchMap$com$Quran$CoranRadio$RepeatMode;


   static {
      try {
         // Each entry is set in its own try block: if a constant is missing at run time, the
         // NoSuchFieldError skips only that entry and the class still loads.
         $SwitchMap$com$Quran$CoranRadio$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$Quran$CoranRadio$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$Quran$CoranRadio$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      // Example: if Paused had ordinal 3, entry [3] would hold 4, the case number for Paused.
      $SwitchMap$com$Quran$CoranRadio$PlayerState = new int[PlayerState.values().length];

      try {
         $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Preparing.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Stopped.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Playing.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$Quran$CoranRadio$PlayerState[PlayerState.Paused.ordinal()] = 4;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      // Filled like the tables above; OFF, ONE_TRACK and ALL_TRACKS take case numbers 1 to 3 in
      // that order.
      $SwitchMap$com$Quran$CoranRadio$RepeatMode = new int[RepeatMode.values().length];

      try {
         $SwitchMap$com$Quran$CoranRadio$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$Quran$CoranRadio$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$Quran$CoranRadio$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

   }
}
