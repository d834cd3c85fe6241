package kd.mmc.mrp.calcnode.framework.step;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.ChooseCycleData;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.mservice.algorithm.IMRPRequireMergeExt;
import kd.mmc.mrp.mservice.algorithm.MRPRequireMergeExtImpl;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPMergeRule extends AbstractMRPSubStep {
    private static Log logger = LogFactory.getLog(MRPMergeRule.class);

    public MRPMergeRule(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected IMRPResult executeImpl() {
        requireDataMerge();
        dataAmount = ctx.requireDatas().getSrcDatas().getDatas().size();
        return null;
    }

    public String getDesc() {
        return Tips.getApplyMergeRule();
    }

    /**
     * 合并规则独立步骤
     */
    protected void requireDataMerge() {
        RequirementDataTable requireTbl = ctx.requireDatas();
        Map<String, Integer> colIdx = requireTbl.getColIdx();
        // 原始需求对象个数
        int size = requireTbl.getSrcDatas().getDatas().size();
        if (size <= 0) {
            return;
        }

        Map<String, List<Object[]>> allMap = new HashMap<>(16);
        Map<String, MergeDataTable> mergeDataTableMap = new HashMap<>(2);
        List<Object[]> allDatas = new ArrayList<>(16);
        StringBuilder groupKeys = new StringBuilder();
        Map<Integer, Object[]> lockDatas = new HashMap<>(16);

        PluginProxy<IMRPRequireMergeExt> pluginProxy =
            PluginProxy.create(new MRPRequireMergeExtImpl(), IMRPRequireMergeExt.class, "MRP_REQUIRE_MERGE_EXT", null);

        for (int i = 0; i < size; i++) {
            Object[] o = requireTbl.getSrcDatas().getDatas().get(i);
            BigDecimal qty = MRPUtil.toBigDecimal(o[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.QTY.getName())]);
            RequireRowData requireData = requireTbl.fetchRow(i);
            Object mId = o[colIdx.get(DefaultField.RequireField.MATERIAL.getName())];
            Object org = o[colIdx.get(DefaultField.RequireField.SUPPLYORGUNIT.getName())];
            Object flexedProp = o[colIdx.get(DefaultField.RequireField.MATERIALFLEXPROPS.getName())];
            String mIdStr = String.valueOf(mId);

            if (requireTbl.isLock(i)) {
                lockDatas.put(i, o);
                continue;
            }
            if ("null".equals(mIdStr) || "0".equals(mIdStr)) {
                allDatas.add(o);
                continue;
            }
            if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
                allDatas.add(o);
                continue;
            }
            Integer idx = colIdx.get(DefaultField.RequireField.EXCEPTIONNUMBER.getName());
            String exp = o[idx] == null ? "" : String.valueOf(o[idx]);
            if (!StringUtils.isEmpty(exp) && MRPUtil.hasException(exp)) {
                allDatas.add(o);
                continue;
            }
            idx = colIdx.get(DefaultField.RequireField.ISSTOCK.getName());
            if (MRPUtil.convert(o[idx], false)) {
                allDatas.add(o);
                continue;
            }
            idx = colIdx.get(DefaultField.RequireField.__REPLACE_STRUCT__.getName()); //替代方案的主件需求是0
            if (o[idx] != null) {
                allDatas.add(o);
                continue;
            }
            if(!isRequireMerge(pluginProxy, ctx, requireData)) {
                allDatas.add(o);
                continue;
            }
            String key = String.format("%s\u0001%s", mIdStr, org);
            MergeDataTable mergeDataTable = mergeDataTableMap.get(key);
            if (mergeDataTable == null) {
                idx = colIdx.get(DefaultField.RequireField.DEMANDMERGERULE.getName());
                Long ruleId = MRPUtil.convert(o[idx], 0L);
                if (ruleId <= 0) {
                    allDatas.add(o);
                    continue;
                }
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("ctxid: %s, mrprunner mid: %s, ruleid: %s", ctx.getMRPContextId(), key, ruleId));
                }
                mergeDataTableMap.put(key, mergeDataTable = ctx.createMergeTable(String.valueOf(ruleId)));
            }
            List<String> fields = new ArrayList<>(mergeDataTable.getMergeFields());
            groupKeys.setLength(0);
            Object reqSource = o[colIdx.get(DefaultField.RequireField.__REQUIRE_SOURCE__.getName())]; //需求来源
            if (!mergeDataTable.isRequireSource()) {
                reqSource = ' '; //不区分需求来源，默认全部一样
            }
            groupKeys.append(reqSource);
            groupKeys.append('\u0001').append(key);
            for (String field : fields) {
                Integer fieldIdx = ctx.requireDatas().getColIdx().get(field);
                //合并字段可能不在需求列中，需确保非空
                if (fieldIdx != null
                    && !DefaultField.RequireField.MATERIAL.getName().equalsIgnoreCase(field)
                    && !DefaultField.RequireField.SUPPLYORGUNIT.getName().equalsIgnoreCase(field)
                    && !DefaultField.RequireField.DATE.getName().equalsIgnoreCase(field)) {
                    groupKeys.append('\u0001');
                    groupKeys.append(o[fieldIdx]);
                }
            }
            List<Object[]> list = allMap.computeIfAbsent(groupKeys.toString(), k -> new ArrayList<>(16));
            list.add(o);
        }
        for (Map.Entry<String, List<Object[]>> entry : allMap.entrySet()) {
            List<Object[]> list = entry.getValue();
            List<Object[]> resultDatas = new ArrayList<>();
            Map<String, Object[]> newDataMap = new HashMap<>();
            //按工作日获取合并日期
            Long[] reqDateSortArray = new Long[list.size() + 1];
            int i = getReqDateSortArray(list, reqDateSortArray);
            Object ruleId = list.get(0)[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.DEMANDMERGERULE.getName())];//demandMergeRuleId 合并规则
            String mIdStr = String.valueOf(list.get(0)[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.MATERIAL.getName())]);
            String org = String.valueOf(list.get(0)[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.SUPPLYORGUNIT.getName())]);
            MergeDataTable mergeDataTable = mergeDataTableMap.getOrDefault(String.format("%s\u0001%s", mIdStr, org), ctx.createMergeTable(String.valueOf(ruleId)));
            //按合并属性合并，再按批量分割
            BigDecimal splitBatch = mergeDataTable.getSplitBatch();
            requireDataMergeByGroupAttr(list, mergeDataTable, newDataMap, reqDateSortArray, i, resultDatas);
            requireDataMergeBySplitBatch(newDataMap, splitBatch, resultDatas);

            allDatas.addAll(resultDatas);
        }

        fillAllData(allDatas, lockDatas);
    }

    protected boolean isRequireMerge(PluginProxy<IMRPRequireMergeExt> pluginProxy, IMRPEnvProvider ctx, RequireRowData requireData) {
        List<Boolean> list = pluginProxy.callReplaceIfPresent(ext -> ext.isRequireMerge(ctx, requireData));
        return list == null || list.isEmpty() || list.get(0);
    }

    protected void fillAllData(List<Object[]> allDatas, Map<Integer, Object[]> lockDatas) {
        //合并后数据重新填充到requireTbl中
        //清空原始数据
        if (allDatas.isEmpty() && lockDatas.isEmpty()) {
            return;
        }
        ctx.requireDatas().clear();
        int size = allDatas.size() + lockDatas.size();
        int seq = 0;
        for (int i = 0; i < size; i++) {
            Object[] value = lockDatas.get(i);
            if (value == null) {
                value = allDatas.get(seq++);
                RowData data = new RowData(ctx.requireDatas().getSrcDatas(), ctx.requireDatas().getColIdx(), value, -1, ResType.REQUIRE);
                ctx.requireDatas().fill(data);
            } else {
                RowData data = new RowData(ctx.requireDatas().getSrcDatas(), ctx.requireDatas().getColIdx(), value, -1, ResType.REQUIRE);
                ctx.requireDatas().lock(ctx.requireDatas().fill(data));
            }
        }
    }

    /**
     * 按照需求日期升序排序
     *
     * @param list
     * @param reqDateSortArray
     * @return
     */
    protected int getReqDateSortArray(List<Object[]> list, Long[] reqDateSortArray) {
        int i = 1;
        reqDateSortArray[0] = 0L; //占位

        for (Object[] o : list) {
            Long date = (Long)o[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.DATE.getName())];
            if (date > reqDateSortArray[i - 1]) {
                reqDateSortArray[i] = date;
                i++;
            } else if (date < reqDateSortArray[i - 1] && !checkIsRepeat(i - 1, reqDateSortArray, date)) {
                int j = i;
                reqDateSortArray[j] = date;
                while (j >= 1 && reqDateSortArray[j - 1] > reqDateSortArray[j]) {
                    Long x = reqDateSortArray[j];
                    reqDateSortArray[j] = reqDateSortArray[j - 1];
                    reqDateSortArray[j - 1] = x;
                    j--;
                }
                i++;
            }
        }
        return i;
    }

    protected boolean checkIsRepeat(int i, Long[] reqDateSortArray, Long date) {
        for (int j = i - 1; j >= 0; j--) {
            if (date.longValue() == reqDateSortArray[j].longValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 合并逻辑 - 按批量分割
     *
     * @param newDataMap
     * @param splitBatch
     * @param resultDatas
     */
    protected void requireDataMergeBySplitBatch(Map<String, Object[]> newDataMap, BigDecimal splitBatch, List<Object[]> resultDatas) {
        if (splitBatch == null) {
            splitBatch = BigDecimal.ZERO;
        }
        for (Map.Entry<String, Object[]> dataEntry : newDataMap.entrySet()) {
            Object[] data = dataEntry.getValue();
            BigDecimal qty = MRPUtil.toBigDecimal(data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.QTY.getName())]);
            while (splitBatch.compareTo(BigDecimal.ZERO) > 0 && qty.compareTo(splitBatch) > 0) {
                // 如果需求数量大于分割批量，则以分割批量拆分一个新的需求，原来的需求数量减去该批量
                Object[] cloneData = new Object[0];
                try {
                    cloneData = clone(data);
                } catch (IOException | ClassNotFoundException e) {
                    throw new MRPBizException(Errors.getRequireMergeError(), e.getMessage(), e.getStackTrace());
                }
                cloneData[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.QTY.getName())] = new BigDecimal(splitBatch.toString());
                resultDatas.add(cloneData);
                qty = qty.subtract(splitBatch);
            }
            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.QTY.getName())] = qty;
                resultDatas.add(data);
            }
        }
    }

    /**
     * 合并逻辑 - 按合并字段（含日期）分组
     *
     * @param list
     * @param mergeDataTable
     * @param newDataMap
     * @param reqDateSortArray
     * @param size
     * @param resultDatas
     */
    protected void requireDataMergeByGroupAttr(List<Object[]> list, MergeDataTable mergeDataTable, Map<String, Object[]> newDataMap,
        Long[] reqDateSortArray, int size, List<Object[]> resultDatas) {
        StringBuilder groupKeys = new StringBuilder();
        List<String> fields = new ArrayList<>(mergeDataTable.getMergeFields());
        for (int i = 0; i < list.size(); i++) {
            Object[] data = list.get(i);
            groupKeys.setLength(0);
            BigDecimal qty = MRPUtil.toBigDecimal(data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.QTY.getName())]);
            Object reqSource = data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.__REQUIRE_SOURCE__.getName())]; //需求来源
            if (!mergeDataTable.isRequireSource()) {
                reqSource = ' '; //不区分需求来源，默认全部一样
            }
            groupKeys.append(reqSource);

            Object obj = data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.PRODUCTIONORGUNIT.getName())];
            String requireProductOrgUnitID = obj == null ? null : String.valueOf(obj);

            obj = data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.SUPPLYORGUNIT.getName())];
            String supplyOrgUnitID = obj == null ? null : String.valueOf(obj);

            obj = data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.MATERIAL.getName())];
            String materialId = obj == null ? null : String.valueOf(obj);

            MRPWorkCalendarManager wcm = ctx.dateManager();
            OrgBasedCalendarModel requireCal = wcm.get(supplyOrgUnitID, requireProductOrgUnitID, materialId);

            //合并数据标记
            boolean isDataMerge = false;
            Date requireDate = null; //需求日期
            for (String identif : fields) {
                Integer idx = ctx.requireDatas().getColIdx().get(identif);
                if (idx == null) {
                    continue;
                }
                Object colData = data[idx];

                if (DefaultField.RequireField.DATE.getName().equalsIgnoreCase(identif)) {
                    //需求日期 先用原始值
                    requireDate = new Date((Long)colData);
                    //按照规则处理
                    requireDate = getMergeData(requireDate, mergeDataTable, reqDateSortArray, size, requireCal);
                    groupKeys.append('\u0001');
                    groupKeys.append(requireDate.getTime());
                    isDataMerge = true;
                } else if (colData != null) {
                    groupKeys.append('\u0001');
                    groupKeys.append(colData);
                }
            }
            String mergeKey = groupKeys.toString();
            Object[] existData = newDataMap.get(mergeKey);
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("MRPMergeRule-%s，合并key：%s - 是否存在[%s]。", ctx.getRunLogNumber(), mergeKey, existData != null));
            }
            if (existData != null) {
                //已经存在，说明已经合并过，将数量累加的到合并结果数据行
                BigDecimal sumQty = MRPUtil.toBigDecimal(existData[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.QTY.getName())]);
                sumQty = sumQty.add(qty);
                existData[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.QTY.getName())] = sumQty;
                //同时当前被合并行的数量置为0
                data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.QTY.getName())] = BigDecimal.ZERO;
                data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.__IS_MERGE_.getName())] = true;
                data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.__MERGE_REQBILL_NUM_.getName())] =
                    existData[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.BILLNUMBER.getName())];
                data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.__MERGE_REQBILL_ID_.getName())] =
                    existData[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.BILLID.getName())];
                data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.__MERGE_REQBILL_ENTRYID_.getName())] =
                    existData[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.BILLENTRYID.getName())];
                data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName())] =
                    existData[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.BILLENTRYSEQ.getName())];
                //虽然被合并行数量为0，但是要记录这个行
                resultDatas.add(data);
                saveMergeBillNum(existData, data);
            } else {
                //不存在，记录到合并数据行
                newDataMap.put(mergeKey, data);
                saveMergeBillNum(data, data);
            }
            data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.__MERGE_REQQTY_.getName())] = qty;
            if (isDataMerge) {

                data[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.DATE.getName())] = requireDate.getTime();
            }
        }
    }

    protected void saveMergeBillNum(Object[] existData, Object[] data) {
    }

    protected Object[] clone(Object[] objects) throws IOException, ClassNotFoundException {
        // 将该对象序列化成流,因为写在流里的是对象的一个拷贝，而原对象仍然存在于JVM里面。所以利用这个特性可以实现对象的深拷贝
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(objects);
        // 将流序列化成对象
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bais);
        return (Object[])ois.readObject();
    }

    protected Date getMergeData(Date requireDate, MergeDataTable mergeDataTable, Long[] reqDateSortArray, int size,
        OrgBasedCalendarModel requireCal) {
        String cycleType = mergeDataTable.getCycleType();  // 合并周期类型(A 动态周期，B 固定周期，C 指定周期)
        Integer dynamicCycle = mergeDataTable.getDynamicCycle(); // 动态周期天数
        Integer fixedCycle = mergeDataTable.getFixedCycle(); // 固定周期天数
        List<ChooseCycleData> chooseCycles = mergeDataTable.getChooseCycleDatas(); // 指定周期
        String mergeType = mergeDataTable.getMergeType() == null ? "A" : mergeDataTable.getMergeType(); // 合并方式（A 合并前插，B 合并后插）
        int dateOffsetDay = mergeDataTable.getDateOffsetDay() == null ? 0 : mergeDataTable.getDateOffsetDay(); // 合并后日期偏移天数
        Date newRequireDate = requireDate;
        if ("A".equalsIgnoreCase(cycleType)) {
            // 动态周期
            Date date = new Date(reqDateSortArray[1]);
            if (date.after(requireDate)) {
                return requireDate;
            }
            // 合并后日期偏移天数若大于等于动态周期天数，则换算下取偏移之后的值
            if (dateOffsetDay >= dynamicCycle) {
                dateOffsetDay = dynamicCycle - 1;
            }
            int cycleNum = 0;
            int startIdx = 1;
            for (int i = 1; i < size; i++) {
                Date newReqDate = new Date(reqDateSortArray[i]);
                if (!date.after(newReqDate)) {
                    cycleNum += 1;
                    if (cycleNum == 1) {
                        startIdx = i;
                    }
                    cycleNum = cycleNum % dynamicCycle;
                    if (requireDate.compareTo(newReqDate) == 0) {
                        int dateIdx;
                        if ("B".equalsIgnoreCase(mergeType)) {
                            dateIdx = ((startIdx + dynamicCycle - 1) >= size) ? (size - 1) : (startIdx + dynamicCycle - 1);
                        } else {
                            dateIdx = ((dateOffsetDay + startIdx) >= size) ? (size - 1) : (dateOffsetDay + startIdx);
                        }
                        newRequireDate = new Date(reqDateSortArray[dateIdx]);
                        break;
                    }
                }
            }

        } else if ("B".equalsIgnoreCase(cycleType)) {
            // 固定周期
            Date date = new Date(reqDateSortArray[1]);
            if (date.after(requireDate)) {
                return requireDate;
            }

            LocalDate localDate = MRPUtil.date2LocalDate(date);
            LocalDate localReqDate = MRPUtil.date2LocalDate(requireDate);
            long day1 = localDate.toEpochDay();
            long day2 = localReqDate.toEpochDay();
            long day = day2 - day1 + 1;
            long n = (long)Math.ceil(day / (fixedCycle * 1.0));
            // 合并后日期偏移天数若大于等于固定周期天数，则换算下取偏移之后的值
            if (dateOffsetDay >= fixedCycle) {
                dateOffsetDay = fixedCycle - 1;
            }
            LocalDate resultLocalDate;
            if ("B".equalsIgnoreCase(mergeType)) {
                // 合并后插
                resultLocalDate = localDate.plusDays(n * fixedCycle - 1);
                dateOffsetDay = 0;  // 合并后插不需要再偏移了
            } else {
                // 合并前插
                resultLocalDate = localDate.plusDays((n - 1) * fixedCycle);
            }
            resultLocalDate = resultLocalDate.plusDays(dateOffsetDay);
            newRequireDate = MRPUtil.localDate2Date(resultLocalDate);

        } else if ("C".equalsIgnoreCase(cycleType)) {
            // 指定周期
            if (chooseCycles.isEmpty()) {
                logger.warn(String.format("MRPMergeRule-%s，指定周期分录为空 ", ctx.getRunLogNumber()));
            }
            for (ChooseCycleData cycleData : chooseCycles) {
                Date startDate = cycleData.getStartDate();
                Date endDate = cycleData.getEndDate();
                Date mergeDate = cycleData.getMergeDate();
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("MRPMergeRule-%s，开始日期：%s，结束日期[%s]，合并日期[%s]，需求日期[%s] ", ctx.getRunLogNumber(), startDate, endDate, mergeDate, requireDate));
                }
                if (startDate.compareTo(requireDate) <= 0 && endDate.compareTo(requireDate) >= 0) {
                    newRequireDate = mergeDate;
                    break;
                }
            }
        }
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("MRPMergeRule-%s，合并周期类型：%s，需求时间[%s]，合并后需求时间[%s]", ctx.getRunLogNumber(), cycleType, requireDate, newRequireDate));
        }
        if (requireCal == null) {
            return newRequireDate;
        }
        return requireCal.getDate(newRequireDate, true).getTime();
    }
}
