package com.lanreren.util.gui;

/**
 * The listener types a progress display registers with a ProgressManager.
 */
public final class ProgressDialogLogic {
    private ProgressDialogLogic() {
    }

    /** Told each new percentage. */
    public interface ProgressListener {
        void notify(int percentage);
    }

    /** Opens the links a progress message shows. */
    public interface InterfaceUrlListener {
    }
}
