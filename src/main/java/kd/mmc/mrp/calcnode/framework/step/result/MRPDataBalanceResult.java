package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.List;

import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * What a balance pass left for another pass: the internal and transfer requirements it created.
 */
public class MRPDataBalanceResult implements IMRPResult {
    private final List<RequireRowData> collaborates;

    public MRPDataBalanceResult(List<RequireRowData> collaborates) {
        // The list is kept as given and handed out as is, so every holder shares one list.
        this.collaborates = collaborates;
    }

    public List<RequireRowData> getCollaborates() {
        return collaborates;
    }
}
