package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.QueryTimeout;
import kd.mmc.mrp.calcnode.framework.ext.IUpdateMRPResDataQueryDataSet;
import kd.mmc.mrp.calcnode.framework.ext.UpdateMRPResDataQueryDataSetImpl;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.MRPUtil;

abstract class AbstractMRPResDataQueryResolver implements IEventResolver {

    protected static final Log logger = LogFactory.getLog(AbstractMRPResDataQueryResolver.class);
    protected String modelId;
    protected IMRPEnvProvider ctx;
    protected MRPEvent event;
    protected String prefix;
    /**
     * 计算查询耗时的起始时间
     */
    protected long startTs = System.currentTimeMillis();

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        this.ctx = ctx;
        this.event = event;
        this.modelId = event.getParam(MultiThreadCacheKey.KEY_MODEL_ID).toString();
        Object filterStr = event.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER);
        String filter = filterStr == null ? null : filterStr.toString();
        boolean isSelectMaterialPlan = MRPUtil.convert(event.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN),
            Boolean.FALSE);
        Set<String> metaCols = this.getMetaKeyCols(ctx);
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner evtid: %s, modelid: %s, resolver: %s",
            ctx.getMRPContextId(), event.getEventId(), event.getEventId(), modelId, this.getClass().getName()));
        long start = System.currentTimeMillis();
        DynamicRowSet rs = ctx.createDataFetcher().fetchDatas(this.modelId, metaCols, filter,
            "supply-".equals(this.prefix) || isSelectMaterialPlan);
        logger.warn(
            String.format("ctxid: %s, evtid: %s, mrprunner-fetchdatas evtid: %s, timecost: %s, resolver: %s",
                ctx.getMRPContextId(), event.getEventId(), event.getEventId(),
                System.currentTimeMillis() - start, this.getClass().getName()));
        start = System.currentTimeMillis();
        try (QueryTimeout timeout = DB.timeout(1200)) {
            this.saveDatas(rs.getMetas(), rs.getData(), metaCols, ctx.getDataSourceResolver(), rs.getModelId(),
                rs.getModelNumber());
        } catch (Exception e) {
            throw new RuntimeException(
                String.format("mrprunner-dataset-execute-failed: %s.%s", rs.getModelId(), rs.getModelNumber()),
                e);
        } finally {
            rs.getData().close();
        }
        logger.warn(
            String.format("ctxid: %s, evtid: %s, mrprunner-savedatas evtid: %s, timecost: %s, resolver: %s",
                ctx.getMRPContextId(), event.getEventId(), event.getEventId(),
                System.currentTimeMillis() - start, this.getClass().getName()));
    }

    /**
     * 返回用于数据分组的主键字段。
     */
    protected abstract Set<String> getMetaKeyCols(IMRPEnvProvider ctx);

    protected void prepare(String[] metas) {
    }

    protected void visitRow(Object[] row) {
    }

    protected void finish() {
    }

    private DataSet updateDataSet(DataSet ds, String resId, String resNumber) {
        UpdateMRPResDataQueryDataSetImpl defPlugin = new UpdateMRPResDataQueryDataSetImpl();
        PluginProxy<IUpdateMRPResDataQueryDataSet> pluginProxy =
            PluginProxy.create(defPlugin, IUpdateMRPResDataQueryDataSet.class, "MRP_DATA_QUERY_UPDATE", null);
        List<DataSet> dataSets = pluginProxy
            .callReplaceIfPresent(plugin -> plugin.updateDataSet(this.ctx, ds, resId, resNumber));
        return dataSets.get(0);
    }

    private void saveDatas(String[] metas, DataSet ds, Set<String> metaCols,
        IMRPDataSourceResolver dataResolver, String resId, String resNumber) {
        ds = updateDataSet(ds, resId, resNumber);

        this.prepare(metas);
        // 确认本次运行是否存在某个数据类型的数据行
        MRPCacheManager.getInst().putData(this.ctx, this.modelId, this.event.getEventId());
        // 缓存数据类型的数据结构
        MRPCacheManager.getInst().putData(this.ctx,
            MRPRuntimeConsts.getMetaKey(this.event.getEventId(), this.modelId),
            JSON.toJSONString(metas, SerializerFeature.DisableCircularReferenceDetect));

        Set<String> groups = new HashSet();
        int rowCount = 0;
        StringBuilder metaKey = new StringBuilder();
        ArrayList datas = null;
        String lastRowKey = null;
        Map<String, Integer> rcBuffer = new HashMap(7);
        Map<String, Integer> colIdx = new HashMap(0);
        if (dataResolver != null) {
            for (int i = 0; i < metas.length; ++i) {
                colIdx.put(metas[i], i);
            }
        }

        while (ds.hasNext()) {
            Row data = ds.next();
            if (dataResolver != null && !dataResolver.isValidRowData(resId, resNumber, data)) {
                continue;
            }
            ++rowCount;
            metaKey.setLength(0);

            for (String label : metaCols) {
                if (metaKey.length() != 0) {
                    metaKey.append('\u0001');
                }
                metaKey.append(data.get(label));
            }

            String rowKey = metaKey.toString();
            if (datas == null || !rowKey.equals(lastRowKey)) {
                if (datas != null && !datas.isEmpty()) {
                    MRPCacheManager.getInst().putSubData(this.ctx, this.prefix + lastRowKey,
                        MRPRuntimeConsts.getDataKey(this.event.getEventId(), this.modelId, ""),
                        JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
                    rcBuffer.put(lastRowKey, datas.size());
                }

                datas = new ArrayList();
                lastRowKey = rowKey;
                groups.add(rowKey);
            }

            Object[] row = new Object[metas.length];
            int i;
            for (i = 0; i < row.length; ++i) {
                String label = metas[i];
                Object val = data.get(label);
                row[i] = val;
            }
            this.visitRow(row);
            if (dataResolver != null) {
                datas.addAll(dataResolver.splitRowData(this.ctx, resId, colIdx, row));
            } else {
                datas.add(row);
            }
        }

        if (datas != null && !datas.isEmpty()) {
            MRPCacheManager.getInst().putSubData(this.ctx, this.prefix + lastRowKey,
                MRPRuntimeConsts.getDataKey(this.event.getEventId(), this.modelId, ""),
                JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
            rcBuffer.put(lastRowKey, datas.size());
        }

        MRPCacheManager.getDStore(this.ctx.getMRPContextId())
            .mapMSet(MRPRuntimeConsts.getSummarizeKey(this.ctx.getMRPContextId()), rcBuffer);
        MRPCacheManager.getInst().putData(this.ctx,
            MRPRuntimeConsts.getSeparateKey(this.event.getEventId(), this.modelId),
            JSON.toJSONString(groups, SerializerFeature.DisableCircularReferenceDetect));
        MRPCacheManager.getInst().putData(this.ctx,
            MRPRuntimeConsts.getQueryModelRowCountKey(this.modelId),
            JSON.toJSONString(rowCount));
        MRPCacheManager.getInst().putData(this.ctx,
            MRPRuntimeConsts.getQueryModelTimeCostKey(this.modelId),
            JSON.toJSONString(
                (System.currentTimeMillis() - this.startTs) / 1000.0 / 60.0));
        MRPCacheManager.getInst().putData(this.ctx,
            MRPRuntimeConsts.getMetaColsKey(this.event.getEventId(), this.modelId),
            JSON.toJSONString(new ArrayList(metaCols),
                SerializerFeature.DisableCircularReferenceDetect));
        this.finish();
    }
}
