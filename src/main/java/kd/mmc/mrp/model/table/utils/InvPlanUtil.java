package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevelConst;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * The requirements of inventory-level (reorder point and max/min) planning: the empty requirements a material plan
 * or plan scope creates, and the requirements and plan orders the planning makes.
 */
public class InvPlanUtil {
    /** The bill entities of empty inventory-level requirements. */
    private static final List<String> EMPTY_REQUIRE_ENTITIES = Arrays.asList("mpdm_materialplan", "msplan_matplanscop");

    /** An empty requirement of a material in an org that starts its inventory-level planning; not yet filled. */
    public static RequireRowData createEmptyRequire(IMRPEnvProvider ctx, BigDecimal qty, long planScope, long orgId, long materialId,
                                                    long dateMillis, Long billId, Long billEntryId, Integer seq, String billEntity) {
        Map<String, Integer> colIdx = ctx.requireDatas().getColIdx();
        RequireRowData require = new RequireRowData(ctx.requireDatas().getSrcDatas(), -1, colIdx, new Object[colIdx.size()]);
        require.update(RequireField.MATERIAL.getName(), materialId);
        require.update(RequireField.PRODUCTIONORGUNIT.getName(), orgId);
        require.update(RequireField.SUPPLYORGUNIT.getName(), orgId);
        require.update(RequireField.QTY.getName(), qty);
        require.update(RequireField.DATE.getName(), dateMillis);
        require.update(RequireField.__ORIGIN_DEMAND_DATE__.getName(), dateMillis);
        require.update(RequireField.PLANSCOPE.getName(), planScope);
        require.update(RequireField.BILLID.getName(), billId);
        require.update(RequireField.BILLENTRYID.getName(), billEntryId);
        require.update(RequireField.BILLENTRYSEQ.getName(), seq);
        require.update(RequireField.BILL_ENTITY.getName(), billEntity);
        return require;
    }

    /** The key of the inventory-level requirement of an org and material (and plan scope). */
    public static String getEmptyRequireKey(RequireRowData require, boolean isEnablePlanScope) {
        String key = require.getValue(RequireField.PRODUCTIONORGUNIT.getName()) + "\u0001" + require.getValue(RequireField.MATERIAL.getName());
        return isEnablePlanScope ? key + "\u0001" + require.getValue(RequireField.PLANSCOPE.getName()) : key;
    }

    /** The requirement's values of the inventory levels' extension dimensions. */
    public static Map<String, Long> getExtendValMap(IMRPEnvProvider ctx, RequireRowData require, int type) {
        Map<String, Long> values = new HashMap<>();
        for (Map.Entry<String, String> e : getExtendDimToColumn(ctx, type).entrySet()) {
            values.put(e.getKey(), MRPUtil.convert(require.getValue(e.getValue()), 0L));
        }
        return values;
    }

    /** The inventory levels' extension dimensions and the requirement column of each. */
    public static Map<String, String> getExtendDimToColumn(IMRPEnvProvider ctx, int type) {
        return ctx.getService(InventoryModel.class).getExtendDimToColumn();
    }

    /** Whether the requirement comes from inventory-level planning. */
    public static boolean isInvRequire(IMRPEnvProvider ctx, RequireRowData require) {
        return MRPUtil.convert(require.getValue(RequireField.__INVLEVEL_REQUIRE__.getName()), Boolean.FALSE)
                || MRPUtil.convert(require.getValue(RequireField.IS_INV_WATER_LEVEL.getName()), Boolean.FALSE)
                || isNewInvRequire(ctx, require);
    }

    /** Whether the requirement is an empty requirement that starts inventory-level planning. */
    public static boolean isNewInvRequire(IMRPEnvProvider ctx, RequireRowData require) {
        return EMPTY_REQUIRE_ENTITIES.contains(require.getString(RequireField.BILL_ENTITY.getName()));
    }

    /** Whether the supply is an order this run creates rather than a bill it read. */
    public static boolean isNewCreateSupplyBill(IMRPEnvProvider ctx, RowData supply) {
        RequireDataModel model = ctx.getService(RequireDataModel.class);
        String entity = supply.getString(SupplyField.BILL_ENTITY.getName());
        return supply.getValue(CommonField.__MODEL_ID__.name()) == null
                && (model.getOutputType().equals(entity) || model.getOutputCollaborativeorder().equals(entity));
    }

    /** Marks the requirement an inventory-level requirement of the material in the org. */
    public static void updateInvRequireFields(IMRPEnvProvider ctx, RequireRowData require, Object org, Object material) {
        require.update(RequireField.__INVLEVEL_REQUIRE__.getName(), Boolean.TRUE);
        require.update(RequireField.PRODUCTIONORGUNIT.getName(), MRPUtil.convert(org, 0L));
        require.update(RequireField.SUPPLYORGUNIT.getName(), MRPUtil.convert(org, 0L));
        require.update(RequireField.MATERIAL.getName(), MRPUtil.convert(material, 0L));
    }

    /** Marks the requirement an inventory-level requirement of the entry: its plan mode, point and levels. */
    public static void updateInvRequireFields(IMRPEnvProvider ctx, RequireRowData require, Long org, Long material, InvLevelEntry entry) {
        updateInvRequireFields(ctx, require, org, material);
        boolean reorder = entry.getPlanType() == InvLevelConst.PlanType.REORDER;
        require.update(RequireField.PLANMODE.getName(), reorder ? MaterialPlanMode.REORDERPOINT.getValue() : MaterialPlanMode.MAXANDMININV.getValue());
        require.update(RequireField.REORDERPOINT.getName(), entry.getReorder());
        require.update(RequireField.MIN.getName(), entry.getMin());
        require.update(RequireField.MAX.getName(), entry.getMax());
    }

    /** Takes the requirement's plan columns anew from its material's plan info. */
    public static void updateInvRequireFieldsByMPlan(IMRPEnvProvider ctx, RequireRowData require) {
        for (String column : MtPlanInfoModel.requireColumns()) {
            require.update(column, null);
        }
        ctx.loadRequireMaterialExtProps(require);
    }
}
