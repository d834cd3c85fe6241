package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Sets the yield of what is to be supplied for the requirements, when the run applies yields: each requirement row
 * from the row given on that has no yield gets one less the loss rate (percent) of its material's plan info in its
 * org ("lossrate"; none is no loss). The balance grosses the net requirement up by it.
 */
public class MRPYieldCal extends AbstractMRPSubStep {
    /**
     * Rows before this index are left unchanged.
     */
    private final int fromRow;

    public MRPYieldCal(IMRPEnvProvider ctx, int fromRow) {
        super(ctx);
        this.fromRow = fromRow;
    }

    @Override
    protected IMRPResult executeImpl() {
        // The result is null whether the step runs or not.
        if (!ctx.isYield()) {
            return null;
        }
        MtPlanInfoModel planInfos = ctx.getService(MtPlanInfoModel.class);
        RequirementDataTable requireTbl = ctx.requireDatas();
        for (int i = fromRow; i < requireTbl.size(); i++) {
            RequireRowData row = requireTbl.fetchRow(i);
            // An existing yield is kept, so running the step again overwrites nothing.
            if (row.getValue(RequireField.YIELD.getName()) != null) {
                continue;
            }
            Map<String, Object> info = planInfos.loadPlanInfo(row.getValue(RequireField.MATERIAL.getName()),
                    row.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
            // No plan info or no lossrate means loss 0, giving a yield of 1.
            BigDecimal lossRate = info == null ? BigDecimal.ZERO : MRPUtil.convert(info.get("lossrate"), BigDecimal.ZERO);
            // The percent becomes a fraction: a lossrate of 5 gives 0.05 and a yield of 0.95; a
            // rate of 100 gives 0.
            row.update(RequireField.YIELD.getName(), BigDecimal.ONE.subtract(lossRate.movePointLeft(2)));
            dataAmount++;
        }
        return null;
    }

    public String getDesc() {
        return ResManager.loadKDString("计算损耗率", "MRPYieldCal_0", "mmc-mrp-mservice-calcnode", new Object[0]);
    }
}
