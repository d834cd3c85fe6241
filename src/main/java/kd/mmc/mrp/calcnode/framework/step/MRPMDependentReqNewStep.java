/*
 * Subclass of the dependent-requirement step that changes how dates are derived for child
 * requirements. Its storage-part check matches only the STORAGEPART attribute. Order dates are
 * computed by MRPUtil and then passed to the optional net-demand plugin. The parent date used to
 * schedule a dependent row depends on the dependent's material attribute. Dependent creation and
 * date updates are passed straight to the parent class.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

public class MRPMDependentReqNewStep extends MRPMDependentReqStep {

    public MRPMDependentReqNewStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected boolean isFabricatedpart(RequireRowData row) {
        int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        if (MaterialAttribute.STORAGEPART.getValue() == value) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void createDependentRequire(DataBalanceTable.RSMapping mapping, RequireRowData rData, BigDecimal rQty,
        HashMap<Integer, BigDecimal> rQtyMap, HashMap<Integer, BigDecimal> parentQuota,
        HashMap<Integer, Integer> parentBalancePeriod, Map<String, ReplaceStruct> repStructs, List<Integer> children,
        int childIdx, String bomFID, int childrenListIdx) {
        // Pure delegation; the override adds no behaviour.
        super.createDependentRequire(mapping, rData, rQty, rQtyMap, parentQuota, parentBalancePeriod, repStructs, children,
            childIdx, bomFID, childrenListIdx);
    }

    @Override
    public void doUpdateDate(RequireRowData rData, RequireRowData dependent) {
        super.doUpdateDate(rData, dependent);
    }

    @Override
    public void calcDate(RequireRowData require, BigDecimal qty) {
        // The base date calculation runs first, so the plugin sees and can adjust the computed
        // dates.
        MRPUtil.calcDate(require, qty, ctx);
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.afterCalcOrderDate(ctx.getMrpSdkEnv(), require, qty);
        }
    }

    @Override
    public boolean syncDateCalcSettings(RequireRowData parent, RequireRowData dependent, RowData bomEntryRow,
        Integer parentBalancePeriod) {
        Long parentStart;
        // The dependent's attribute, not the parent's, picks which parent date is used. A missing
        // attribute defaults to OTHER.
        int value = MRPUtil.convert(dependent.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        parentStart = (Long)parent.getValue(DefaultField.RequireField.__START_DATE__.getName());
        // FABRICATEDPART children are scheduled from the parent's start date. STORAGEPART and
        // every other attribute use the parent's order date.
        if (value == MaterialAttribute.FABRICATEDPART.getValue()) {
            parentStart = (Long)parent.getValue(DefaultField.RequireField.__START_DATE__.getName());
        } else if (value == MaterialAttribute.STORAGEPART.getValue()) {
            parentStart = (Long)parent.getValue(DefaultField.RequireField.__ORDER_DATE__.getName());
        } else {
            // 其他物料属性取父项订单日期
            parentStart = (Long)parent.getValue(DefaultField.RequireField.__ORDER_DATE__.getName());
        }

        // The chosen date is passed as the first argument of the base-class overload, which does
        // the actual synchronisation.
        return super.syncDateCalcSettings(parentStart, parent, dependent, bomEntryRow, parentBalancePeriod);
    }
}
