package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.HashMap;
import java.util.List;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * The result of the extended balance: also the safety-stock requirements it set aside, by org.
 */
public class MRPDataBalanceNewResult extends MRPDataBalanceResult {
    private final HashMap<String, SafeInvStatistics> safeInvs;

    public MRPDataBalanceNewResult(List<RequireRowData> collaborates, HashMap<String, SafeInvStatistics> safeInvs) {
        super(collaborates);
        // The caller's map itself is kept, so later changes to it show here.
        this.safeInvs = safeInvs;
    }
}
