package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.TreeSet;

import org.junit.Test;

import kd.mmc.mrp.TestInputs;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPBOMQueryEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcRunner;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/** The BOM query reads the BOM level by level from the materials asked for. */
public class MRPBOMDataQueryResolverTest {

    private static TreeSet<Long> parentsRead(String selectedMaterials) throws InterruptedException {
        MRPCalcRunner runner = TestInputs.runner(TestInputs.example(), false);
        IMRPEnvProvider ctx = runner.start();
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()), selectedMaterials);
        MRPEvent event = new MRPBOMQueryEvent(ctx.getMRPContextId(), MRPRuntimeConsts.NODE_ID, ctx.getMRPContextId());
        event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, "9004");
        assertTrue(runner.send(Collections.singletonList(event)));
        TreeSet<Long> parents = new TreeSet<>();
        JSONArray rows = TestInputs.groupRows(ctx, "bom-0");
        for (int i = 0; i < rows.size(); i++) {
            parents.add(rows.getJSONArray(i).getLong(2));
        }
        assertEquals(rows.size(), TestInputs.cachedRowCount(ctx, "9004"));
        return parents;
    }

    @Test(timeout = 30000)
    public void expandsFromTheSelectedMaterialsDownwards() throws InterruptedException {
        assertEquals(new TreeSet<>(Collections.singleton(1002L)), parentsRead("[\"1002\"]"));
        assertEquals(new TreeSet<>(java.util.Arrays.asList(1001L, 1002L)), parentsRead("[\"1001\"]"));
    }
}
