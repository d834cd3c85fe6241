/*
 * Stand-in for the planning application's priority calculation (kd.mpscmm): a priority model
 * (msplan_prioritymodel) weighs requirement fields, and a requirement's priority is the weighted sum of its
 * numeric field values, rounded.
 */
package kd.mpscmm.msplan.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PriorityCalculationHelper {
    public static List<Integer> calPlanPriorityWeight(Long priorityModelId, List<Map<String, Object>> parameterList) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(priorityModelId, "msplan_prioritymodel");
        List<Integer> weights = new ArrayList<>(parameterList.size());
        for (Map<String, Object> row : parameterList) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject term : model.getDynamicObjectCollection("entryentity")) {
                Object value = row.get(term.getString("field"));
                if (value instanceof Number) {
                    sum = sum.add(((BigDecimal) term.get("weight")).multiply(new BigDecimal(value.toString())));
                }
            }
            weights.add(sum.setScale(0, RoundingMode.HALF_UP).intValue());
        }
        return weights;
    }
}
