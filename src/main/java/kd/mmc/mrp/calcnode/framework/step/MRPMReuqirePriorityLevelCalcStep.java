/*
 * Computes the priority level of every requirement row and writes it back into the requirement
 * table. When the plan has a priority model, all rows are turned into maps and scored in one call
 * to PriorityCalculationHelper. Otherwise each row's score is the sum of the plan org's priority
 * settings. Locked rows, and dependent rows when the step is limited to independent demand, keep
 * their previous value. The optional plugin can override each final value before it is stored.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.PrioritySettingDatas;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

/**
 * 需求优先级计算步骤
 * <p>
 * <ol>
 * <li>配置了优先级模型时，按优先级公式计算各需求行的优先级</li>
 * <li>锁定的需求行，以及只对独立需求设置优先级时的相关需求行，优先级不变化</li>
 * <li>未配置优先级模型时，按计划组织的优先级设置累计优先级得分</li>
 * </ol>
 */
public class MRPMReuqirePriorityLevelCalcStep extends AbstractMRPSubStep {

    /**
     * Default description; setStepDesc replaces it, and getDesc returns it.
     */
    private String stepDesc = Tips.getInitRequirePriorityLevel();

    /**
     * When true, rows with __ISDEPENDENT__ equal to 1 keep their existing priority.
     */
    private boolean isOnlyIndependent;

    /**
     * 供所有类型的需求行设置优先级
     * 
     * @param ctx
     */
    public MRPMReuqirePriorityLevelCalcStep(IMRPEnvProvider ctx) {
        this(ctx, false);
    }

    /**
     * 构造方法
     *
     * @param ctx
     * @param isOnlyIndependent 是否只对独立需求设置优先级
     */
    public MRPMReuqirePriorityLevelCalcStep(IMRPEnvProvider ctx, boolean isOnlyIndependent) {
        super(ctx);
        this.isOnlyIndependent = isOnlyIndependent;
    }

    public void setStepDesc(String newDesc) {
        this.stepDesc = newDesc;
    }

    @Override
    protected IMRPResult executeImpl() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        // 获取计算结果需求表
        RequirementDataTable table = ctx.requireDatas();
        // The priority index is cleared before any values change. Rows whose value did not change
        // are put back into it at the end of the loop.
        table.clearIndex(DefaultField.RequireField.__PRIORITY_LEVEL__.name());
        int size = table.size();
        // 接口调用优先级公式计算优先级
        Object priority_model = planModel.getPlanDataByParam("prioritymodel");
        // Anything other than a DynamicObject yields id 0, which selects the settings-based
        // scoring in getPriority.
        Long prioritymodelId =
            priority_model instanceof DynamicObject ? ((DynamicObject)priority_model).getLong("id") : 0;
        List<Integer> priorityLevels = null;
        if (prioritymodelId > 0) {
            // 收集各需求行数据作为优先级公式参数
            List<Map<String, Object>> parameterList = new ArrayList<Map<String, Object>>(size);
            // Rows are collected in table order, so entry i of the returned list belongs to row i.
            for (int i = 0; i < size; i++) {
                RowData rowData = table.fetchRow(i);
                Map<String, Object> map = rowData.toMap();
                parameterList.add(map);
            }
            priorityLevels = PriorityCalculationHelper.calPlanPriorityWeight(prioritymodelId, parameterList);
        }

        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        // 遍历需求表
        for (int i = 0; i < size; i++) {
            // A row with no priority yet reads as -1.
            Integer old = MRPUtil.convert(table.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.name(), i), -1);
            Integer newVal;
            if (table.isLock(i) || (isOnlyIndependent
                && MRPUtil.convert(table.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName(), i), 0) == 1)) {
                newVal = MRPUtil.convert(old, 0);
            } else {

                // Example without a model: a row scored 3 and 5 by two settings gets priority 8.
                newVal = (priorityLevels != null) ? priorityLevels.get(i) : Integer.valueOf(getPriority(i));
            }

            if (imrpCalcNetDemandPlugin != null) {
                // The plugin is called for every row, locked ones included, and its return value
                // is what gets stored.
                newVal = imrpCalcNetDemandPlugin.getRequirePriorityLevel(ctx.getMrpSdkEnv(), table, i, newVal);
            }
            table.updateValue(DefaultField.RequireField.__PRIORITY_LEVEL__.name(), i, newVal);
            // 优先级有变化时不更新索引
            if (old == null || !old.equals(newVal)) {
                continue;
            }
            // 更改索引中的值
            table.updateIndexValue(DefaultField.RequireField.__PRIORITY_LEVEL__.name(), i, old);
        }
        // Records the number of rows processed by this step.
        this.dataAmount = table.size();
        // 返回执行产生的结果（暂无）
        return null;
    }

    /**
     * Every row is scored against the same settings list, looked up by the context's plan org id
     * followed by "pentryentity".
     */
    protected int getPriority(int rowIdx) {
        RequirementDataTable table = ctx.requireDatas();
        // 获取当前节点信息
        table.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(), rowIdx);
        // 查询计划组织的优先级设置，未配置时优先级为 0
        SupplyStruct infos = (SupplyStruct)ctx.getPriorityRelations().get(ctx.getPlanOrgId() + "pentryentity");
        // No settings for the plan org gives every row priority 0.
        if (infos == null) {
            return 0;
        }
        int priotiry = 0;
        for (PrioritySettingDatas setting : infos.getRequirePrioritys()) {
            // 库存需求不累计优先级得分
            if (MRPUtil.convert(table.getValue(DefaultField.RequireField.ISSTOCK.getName(), rowIdx), 0) == 1) {
                continue;
            }
            priotiry += setting.apply(table, rowIdx);
        }
        return priotiry;
    }

    public String getDesc() {
        return stepDesc;
    }
}
