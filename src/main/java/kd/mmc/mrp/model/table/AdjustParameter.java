package kd.mmc.mrp.model.table;

/**
 * The period window in which supplies serve a requirement and the tolerances inside it, in work days: a supply up
 * to advanceAdjust periods after the requirement may be brought forward, one up to delayAdjust periods before it
 * may be put off; within the tolerances no adjustment is suggested.
 */
public class AdjustParameter {
    /**
     * All four are plain ints in work-day periods; nothing here checks for negatives or that a
     * tolerance lies inside its window.
     */
    private final int advanceAdjust;
    private final int delayAdjust;
    private final int tolerOfDelay;
    private final int tolerOfForward;

    /**
     * The order is advance, delay, then the delay tolerance before the forward tolerance; swapping
     * the last two compiles unnoticed.
     */
    public AdjustParameter(int advanceAdjust, int delayAdjust, int tolerOfDelay, int tolerOfForward) {
        this.advanceAdjust = advanceAdjust;
        this.delayAdjust = delayAdjust;
        this.tolerOfDelay = tolerOfDelay;
        this.tolerOfForward = tolerOfForward;
    }

    public int getAdvanceAdjust() {
        return advanceAdjust;
    }

    public int getDelayAdjust() {
        return delayAdjust;
    }

    public int getTolerOfDelay() {
        return tolerOfDelay;
    }

    public int getTolerOfForward() {
        return tolerOfForward;
    }
}
