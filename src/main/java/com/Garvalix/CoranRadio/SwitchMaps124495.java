/*
 * Lookup tables turning enum constants into small case numbers from 1: three error statuses of
 * PlaylistStatus, four PlayerState values and three RepeatMode values. Each table is indexed by
 * ordinal and sized to its enum's values().length. Any constant not listed reads 0.
 */
package com.Garvalix.CoranRadio;

final class SwitchMaps124495
{
  /**
   * Sized from values().length, so every ordinal is a valid index.
   */
  static final int[] $SwitchMap$com$Quran$CoranRadio$PlaylistStatus = new int[PlaylistStatus.values().length];
  /**
   * Assigned in the static block below, which runs once when the class is first used.
   */
  static final int[] $SwitchMap$com$Quran$CoranRadio$PlayerState;
  static final int[] $SwitchMap$com$Quran$CoranRadio$RepeatMode;

  static
  {
    // Each store has its own try, so a constant missing at run time (NoSuchFieldError) leaves only
    // its slot at 0 and the others still fill.
    try {
      // Only ERROR_SAVING 1, ERROR_LOADING 2 and ERROR_EXPANDING 3 are mapped; any other status
      // reads 0.
      $SwitchMap$com$Quran$CoranRadio$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$Quran$CoranRadio$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$Quran$CoranRadio$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    // Preparing 1, Stopped 2, Playing 3, Paused 4; for example, if Paused has ordinal 0, slot 0
    // holds 4.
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
    // OFF 1, ONE_TRACK 2, ALL_TRACKS 3.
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
