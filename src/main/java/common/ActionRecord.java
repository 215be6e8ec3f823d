package common;

/**
 * One liveness reading: the action code and the value measured for it in one frame.
 */
public class ActionRecord {

    /**
     * Both fields are final, so a queued record cannot change afterwards.
     */
    private final int type;
    private final float value;

    public ActionRecord(int type, float value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public float getValue() {
        return value;
    }
}
