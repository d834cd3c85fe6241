/*
 * Turns in-progress supply rows cached for one material into requirement rows and writes them back
 * to the cache. `execute` calls `restoreImpl`, which loads the material's cached supply rows into
 * the context tables and, in select-bill mode, collects the selected bill and entry ID pairs. It
 * keeps in-progress supply rows of the event's bill entity and converts them into requirement rows
 * marked as needing calculation or not. It then caches those rows under the material's require
 * key, along with the order IDs it touched. The context's supply and require tables are shared
 * working state, so they are cleared only after the restore has read them.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class CPSWIPSupply2RequireResolver implements IEventResolver {

    private static final Log logger = LogFactory.getLog(CPSWIPSupply2RequireResolver.class);

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        // The restore reads `ctx.supplyDatas()`, so it must run before the clearing below. The
        // clearing also runs when the restore returns early because the material has no cached
        // supply.
        restoreImpl(ctx, event);

        // 清理当前物料数据行
        ctx.supplyDatas().clear();
        ctx.requireDatas().clear();
    }

    /**
     * Restore cps supply/require from cache. cache key: supply-${material id}
     */
    private void restoreImpl(IMRPEnvProvider ctx, MRPEvent event) {
        // `String.valueOf` turns a missing material ID into the text "null", so the cache lookup
        // then uses the key "supply-null".
        String mId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        // 该物料缓存的供应数据
        Map<String, String> map = MRPCacheManager.getInst().getSubDataMap(ctx, "supply-" + mId);
        // With no cached supply, nothing is restored, no requirement rows are built and no order
        // IDs are stored.
        if (map == null) {
            return;
        }
        List<String> supplyBills = Arrays.asList(
            "pom_mftorder",
            "om_mftorder",
            "mrp_planorder",
            // 采购订单
            "pm_om_purorderbill");
        // A set, so several supply rows of one plan order record its bill ID only once.
        Set<Object> orderEntrys = new HashSet<>(map.size());
        boolean isSelectBillPlan = Boolean.parseBoolean(
            String.valueOf(event.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN)));
        String entity = event.getParam(MultiThreadCacheKey.KEY_ENTITY_NUMBER).toString();
        // 选中单据的单据ID与分录ID
        List<Object[]> li = new ArrayList<>(16);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
            // Each cache entry key is split in two, and both parts go to `restoreTableDatas`. The
            // last argument is false here and true in the require restore further down.
            ctx.restoreTableDatas(splits[0], splits[1], mId,
                JSON.parseArray(entry.getValue(), Object[].class), false);
            if (isSelectBillPlan) {
                // The selected-bill lookup runs once per cache entry, keyed by the context ID and
                // the entry's second key part. `li` therefore gathers [billId, entryId] pairs from
                // every entry.
                String jsonStr =
                    MRPCacheManager.getInst().getSubData(ctx, "selectbills",
                        MRPRuntimeConsts.getSelectBillDataKey(ctx.getMRPContextId(), splits[1]));
                if (jsonStr != null) {
                    li.addAll(JSON.parseArray(jsonStr, Object[].class));
                }
            }
        }
        SupplymentDataTable supplys = ctx.supplyDatas();
        // 需计算
        List<RowData> needCalcList = new ArrayList<>(16);
        // 不需计算
        List<RowData> notCalcList = new ArrayList<>(16);
        logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,size:%s", ctx.getMRPContextId(),
            supplys.size()));
        // 筛选当前单据类型的在制供应行
        for (int i = 0; i < supplys.size(); i++) {
            // Scans every supply row restored into the context, not only rows from one cache
            // entry.
            RowData row = supplys.fetchRow(i);
            Object billEntity = row.get(DefaultField.SupplyField.BILL_ENTITY.getName());
            Object billId = row.get(DefaultField.SupplyField.BILLID.getName());
            Object billEntryId = row.get(DefaultField.SupplyField.BILLENTRYID.getName());
            // `Boolean.FALSE` is passed as the fallback for the in-progress flag, so rows without
            // it are skipped by the filter below.
            Boolean isOnWork = MRPUtil.convert(row.get(DefaultField.SupplyField.ISONWORK.getName()), Boolean.FALSE);
            // A row qualifies only if its bill entity is one of the four listed bill types and
            // also equals the event's entity number.
            if (supplyBills.contains(billEntity) && entity.equals(billEntity) && isOnWork) {
                boolean flag = false;
                if (isSelectBillPlan) {
                    // Linear scan over the selected pairs, where the first match decides. For
                    // example, with `li` = [[100, 201]], a row with bill 100 and entry 201 needs
                    // calculation, while bill 100 and entry 202 goes to the not-calculated list.
                    for (int j = 0; j < li.size(); j++) {
                        if (billId.equals(li.get(j)[0]) && billEntryId.equals(li.get(j)[1])) {
                            logger.warn(
                                String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,row:%s",
                                    ctx.getMRPContextId(), row.toString()));
                            needCalcList.add(row);
                            flag = true;
                            break;
                        }
                    }
                    // 不需计算
                    if (!flag) {
                        notCalcList.add(row);
                    }
                } else {
                    needCalcList.add(row);
                }
                // Plan orders are tracked by bill ID, and the other bill types by entry ID.
                if ("mrp_planorder".equals(billEntity)) {
                    orderEntrys.add(billId);
                } else {
                    orderEntrys.add(billEntryId);
                }

            }
        }
        if (!needCalcList.isEmpty() || !notCalcList.isEmpty()) {
            PlanModel service = ctx.getService(PlanModel.class);
            RequirementDataTable requireDatas = new RequirementDataTable(ctx, new HashSet<>());
            // Copies the context's require column layout, so each new row array is sized and
            // indexed the same as the existing requirement table.
            requireDatas.getColIdx().putAll(ctx.requireDatas().getColIdx());
            // Existing cached requirement rows for the material are restored only when at least
            // one supply row qualified.
            map = MRPCacheManager.getInst().getSubDataMap(ctx, "require-" + mId);
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
                    ctx.restoreTableDatas(splits[0], splits[1], mId,
                        JSON.parseArray(entry.getValue(), Object[].class), true);
                }
            }
            // Keys are requirement column names and values are supply column names. Each mapped
            // supply value is copied into the new requirement row.
            Map<String, String> wipSupply2Require = service.getWipSupply2Require();
            int i = 0;
            for (RowData row : needCalcList) {
                i++;
                // The row index is the table size plus the counter `i`. The counter continues from
                // the first loop into the second, so not-calculated rows are numbered after the
                // rows that need calculation.
                RequireRowData require = new RequireRowData(requireDatas.getSrcDatas(),
                    requireDatas.size() + i, requireDatas.getColIdx(), new Object[requireDatas.getColIdx().size()]);
                wipSupply2Require.forEach((k, v) -> {
                    require.update(k, row.get(v));
                });
                require.update(DefaultField.CommonField.__MODEL_NUMBER__.name(),
                    row.get(DefaultField.CommonField.__MODEL_NUMBER__.name()));
                require.update(DefaultField.CommonField.__MODEL_ID__.name(),
                    row.get(DefaultField.CommonField.__MODEL_ID__.name()));
                // Every converted row is flagged as in progress, whichever list it came from.
                require.update(DefaultField.RequireField.__ISONWORK__.getName(), true);
                require.update(DefaultField.RequireField.BILL_ENTITY.getName(),
                    row.get(DefaultField.SupplyField.BILL_ENTITY.getName()));
                // 需计算
                require.update(DefaultField.RequireField.__IS_CALC_REQUIRE__.getName(), true);
                requireDatas.fill(require);
                logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,require:%s",
                    ctx.getMRPContextId(), require.toString()));
            }
            // Same conversion as above; only the calculate-requirement flag differs.
            for (RowData row : notCalcList) {
                i++;
                RequireRowData require = new RequireRowData(requireDatas.getSrcDatas(),
                    requireDatas.size() + i, requireDatas.getColIdx(), new Object[requireDatas.getColIdx().size()]);
                wipSupply2Require.forEach((k, v) -> {
                    require.update(k, row.get(v));
                });
                require.update(DefaultField.CommonField.__MODEL_NUMBER__.name(),
                    row.get(DefaultField.CommonField.__MODEL_NUMBER__.name()));
                require.update(DefaultField.CommonField.__MODEL_ID__.name(),
                    row.get(DefaultField.CommonField.__MODEL_ID__.name()));
                require.update(DefaultField.RequireField.__ISONWORK__.getName(), true);
                require.update(DefaultField.RequireField.BILL_ENTITY.getName(),
                    row.get(DefaultField.SupplyField.BILL_ENTITY.getName()));
                // 不需计算
                require.update(DefaultField.RequireField.__IS_CALC_REQUIRE__.getName(), false);
                requireDatas.fill(require);
                logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,require:%s",
                    ctx.getMRPContextId(), require.toString()));
            }
            // Copies every row array in the table's source data into a plain list so it can be
            // serialized as JSON.
            int size = requireDatas.getSrcDatas().getDatas().size();
            List<Object[]> datas = new ArrayList<>(size);
            for (int j = 0; j < size; j++) {
                datas.add(requireDatas.getSrcDatas().getDatas().get(j));
            }
            logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,datas.size:%s",
                ctx.getMRPContextId(), datas.size()));
            String cacheKey = MRPRuntimeConsts.getDataKey(event.getEventId(), null, mId);
            // Written under the material's require key, with an entry key made from the event ID,
            // no model ID and the material ID.
            MRPCacheManager.getInst().putSubData(ctx, "require-" + mId, cacheKey,
                JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
        }
        // 保存物料关联的订单ID/分录ID
        if (!orderEntrys.isEmpty()) {
            // Written only when at least one supply row passed the filter, keyed by the event ID.
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getCPSOrderEntryIds(event.getEventId()),
                JSON.toJSONString(orderEntrys, SerializerFeature.DisableCircularReferenceDetect));
        }
    }
}
