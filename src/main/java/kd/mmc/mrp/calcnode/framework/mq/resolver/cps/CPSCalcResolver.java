package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrg;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The complete-set calculation of one material. The whole complete-set stage of a run works on one copy of the run's
 * context and one consumption state, kept on the run's context, so that a material sees what the materials before
 * it used: the requirements and supplies of the material and of every material below it in the BOM are restored
 * into the copy once (the work-in-process orders below are requirements there too, not calculated with it); each
 * requirement of the material to be calculated, in turn, gets a CPSRequireStatNode (with its own supply when it is a
 * work-in-process order) that works out how much of it the supplies complete and by when. A calculation in conflict
 * is undone and completes nothing; otherwise what it consumed stays consumed for the requirements after it. The
 * results go to the run's cache, by material.
 */
public class CPSCalcResolver implements IEventResolver {
    /**
     * Key of the stage among the run context's local params; the class name keeps it apart from
     * other entries.
     */
    private static final String STAGE_KEY = CPSCalcResolver.class.getName() + ".stage";

    /** The copy of the run's context the stage works on, the materials restored into it and the consumption. */
    private static class Stage {
        final KDCloudCPSEnv env;
        final Set<String> restored = new HashSet<>();
        final Map<String, CPSRequireStatNode> statsCache4MFT = new HashMap<>();
        final Map<String, CPSRequireStatNode> statsCache4BOM = new HashMap<>();
        final Map<String, List<Integer>> supplyCache = new HashMap<>();
        final Map<Integer, CPSSupplyStatNode> allUsedSupplys = new HashMap<>();
        final Map<String, Integer> bomCache = new HashMap<>();
        final Map<String, List<Integer>> bomChildrenCache = new HashMap<>();
        final Map<Integer, Boolean> existKeyPartMap = new HashMap<>();

        Stage(IMRPEnvProvider ctx) {
            // Restores, locks and consumption all go into this copy, not into the run's context
            // itself.
            env = (KDCloudCPSEnv) MRPUtil.clone(ctx);
        }
    }

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        // The first event of a run creates the stage; every later one reuses it, so consumption
        // carries over from earlier materials.
        Stage stage = (Stage) ctx.getLocalParams(STAGE_KEY);
        if (stage == null) {
            stage = new Stage(ctx);
            ctx.putLocalParam(STAGE_KEY, stage);
        }
        KDCloudCPSEnv env = stage.env;
        String materialId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        for (String mid : materialsFrom(env, materialId)) {
            // add is false for a material restored before, so rows are added to the copy once
            // only, even for a child shared by several calculated materials.
            if (stage.restored.add(mid)) {
                restore(env, "require-" + mid, mid, true);
                restore(env, "supply-" + mid, mid, false);
            }
        }
        // Run after the restore, so the extension properties and supply-org quantities also cover
        // the rows just added.
        env.loadSupplyMaterialExtProps();
        env.loadRequireMaterialExtProps();
        new MRPCalQty4SupplyOrg(env).calQty4SupplyOrg(env, env.requireDatas());
        // the rows restored before are handled: the supply orgs of later materials leave them as they are
        env.requireDatas().lockAll();

        // One date helper serves every node of this event.
        MRPMDependentReqNewStep dateUtil = new MRPMDependentReqNewStep(env);
        List<Map<String, Object>> results = new ArrayList<>();
        // Read after the restore, so the size includes the rows just added.
        int size = env.requireDatas().size();
        for (int i = 0; i < size; i++) {
            RequireRowData require = env.requireDatas().fetchRow(i);
            // Only this material's rows are calculated, and a missing flag counts as calculate;
            // rows of the materials below are there only to be consumed.
            if (!materialId.equals(String.valueOf(require.getValue(RequireField.MATERIAL.getName())))
                    || !MRPUtil.convert(require.getValue(RequireField.__IS_CALC_REQUIRE__.getName()), Boolean.TRUE)) {
                continue;
            }
            // A work-in-process requirement is paired with its own supply row; -1 means there is
            // none, either because the row is not on work or because no supply row was found.
            Integer supplyIdx = MRPUtil.convert(require.getValue(RequireField.__ISONWORK__.getName()), Boolean.FALSE)
                    ? MRPUtil.findSupOrReqIndex(env, true, i) : null;
            supplyIdx = supplyIdx == null ? -1 : supplyIdx;
            BigDecimal qty = MRPUtil.convert(require.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
            // The row index serves both as the top requirement index and as the row index; the
            // stage's shared caches carry the consumption from node to node.
            CPSRequireStatNode node = new CPSRequireStatNode("cps" + i, i, require, i, supplyIdx, 0, 0);
            node.initialize(stage.statsCache4MFT, stage.statsCache4BOM, stage.supplyCache, stage.allUsedSupplys, stage.bomCache,
                    stage.bomChildrenCache, new StringBuilder(), stage.existKeyPartMap);
            node.setDateUtil(dateUtil);
            BigDecimal complete = node.calcUsageStats(env, qty, qty, require, supplyIdx);
            // A conflict undoes everything the node consumed and reports 0 complete; otherwise
            // finish keeps the consumption for the requirements after it.
            if (node.isConflict()) {
                node.doRollback();
                complete = BigDecimal.ZERO;
            } else {
                node.finish(env, complete);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("billno", require.getValue(RequireField.BILLNUMBER.getName()));
            result.put("billentryseq", require.getValue(RequireField.BILLENTRYSEQ.getName()));
            result.put("material", require.getValue(RequireField.MATERIAL.getName()));
            result.put("qty", qty);
            result.put("completeqty", complete);
            result.put("cpsdate", node.getCPSDate());
            result.put("conflict", node.isConflict());
            result.put("exceptionnumber", require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
            results.add(result);
        }
        // When no requirement of the material is calculated, an empty JSON array is stored.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getCPSResultKey(materialId), JSON.toJSONString(results));
    }

    /**
     * The sub-id prefixes match those the require and supply query resolvers cache under. A
     * missing group restores nothing.
     */
    private static void restore(IMRPEnvProvider env, String subId, String materialId, boolean isRequire) {
        Map<String, String> group = MRPCacheManager.getInst().getSubDataMap(env, subId);
        if (group != null) {
            for (Map.Entry<String, String> e : group.entrySet()) {
                // Each cache key splits into two parts, which are passed on as the first two
                // arguments of restoreTableDatas.
                String[] splits = MRPRuntimeConsts.splitDataKey(e.getKey());
                env.restoreTableDatas(splits[0], splits[1], materialId, JSON.parseArray(e.getValue(), Object[].class), isRequire);
            }
        }
    }

    /** The material and every material below it in the BOMs. */
    private static Set<String> materialsFrom(IMRPEnvProvider env, String materialId) {
        // Breadth-first walk. The LinkedHashSet keeps the material first and skips repeats, so a
        // material met twice is expanded only once and a cycle in the BOM still ends.
        Set<String> materials = new LinkedHashSet<>();
        Deque<String> open = new ArrayDeque<>();
        open.add(materialId);
        while (!open.isEmpty()) {
            String mid = open.poll();
            if (materials.add(mid)) {
                // The whole BOM table is scanned for each material, so cost grows with materials
                // times BOM rows. Rows without a child material add nothing.
                for (int i = 0; i < env.bomDatas().size(); i++) {
                    RowData row = env.bomDatas().fetchRow(i);
                    if (mid.equals(String.valueOf(row.getValue(BOMField.MATERIAL.getName()))) && row.getValue(BOMField.CHILDMATERIAL.getName()) != null) {
                        open.add(String.valueOf(row.getValue(BOMField.CHILDMATERIAL.getName())));
                    }
                }
            }
        }
        return materials;
    }
}
