/*
 * Tracks a percentage and an interruption flag for a long computation, and discards all message
 * text. Each note or progress call checks the flag first, so a requestInterruption from another
 * thread makes the next call throw ComputationInterruptedException until resetInterruption clears
 * it. Percentage updates are stored and passed to one registered listener.
 */
package com.lanreren.mcp;

import com.lanreren.util.gui.ComputationInterruptedException;
import com.lanreren.util.gui.ProgressDialogLogic;
import com.lanreren.util.gui.ProgressManager;

import java.awt.Color;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
final class McpProgress implements ProgressManager {

  /**
   * Volatile, so a flag set on another thread is seen by the computing thread at its next check.
   */
  private volatile boolean interruptionRequested;
  private volatile int progress;
  private ProgressDialogLogic.@Nullable ProgressListener listener;

  public void requestInterruption() {
    interruptionRequested = true;
  }

  public void resetInterruption() {
    interruptionRequested = false;
  }

  @Override
  public void checkInterrupted() {
    if (interruptionRequested) {
      throw new ComputationInterruptedException();
    }
    // Defers to the interface's default check after the local flag.
    ProgressManager.super.checkInterrupted();
  }

  public void setProgress(int percentage) {
    // The check runs first, so an interrupted call leaves the stored progress unchanged and the
    // listener is not notified.
    this.checkInterrupted();
    this.progress = percentage;
    if (this.listener != null) {
      this.listener.notify(percentage);
    }
  }

  public int getProgress() {
    return progress;
  }

  /**
   * Only one listener is kept, and registering another replaces it.
   */
  public void registerListener(ProgressDialogLogic.ProgressListener progressListener) {
    this.listener = progressListener;
  }

  /**
   * The text is dropped, and only the interruption check takes effect.
   */
  public void note(String message) {
    this.checkInterrupted();
  }

  public void note(String message, Color color) {
    this.checkInterrupted();
  }

  public void noteOnSameLine(String message) {
    this.checkInterrupted();
  }

  public void noteUrl(String message, String url, ProgressDialogLogic.InterfaceUrlListener urlListener) {
    this.checkInterrupted();
  }

  /**
   * Notes that carry a percentage go through setProgress and drop their text and color.
   */
  public void note(String message, int percentage) {
    this.setProgress(percentage);
  }

  public void note(String message, int percentage, Color color) {
    this.setProgress(percentage);
  }

  public void noteOnSameLine(int percentage, String message) {
    this.setProgress(percentage);
  }
}
