/*
 * Base for yes/no callbacks; subclasses must implement onConfirm, onCancel defaults to nothing.
 */
package in.melverio.egate.listeners;

public abstract class ConfirmListener {
    public void onCancel() {
    }
    public abstract void onConfirm();
}
