/*
 * Holds at most one StatusSnapshot, stored only in phone mode while a recorder exists, and hands
 * it out once. canRestore needs phone mode, start permission, no recorder yet and a stored
 * snapshot; takeSnapshot returns the snapshot and empties the holder.
 */
package com.renvivex.swstclient.module.camera.helper;

public class PendingStatusHolder {

    private CameraLivingStatusHelper.StatusSnapshot snapshot;

    public void clear() {
        snapshot = null;
    }

    public CameraLivingStatusHelper.StatusSnapshot takeSnapshot() {
        CameraLivingStatusHelper.StatusSnapshot tmp = snapshot;
        snapshot = null;
        return tmp;
    }

    public boolean storeSnapshotIf(boolean isPhoneMode, boolean hasRecorder, CameraLivingStatusHelper.StatusSnapshot snapshot) {
        if (isPhoneMode && hasRecorder) {
            this.snapshot = snapshot;
            return true;
        }
        return false;
    }

    public boolean canRestore(boolean isPhoneMode, boolean startAllowed, boolean hasRecorder) {
        return isPhoneMode && startAllowed && !hasRecorder && snapshot != null;
    }
}
