/*
 * A Result of PairingSession that also carries the current pairing stage; the error constructor
 * leaves the stage null.
 */
package com.cyteria.home.companion.pairing;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.gen2.R;

public class PairingProgress extends Result<PairingSession> {


    /**
     * Each stage maps to the string resource that labels it.
     */
    public enum PairingStage {
        STAGE_CONNECT(R.string.stage_connect),
        STAGE_SEND_CLOUD_DETAILS(R.string.stage_send_cloud_details),
        STAGE_PAIRING(R.string.stage_pair),
        STAGE_CLOUD_PAIRING(R.string.stage_cloud_pairing),
        STAGE_NOTIFY_PAIRING(R.string.stage_notify_pairing_complete),
        STAGE_CHECK_OTA(R.string.stage_check_ota),
        STAGE_PERFORM_OTA(R.string.stage_perform_ota),
        STAGE_REBOOT(R.string.stage_reboot),
        STAGE_REBOOT_TO_FACTORY(R.string.stage_reboot_to_factory);

        int labelResId;

        PairingStage(int labelResId) {
            this.labelResId = labelResId;
        }

        public int getLabelResId() {
            return labelResId;
        }
    }

    private PairingStage stage;

    public PairingProgress(PairingSession value, PairingStage stage) {
        super(value);
        this.stage = stage;
    }

    public PairingProgress(Throwable error) {
        super(error);
        this.stage = null;
    }

    public PairingStage getStage() {
        return stage;
    }

    /**
     * Mutable so that one progress object can be moved through the stages and posted again.
     */
    public void setStage(PairingStage stage) {
        this.stage = stage;
    }
}
