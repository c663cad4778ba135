/*
 * Single-method contract for objects that report whether they are currently active.
 */
package com.Garvalix.CoranRadio;

public interface ActiveCheck {

   public abstract boolean isActive();
}
