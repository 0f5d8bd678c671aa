/*
 * Mutable holder for the current call. setCallState sets all three fields together, while
 * setCallActive changes only the flag and keeps the last uid and type.
 */
package voip;

/**
 * The state of a real-time voice call: whether one is active, with whom, and of which type.
 */
public class VoiceCallState {
    private boolean callActive;
    private String uid;
    private int type;

    public boolean isCallActive() {
        return callActive;
    }

    public void setCallActive(boolean callActive) {
        this.callActive = callActive;
    }

    public void setCallState(boolean callActive, String uid, int type) {
        this.callActive = callActive;
        this.uid = uid;
        this.type = type;
    }

    public String getUid() {
        return uid;
    }
}
