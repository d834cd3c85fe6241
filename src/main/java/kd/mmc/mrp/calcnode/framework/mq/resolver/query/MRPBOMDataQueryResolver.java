/*
 * Loads the BOM rows of one resource data model into the MRP cache in chunks. It can limit the
 * rows to a set of parent materials and widen that set level by level with the child materials it
 * finds. execute gathers the starting materials from the cache, fetches rows through the context's
 * data fetcher and passes each row through the optional data-source resolver. It writes the rows
 * in chunks keyed by prefix plus chunk index, then stores the chunk indexes, row count, column
 * metadata and timings. getMetaKeyCols supplies the shared cols set, which execute clears before
 * each run.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPBOMDataQueryResolver extends AbstractMRPResDataQueryResolver {

    /**
     * Chunk indexes written by the current run; the set lives on the instance and is reused across
     * calls to execute.
     */
    private Set<String> cols;

    public MRPBOMDataQueryResolver() {
        // Sub-data keys become "bom-0", "bom-1" and so on, one per flushed chunk.
        prefix = "bom-";
    }

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        this.ctx = ctx;
        this.event = event;
        // 查询数据源
        modelId = event.getParam(MultiThreadCacheKey.KEY_MODEL_ID).toString();
        // Cleared because getMetaKeyCols returns the same instance set each time; without this,
        // chunk indexes from an earlier run would be reported again.
        Set<String> metaCols = getMetaKeyCols(ctx);
        metaCols.clear();

        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner evtid: %s, modelid: %s, resolver: %s",
                ctx.getMRPContextId(), event.getEventId(), event.getEventId(), modelId, this.getClass().getName()));
        long start = System.currentTimeMillis();

        // 父项或父项所有
        Set<String> requireMaterials = new HashSet<>(16);
        // User-selected materials are cached as a JSON array of id strings; a blank value leaves
        // the set empty.
        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()));
        if (StringUtils.isNotBlank(json))
            requireMaterials.addAll(JSON.parseArray(json, String.class));

        // 拉仿真数据是否需要合并"需求要素"、"设置物料范围"计算的物料
        boolean filter_bom_by_require_material = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.FILTER_BOM_BY_REQUIRE_MATERIAL), Boolean.FALSE);
        // FALSE is passed as the fallback, so the extra plan and scope materials are merged only
        // when the option is set.
        if (filter_bom_by_require_material) {
            String requireMaterialCache = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getRequireMaterialKey(ctx.getMRPContextId()));
            // The material plan and plan scope tables are queried only when the
            // requirement-material cache is non-blank.
            if (StringUtils.isNotBlank(requireMaterialCache)) {
                requireMaterials.addAll(JSON.parseArray(requireMaterialCache, String.class));

                // 物料计划 A：MRP、E:需求计划
                QFilter qFilterPlanMode = new QFilter("planmode", "in", new String[]{"A", "E"});
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "mpdm_materialplan", "masterid", new QFilter[]{qFilterPlanMode}, null)) {
                    for (Row row : dataSet)
                        requireMaterials.add(row.getString("masterid"));
                }

                // 物料范围 A：MRP、E:需求计划
                qFilterPlanMode = new QFilter("entrymatplanscop.plantype", "in", new String[]{"A", "E"});
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_matplanscop", "material", new QFilter[]{qFilterPlanMode}, null)) {
                    for (Row row : dataSet)
                        requireMaterials.add(row.getString("material"));
                }
            }
        }

        // With an empty set, no material filter is built, every row is fetched in one pass and the
        // loop runs once.
        boolean isSelectMaterial = !requireMaterials.isEmpty();
        // parentIds holds the current level's parents; each pass clears it and refills it with
        // newly found children for the next level.
        Set<Long> parentIds = MRPUtil.setStringParseLong(requireMaterials);

        String[] metas = null;
        IMRPDataSourceResolver dataResolver = ctx.getDataSourceResolver();
        DynamicObject mrpDs = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");
        String resId = String.valueOf(mrpDs.get("id"));
        String resNumber = mrpDs.getString("number");
        // storeCount is both the chunk size and the buffer's initial capacity; the cast expects an
        // Integer setting.
        Integer storeCount = (Integer) ctx.getCfgValue(EnvCfgItem.MEM_DATA_STORE_CNT);
        // splitKey is the next chunk index, rowCount counts source rows read, and loopCount counts
        // fetch passes.
        int splitKey = 0, rowCount = 0, loopCount = 0;
        ArrayList<Object[]> datas = new ArrayList<>(storeCount);
        QFilter outFilter = null;
        if (isSelectMaterial) {
            // The default BOM material field is mapped to the source model's own field name before
            // it is used as the filter.
            String srcMaterialField = DataSourceUtil.getSrcMaterialField(mrpDs, DefaultField.BOMField.MATERIAL.getName().toLowerCase(Locale.ENGLISH));
            outFilter = new QFilter(srcMaterialField, "in", parentIds);
        }

        // 是否单物料计算
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        // 查询使用到的下级物料
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        // Column-label-to-position map, passed to splitRowData and filled only when a resolver
        // exists.
        Map<String, Integer> colIdx = new HashMap<>(0);
        do {
            // After 99 passes the expansion stops with the overflow error, so a BOM deeper than 99
            // levels fails the run.
            if (loopCount >= 99)
                throw new MRPBizException(Errors.getOverflowMaxLlc());
            // A null filter string fetches the model's rows without material restriction.
            DynamicRowSet fetchResult = ctx.createDataFetcher().fetchDatas(modelId, new HashSet<>(0), outFilter == null ? null : outFilter.toSerializedString(), false);
            try {
                DataSet dataSet = fetchResult.getData();
                // parentIds is cleared before reading so that it collects only the children found
                // in this pass.
                parentIds.clear();
                RowMeta rowMeta = dataSet.getRowMeta();
                // The column list is taken from the first fetch only; later passes are read with
                // the same labels.
                if (metas == null) {
                    metas = fetchResult.getMetas();
                    if (dataResolver != null) {
                        for (int i = 0; i < metas.length; i++) {
                            colIdx.put(metas[i], i);
                        }
                    }
                }
                // 用于下级物料为待分类编码
                Set<Long> featuretypes = new HashSet<>(2);
                for (Row data : dataSet) {
                    // 通过解析器过滤数据
                    if (dataResolver != null && !dataResolver.isValidRowData(resId, resNumber, data))
                        continue;

                    // 子物料为后续计算物料，此处实现BOM正变形递归
                    Object child = rowMeta.getFieldIndex(DefaultField.BOMField.CHILDMATERIAL.getName().toLowerCase(Locale.ENGLISH), false) >= 0
                            ? data.get(DefaultField.BOMField.CHILDMATERIAL.getName().toLowerCase(Locale.ENGLISH)) : 0L;
                    if (isSelectMaterial) {
                        // requireMaterials.add returns false for a material already seen, so each
                        // material is expanded once and cycles end. Example: with A→B and B→A, the
                        // second pass finds A already present, parentIds stays empty and the loop
                        // stops.
                        if (child != null && Long.parseLong(child.toString()) > 0L && requireMaterials.add(String.valueOf(child))) {
                            parentIds.add(Long.parseLong(child.toString()));
                        } else {
                            // 记住物料待分类编码，查询可用的BOM
                            Long featuretype = rowMeta.getFieldIndex(DefaultField.BOMField.FEATURETYPE.getName().toLowerCase(Locale.ENGLISH), false) >= 0
                                    ? MRPUtil.convert(data.get(DefaultField.BOMField.FEATURETYPE.getName().toLowerCase(Locale.ENGLISH)), 0L) : 0L;
                            if (featuretype > 0L)
                                featuretypes.add(featuretype);
                        }
                    }
                    // Values are copied in metas order so that every cached row lines up with the
                    // stored metadata.
                    Object[] row = new Object[metas.length];
                    for (int i = 0; i < row.length; i++) {
                        String label = metas[i];
                        Object val = data.get(label);
                        row[i] = val;
                    }
                    // The resolver may turn one source row into several cached rows.
                    if (dataResolver != null)
                        datas.addAll(dataResolver.splitRowData(ctx, resId, colIdx, row));
                    else
                        datas.add(row);
                    rowCount++;
                    // Example: with storeCount 1000 and 2500 rows and no resolver, chunks 0 and 1
                    // are flushed here and the last 500 rows become chunk 2 after the loop.
                    if (datas.size() >= storeCount) {
                        MRPCacheManager.getInst().putSubData(ctx, prefix + splitKey,
                                MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""), JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
                        datas.clear();
                        metaCols.add(String.valueOf(splitKey));
                        splitKey++;
                    }
                }

                // Children found through feature types join the next level only if they have not
                // been seen before.
                if (!featuretypes.isEmpty()) {
                    Set<Long> childs = cacheDatas.getChildByFeatureTypes(featuretypes);
                    for (Long cid : childs) {
                        if (requireMaterials.add(cid.toString()))
                            parentIds.add(cid);
                    }
                }
            } finally {
                // Closed in finally so that the dataset is released even when a row fails.
                fetchResult.getData().close();
            }
            // Another pass runs only when filtering by material, new parents were found, and this
            // is not a single-material calculation, which stops after one level.
            loopCount++;
            // 单物料计算只需要查一层
        } while (isSelectMaterial && !parentIds.isEmpty() && !requireDataModel.isIs_single_calc());

        // Flushes the partial last chunk.
        if (!datas.isEmpty()) {
            MRPCacheManager.getInst().putSubData(ctx, prefix + splitKey,
                    MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""), JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
            datas.clear();
            metaCols.add(String.valueOf(splitKey));
        }
        // Readers use this list of chunk indexes to find every sub-data key.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSeparateKey(event.getEventId(), modelId),
                JSON.toJSONString(metaCols, SerializerFeature.DisableCircularReferenceDetect));
        // rowCount counts source rows that passed the resolver check, before any splitting by the
        // resolver.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId), JSON.toJSONString(rowCount));
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner-fetchdatas evtid: %s, timecost: %s, resolver: %s",
                ctx.getMRPContextId(), event.getEventId(), event.getEventId(), System.currentTimeMillis() - start, this.getClass().getName()));
        start = System.currentTimeMillis();
        // rows is passed as null; saveDatas does not read it.
        saveDatas(metas, null, metaCols);
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner-savedatas evtid: %s, timecost: %s, resolver: %s",
                ctx.getMRPContextId(), event.getEventId(), event.getEventId(), System.currentTimeMillis() - start, this.getClass().getName()));
    }

    @Override
    protected Set<String> getMetaKeyCols(IMRPEnvProvider ctx) {
        // Created on the first call; every later call returns the same set.
        if (cols == null) {
            cols = new HashSet<>();
            return cols;
        }
        return cols;
    }

    protected void saveDatas(String[] metas, HashMap<String, ArrayList<Object[]>> rows, Set<String> metaCols) {
        // Stores the event id under the model id, linking the model to the event whose keys hold
        // its data.
        MRPCacheManager.getInst().putData(ctx, modelId, this.event.getEventId());
        // The time cost below is in minutes since startTs; for example, 90000 ms gives 90000 /
        // 1000 / 60 = 1.5.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMetaKey(this.event.getEventId(), modelId),
                JSON.toJSONString(metas, SerializerFeature.DisableCircularReferenceDetect));

        // 查询每个模型耗时
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId),
                JSON.toJSONString((System.currentTimeMillis() - startTs) / 1000d / 60d));
        // metaCols is written as a JSON array of chunk indexes.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMetaColsKey(this.event.getEventId(), modelId),
                JSON.toJSONString(new ArrayList<>(metaCols), SerializerFeature.DisableCircularReferenceDetect));
    }
}
