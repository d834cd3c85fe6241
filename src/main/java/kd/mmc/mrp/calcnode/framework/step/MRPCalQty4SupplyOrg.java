/*
 * Assigns a supply organization, and where needed a split of quantity, to each requirement row in
 * the requirement table. The public loop skips stock and locked rows and passes each remaining row
 * to splitRequireBySupplyNet. That method either copies the requirement org into the supply org,
 * or splits the row across the orgs of the supply network by ratio, appending the new rows to the
 * table. It also records an exception on storage-part rows whose two orgs are equal. After the
 * loop, the overridable doUpdateSupplyOrg hook runs once over the whole table.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

/**
 * 根据供应网络中的组织供应比例，设置需求的供应组织与数量
 * <p>
 * 1、供应组织为空的需求：按物料属性将供应组织置为需求组织，或按供应比例拆分到多个供应组织
 * <p>
 * 2、需求组织等于供应组织的内协件：记录异常信息
 */
public class MRPCalQty4SupplyOrg extends AbstractMRPSubStep {

    private static final Log logger = LogFactory.getLog(MRPCalQty4SupplyOrg.class);

    public MRPCalQty4SupplyOrg(IMRPEnvProvider ctx) {
        super(ctx);

    }

    @Override
    protected IMRPResult executeImpl() {
        calQty4SupplyOrg();

        // 返回执行产生的结果（暂无）
        return null;
    }

    public String getDesc() {
        return Tips.getCalQtySupplyorg();
    }

    /**
     * 根据供应关系设置需求的供应组织
     */
    private void calQty4SupplyOrg() {
        // 根据供应关系拆分需求，拆分出的新行追加到需求表
        calQty4SupplyOrg(ctx, ctx.requireDatas());
    }

    public void calQty4SupplyOrg(IMRPEnvProvider ctx, RequirementDataTable requireTbl) {
        for (int i = 0; i < requireTbl.size(); i++) {
            RequireRowData row = requireTbl.fetchRow(i);
            // Detail logging is on only when the config item is the string "1". It logs at warn
            // level, so it appears under the usual log thresholds.
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-orgIsNull, supplyOrg: %s, requireOrg: %s, mid: %s",
                        ctx.getMRPContextId(),
                        row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()),
                        row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()),
                        row.getValue(DefaultField.RequireField.MATERIAL.getName())));
            }
            // Stock rows and locked rows keep whatever supply org they already have. A missing
            // ISSTOCK value counts as false.
            boolean isStock = MRPUtil.convert(row.getValue(DefaultField.RequireField.ISSTOCK.getName()), false);
            if (isStock || requireTbl.isLock(i)) {
                continue;
            }
            // Called with isGross true, so storage-part rows here can be marked as internal gross
            // demand while the table has no locked rows.
            List<RequireRowData> result = splitRequireBySupplyNet(ctx, requireTbl, row, true);
            if (!result.isEmpty()) {
                // The loop re-reads size() on every pass, so rows appended here are visited later
                // in the same loop. Because they already carry a supply org, they take the branch
                // for a set supply org.
                requireTbl.fill(result.toArray(new RowData[] {}));
            }
        }
        doUpdateSupplyOrg(requireTbl);
    }

    /**
     * Returns only the extra rows created by a split; the caller appends them. The passed row
     * itself is updated in place. An empty list means no split happened.
     */
    public List<RequireRowData> splitRequireBySupplyNet(IMRPEnvProvider ctx, RequirementDataTable requireTbl,
            RequireRowData row, boolean isGross) {
        // 缓存数据
        PlanModel planModel = ctx.getService(PlanModel.class);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        // 按供应比例拆分出的新需求行
        List<RequireRowData> result = new ArrayList<>(1);
        if (orgIsNull(row)) {
            // Despite its name, this check matches the STORAGEPART attribute (see
            // isFabricatedpart).
            if (isFabricatedpart(row)) {
                // 毛需求计算且需求表无锁定行时，标记为内部毛需求
                if (requireTbl.noLock() && isGross) {
                    row.update(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), Boolean.TRUE);
                }

                // The flag may already be true from an earlier pass even when isGross is false. In
                // that case the row is still served by its own requirement org.
                if (MRPUtil.convert(row.getValue(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName()), false)) {
                    row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
                    // This early return skips the initRequireData call at the end, so the plugin
                    // hook is not run for this row.
                    return result;
                } else {
                    BigDecimal qty = MRPUtil.toBigDecimal(row.getValue(DefaultField.RequireField.QTY.getName()));
                    // A missing supply network becomes 0 and a missing material becomes "", and
                    // both are still passed to the lookup.
                    Long supply_network = MRPUtil.convert(row.getValue(DefaultField.RequireField.SUPPLY_NETWORK.getName()), 0L);
                    Object materialId = row.getValue(DefaultField.RequireField.MATERIAL.getName());
                    String mId = (materialId == null) ? "" : materialId.toString();
                    String requireOrg = String.valueOf(row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
                    SupplyOrgTypeStruct defSupplyOrgTypeStruct = planModel.getSupplyOrgTypeStruct(supply_network,
                            requireOrg, mId);
                    if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(String.format("ctxid: %s, mrprunner-isFabricatedpart,  mid: %s",
                                ctx.getMRPContextId(),
                                mId));
                    }
                    // With no supply-org structure, the row keeps an empty supply org and is only
                    // passed to the plugin hook below.
                    if (defSupplyOrgTypeStruct != null) {
                        // 拆分数据到多供应组织
                        int x = 0;
                        BillSupplyStrategy supplyStrategy = null;
                        // The first non-null strategy in the map's iteration order is applied to
                        // the row. Because this happens before cloning, every split copy inherits
                        // it.
                        for (Map.Entry<String, OrgSupplyStruct> entry : defSupplyOrgTypeStruct.getMap().entrySet()) {
                            supplyStrategy = entry.getValue().getStrategy();
                            if (supplyStrategy != null) {
                                break;
                            }
                        }
                        if (supplyStrategy != null) {
                            row.update(DefaultField.RequireField.SUPPLY_STRATEGY.getName(), supplyStrategy.getValue());
                        }
                        // Example: qty 100 with entries A at ratio 0.6 and B at ratio 0.4. The row
                        // becomes org A with qty 60, and a clone with org B and qty 40 is
                        // returned. Which org stays on the original row depends on the map's
                        // iteration order.
                        for (Map.Entry<String, OrgSupplyStruct> entry : defSupplyOrgTypeStruct.getMap().entrySet()) {
                            String org = entry.getKey();
                            OrgSupplyStruct orgSupplyStruct = entry.getValue();
                            if (x == 0) {
                                row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), Long.valueOf(org));
                                row.update(DefaultField.RequireField.QTY.getName(), MRPUtil.multiply(orgSupplyStruct.getRatio(), qty));
                            } else {
                                // The clone is taken after the first entry changed the row. Org
                                // and qty are overwritten, and every other field, such as the
                                // strategy, is carried over.
                                RequireRowData copyRow = row.clone();
                                copyRow.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), Long.valueOf(org));
                                copyRow.update(DefaultField.RequireField.QTY.getName(), MRPUtil.multiply(orgSupplyStruct.getRatio(), qty));
                                initRequireData(copyRow);
                                result.add(copyRow);
                            }
                            x++;
                            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                                logger.warn(String.format("ctxid: %s, mrprunner-OrgSupplyStruct, mid: %s, orgId: %s, ratio: %s",
                                        ctx.getMRPContextId(),
                                        mId,
                                        org,
                                        orgSupplyStruct.getRatio()));
                            }
                        }
                    }
                }
            }
            // 外协、自制、外购、虚拟件：供应组织为空时置为需求组织
            else if (checkMaterialArr(row)) {
                // Outsourced, self-made, purchased and phantom attributes are served by the
                // requirement org itself. Any other attribute leaves the supply org empty.
                row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
            }
        } else {
            if (checkMaterialArr(row) && !equalOrg(row)) {
            } else if (isFabricatedpart(row) && equalOrg(row)) {
                // Only rows with the STORAGEPART attribute and equal orgs get this note, and it is
                // appended to any message already on the row.
                String msg = MRPUtil.appendExceptionMsg(row.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()),
                        ResManager.loadKDString("内协件，需求组织等于供应组织", "MRPCalQty4SupplyOrg_2", "mmc-mrp-mservice-calcnode", new Object[] {}));
                row.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);

                // The code is appended to the row's existing exception numbers rather than
                // replacing them.
                String num = MRPUtil.appendExceptionNumber(row.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "91");
                row.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
            }
        }
        initRequireData(row);
        return result;
    }

    /**
     * The extension plugin is optional. With none registered, this does nothing.
     */
    protected void initRequireData(RequireRowData requireData) {
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.initRequireData(ctx.getMrpSdkEnv(), requireData);
        }
    }

    /**
     * Empty hook that runs once after every row has been processed, for subclasses to post-process
     * the table.
     */
    protected void doUpdateSupplyOrg(RequirementDataTable requirement) {
    }

    private boolean orgIsNull(RequireRowData row) {
        Object supplyOrg = row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName());
        // Both null and a value whose string form is "0" count as no supply org.
        return (supplyOrg == null) ? true : "0".equals(String.valueOf(supplyOrg));
    }

    private boolean equalOrg(RequireRowData row) {
        // Uses Object.equals, so both values must be of the same type to match. For example, Long
        // 5 does not equal Integer 5.
        return row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName())
                .equals(row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
    }

    protected boolean isFabricatedpart(RequireRowData row) {
        // A missing or unconvertible attribute defaults to OTHER.
        int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        return MaterialAttribute.STORAGEPART.getValue() == value;
    }

    protected boolean checkMaterialArr(RequireRowData row) {
        int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        return MaterialAttribute.EXTERNALPROCESSINPART.getValue() == value
                || MaterialAttribute.FABRICATEDPART.getValue() == value
                || MaterialAttribute.PURCHASEDPART.getValue() == value
                || MaterialAttribute.PHANTOMPART.getValue() == value;
    }

}
