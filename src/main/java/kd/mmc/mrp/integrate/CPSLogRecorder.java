package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The step log of a complete-set calculation: the messages of its sub-steps, written to the log when it is saved.
 */
public class CPSLogRecorder {
    private static final Log logger = LogFactory.getLog(CPSLogRecorder.class);
    private final List<String> messages = new ArrayList<>();

    /**
     * Stored as "level field: msg", for example level 2, field "qty" and msg "done" give "2 qty:
     * done".
     */
    public synchronized void updateSubStepLog(int level, String field, String msg) {
        messages.add(level + " " + field + ": " + msg);
    }

    /** Writes the messages recorded since the last save to the log. */
    public synchronized void saveStepLog(boolean isEnd) {
        // Each save writes only what was recorded since the last one, because the list is emptied
        // here.
        messages.forEach(logger::info);
        messages.clear();
    }
}
