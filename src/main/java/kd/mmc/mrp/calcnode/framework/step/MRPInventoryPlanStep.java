/*
 * Works out inventory-level replenishment, either by reorder point or by max/min stock, for the
 * material being resolved. It turns shortfalls into virtual planned orders, new requirement rows
 * and supply occupations. executeImpl acts only when a mode is enabled and the material has
 * inventory-level organisations. It first gathers and sorts the unoccupied supplies. calc then
 * walks the unvisited supply–demand mappings, keeps a running virtual-order balance per Store (org
 * + material + extended dimensions), turns those orders into requirement mappings, tops up stores
 * that had no demand, and finally turns supplies held by the inventory level into EQUAL mappings.
 * poMap, poToRowMap and poNoToPoId tie each generated order number to its store, source
 * requirement and planned-order id; ReorderPoint and MaxMinInventory hold the threshold
 * arithmetic.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.algo.DataType;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.mmc.mrp.calcnode.framework.step.comparator.SupplyDataSortComparator;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.ModelUtil;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.InvPlanTransferData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelConst;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * @Description 库存规划
 * <p>
 */
public class MRPInventoryPlanStep extends AbstractMRPSubStep {

    // 组织+商品+维度（控制同订单计划订单），计划订单数量，供给订单计划订单占用情况
    private final Map<Store, PoQty> poQtyMap = new LinkedHashMap<>(16);

    // 未匹配的供应数据
    private final LinkedList<RowData> unMatchedSupplys = new LinkedList<>();

    // 需求没有匹配上的供应数据
    private final Map<RequireRowData, List<RowData>> unMatchedSupplysNeedOccupied = new HashMap<>(16);

    // 规划方案
    private final Map<Store, PlanTypeCalc> calcMap;

    // 库存水位表录入数据
    private final InvLevel invLevel;
    // 是否开启再订货点
    private final boolean isReorderPoint;
    // 是否开启最大最小库存
    private final boolean isMaxMin;

    // 物料中存在组织信息
    private final Map<Long, Set<Long>> mtOrgsMap;

    // 物料对应的维度值
    private final Map<Long, List<Map<String, Long>>> mtToDimVals;

    // 当前节点物料Id
    private final Long curMt;

    // 当前时间
    private final Date now;

    // 需求到供给的字段映射
    private final List<FieldMapping> r2s;

    // 是否按小于等于补充计算Qty
    private boolean lessOrEqualRestock = true;

    // 虚拟订单编号、组织+物料+维度
    private final Map<String, Store> poMap;

    // 虚拟订单编号、来源需求
    private final Map<String, RequireRowData> poToRowMap;

    // 虚拟订单编号、计划订单ID
    private final Map<String, Long> poNoToPoId;

    // SCM dbRoute
    public final static DBRoute scm = new DBRoute("scm");

    /**
     * Match cache shared with every PoQty and passed to each DataBalanceUtil.isMatch call. Being a
     * WeakHashMap, its entries can vanish once their Integer key is no longer strongly referenced,
     * so readers must tolerate misses.
     */
    private final Map<Integer, Boolean> cache = new WeakHashMap<>(16);

    /**
     * Maps a source requirement's hashCode to the supply row derived from it in PoQty.isNoMatch.
     * On a miss, that method rebuilds the row, so losing entries only costs recomputation.
     */
    private final Map<Integer, RowData> requireToSupplyCache = new WeakHashMap<>(16);

    /**
     * Reads every collaborator once: the inventory level, the material→orgs and material→dimension
     * caches, the requirement-to-supply field mapping and the material being resolved. now is
     * normalized here, so every row built by createEmptyRequire in this step carries the same
     * date.
     */
    public MRPInventoryPlanStep(IMRPEnvProvider ctx) {
        super(ctx);
        PlanModel pm = ctx.getService(PlanModel.class);
        this.now = MRPUtil.normalize(new Date());
        InventoryModel invModel = ctx.getService(InventoryModel.class);
        this.invLevel = invModel.getInvLevel();
        this.mtOrgsMap = invModel.getMtOrgsFromCache();
        this.mtToDimVals = invModel.getMtToDimValsFromCache();
        // Both flags also require a non-null inventory level. executeImpl runs nothing unless one
        // of them is true, so later invLevel.getEntry calls never see a null invLevel.
        this.isReorderPoint = pm.isReorderPoint() && invLevel !=null;
        this.isMaxMin = pm.isMaxMinInventory() && invLevel != null;
        calcMap = new HashMap<>(4);
        this.curMt = ctx.getCurrentResolveMaterial();
        this.r2s = ctx.r2s();
        this.poMap = new LinkedHashMap<>(8);
        this.poToRowMap = new LinkedHashMap<>(8);
        this.poNoToPoId = new LinkedHashMap<>(8);
        String inv_plan_calc_settings = (String) ctx.getCfgValue(EnvCfgItem.INV_PLAN_CALC_SETTINGS);
        // With the setting EXCLUDE_ROP (any case), a stock level exactly equal to the reorder
        // point or minimum counts as enough. Otherwise equality still triggers replenishment; see
        // isEnough in ReorderPoint and MaxMinInventory.
        if (StringUtils.equalsIgnoreCase("EXCLUDE_ROP", inv_plan_calc_settings)) {
            lessOrEqualRestock = false;
        }
    }

    /**
     * Skips all work unless a plan mode is on and the current material appears in the
     * inventory-level org map. It always returns null, because its results are written straight
     * into the balance details and supply rows of ctx.
     */
    @Override
    protected IMRPResult executeImpl() {
        // 库存规划计算
        if ((this.isReorderPoint || this.isMaxMin) && mtOrgsMap.containsKey(curMt)) {
            // 初始化未占用的供给后计算
            initSupplyStore();
            // initSupplyStore must run first, because every later step draws on and removes from
            // unMatchedSupplys.
            calc();
        }
        return null;
    }

    /**
     * Order matters here. Demand-driven orders are created and consumed first; deferred
     * last-requirement occupations follow; then stores with no demand are replenished from
     * whatever supply is still unmatched. Last, the occupied supplies are turned into requirement
     * mappings.
     */
    private void calc() {
        // 未访问的供需匹配
        List<RSMapping> rsMappings = ctx.calcBalanceDetails().getUnVisitedMappings();
        // 按量匹配的需求
        calcWithRequire(new ArrayList<>(rsMappings));
        // getStoreQty puts an entry here when an org's last requirement found enough supply. The
        // occupation is delayed until every mapping has been processed. The map is keyed by org,
        // so only the most recently registered requirement per org is occupied here.
        if (!org2LastRequire.isEmpty()) {
            for (OccupySupplyStruct occupySupplyStruct : org2LastRequire.values()) {
                // 各组织最后一个需求占用供应数据
                requireOccupySupply(occupySupplyStruct.planTypeCalc, occupySupplyStruct.usableSups, occupySupplyStruct.require, occupySupplyStruct.remainQty);
            }
        }
        // 根据需求生成的虚拟订单创建计划订单
        createPlanOrder();
        // 无需求时按库存水位补货
        calcWithoutRequire();
        // 库存水位占用的供给生成需求
        int i = rsMappings.size();
        // Each requirement that took supplies through occupySupplys or calcWithoutRequire becomes
        // a cloned requirement. Its quantity and supplied quantity both equal the total of the
        // supply rows it occupied. For example, occupied rows of 4 and 6 give a clone with QTY 10
        // matched EQUAL to those two rows.
        for (Map.Entry<RequireRowData, List<RowData>> entry : unMatchedSupplysNeedOccupied.entrySet()) {
            List<RowData> supplys = entry.getValue();
            RequireRowData requireRowData = entry.getKey();
            // The clone gets a fresh row index, so the new mapping does not collide with the
            // source row, which may still be referenced elsewhere.
            RequireRowData clone = requireRowData.clone();
            clone.setRowIdx(ctx.calcBalanceDetails().getNewRequireIndex());
            handlePlanDate(clone, ctx);
            // Copies inventory-level fields onto the clone, using the requirement's own production
            // org and material.
            InvPlanUtil.updateInvRequireFields(ctx, clone, clone.getValue(RequireField.PRODUCTIONORGUNIT.getName()), clone.getValue(RequireField.MATERIAL.getName()));
            BigDecimal qty = BigDecimal.ZERO;
            for (RowData rowData : supplys) {
                qty = qty.add(rowData.getBigDecimal(DefaultField.SupplyField.QTY.getName()));
                // Every occupied supply gets exception number 98 and this message appended to any
                // it already has, plus both occupied flags. isOccupied then excludes it from later
                // scans.
                String exceptionMsg = ResManager.loadKDString("库存水位占用。", "MRPInventoryPlanStep_0", "mmc-mrp-mservice-calcnode" , new Object[] {});
                String exceptionNumber = "98";
                rowData.update(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName(), Boolean.TRUE);
                rowData.update(DefaultField.SupplyField.__IS_OCCUPIED__.getName(), Boolean.TRUE);
                exceptionNumber = MRPUtil.appendExceptionNumber(rowData.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
                exceptionMsg = MRPUtil.appendExceptionMsg(rowData.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
                rowData.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), exceptionNumber);
                rowData.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), exceptionMsg);
            }
            clone.update(RequireField.QTY.getName(), qty);
            clone.update(DefaultField.RequireField.__SUPPLY_QTY__.getName(), qty);
            ctx.calcBalanceDetails().addMapping(clone, supplys, MatchType.EQUAL);
            // i starts at the size the unvisited list had when calc began. Only entries at later
            // positions are touched, one per loop pass, and each gets its requirement quantity set
            // to zero.
            if (rsMappings.size() > i) {
                RSMapping rsMapping = rsMappings.get(i);
                // req_qty按照库存规划计算结果分配
                rsMapping.setrQty(BigDecimal.ZERO);
                i++;
            }
        }
    }

    /**
     * 计算供需调整建议表
     */
    private AdjustSuggestTable adjustSuggestTable(RequireRowData require, RowData supply) {
        // The first calendar is looked up by the requirement's supply org and production org. It
        // is passed to DataBalanceUtil as rOcm.
        String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        String requireProductOrgUnitID = String.valueOf(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        OrgBasedCalendarModel rOcm = ctx.dateManager().get(supplyOrgId, requireProductOrgUnitID);
        // Requirement and supply dates are stored as epoch millis, so casting to long is needed to
        // rebuild a Date.
        Date requireDate = new Date((long) require.getValue(DefaultField.RequireField.DATE.getName()));
        AdjustParameter adjustParameter = DataBalanceUtil.getAdjustParameter(ctx, require);
        int tolerOfDelay = adjustParameter.getTolerOfDelay();
        int tolerOfForward = adjustParameter.getTolerOfForward();
        Date supplyDate = new Date((long) supply.getValue(DefaultField.SupplyField.DATE.getName()));
        // supplyOrgId is reused: from here on it holds the supply row's own supply org, and the
        // supply-side calendar sOcm is built from it.
        supplyOrgId = String.valueOf(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));

        OrgBasedCalendarModel sOcm = ctx.dateManager().get(supplyOrgId, requireProductOrgUnitID);
        // The requirement period is measured on the supply-side calendar, so both periods handed
        // to DataBalanceUtil share one working-day sequence.
        int requirePeriod = sOcm.getWorkDaySeq(requireDate);
        int supplyPeriod;
        // A supply with a non-zero ISSTORAGEDATA value is given the requirement's own period, so
        // it is never treated as early or late. Any other supply uses the work-day sequence of its
        // own date.
        if (MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), 0).intValue() != 0) {
            supplyPeriod = requirePeriod;
        } else {
            supplyPeriod = sOcm.getWorkDaySeq(supplyDate);
        }

        // 调出建议表
        return DataBalanceUtil.getAdjustSuggestTable(ctx,
                require, supply, requirePeriod, supplyPeriod,
                tolerOfDelay, tolerOfForward, rOcm);
    }

    /**
     * 根据组织物料编号创建规划方案
     *
     * @param store 组织物料
     * @return 规划方案
     */
    private PlanTypeCalc createPlanTypeCalc(Store store) {
        // 存在才算
        Set<Long> orgs = mtOrgsMap.get(store.material);
        // Returns null in three cases. If the org is not listed for the material, no exception is
        // recorded. If there is no inventory-level entry, code 96 is recorded. If the entry's plan
        // type is not enabled for this run, code 97 is recorded. The exception is written on the
        // Store passed in, so callers read it from their own key object.
        if (orgs != null && orgs.contains(store.org)) {
            InvLevelEntry entry = invLevel.getEntry(store.org, store.material, new HashMap<>(store.extendValMap));
            if (entry == null) {
                store.exception = ModelUtil.getMtInvNf();
                store.expCode = "96";
                return null;
            }
            // A REORDER entry gives a ReorderPoint only if reorder-point planning is enabled; a
            // MAXMIN entry gives a MaxMinInventory only if max/min planning is enabled. An entry
            // whose mode is disabled falls through to the code 97 branch.
            if (entry.getPlanType() == InvLevelConst.PlanType.REORDER && this.isReorderPoint) {
                // 再订货点
                return new ReorderPoint(entry, lessOrEqualRestock);
            } else if (entry.getPlanType() == InvLevelConst.PlanType.MAXMIN && this.isMaxMin) {
                // 最大最小库存
                return new MaxMinInventory(entry, lessOrEqualRestock);
            } else {
                // Picks the localized name of the entry's plan type to fill the %s in the code 97
                // message.
                String type = entry.getPlanType() == InvLevelConst.PlanType.REORDER ?
                        ResManager.loadKDString("再订货点", "MRPInventoryPlanStep_1", "mmc-mrp-mservice-calcnode" , new Object[] {}) :
                        ResManager.loadKDString("最大最小库存", "MRPInventoryPlanStep_2", "mmc-mrp-mservice-calcnode" , new Object[] {});
                store.exception = String.format(ResManager.loadKDString("计划方式不在计算范围内：%s。",
                        "MRPInventoryPlanStep_3", "mmc-mrp-mservice-calcnode" , new Object[] {}),
                        type);
                store.expCode = "97";
                return null;
            }
        }
        return null;
    }

    /**
     * 1.按量分配需求充足部分，2.不足部分移入创建虚拟订单map
     */
    private void calcWithRequire(List<RSMapping> rsMappings) {
        // Processes mappings strictly in list order, because later mappings' supplies are scanned
        // as look-ahead stock in noRQtyCreateVirtualPo. rsMapping.getrQty() is read as the
        // requirement's still-unmet quantity.
        PlanModel planModel = ctx.getService(PlanModel.class);
        for (int i = 0; i < rsMappings.size(); i++) {
            RSMapping rsMapping = rsMappings.get(i);
            BigDecimal rQty = rsMapping.getrQty();
            RequireRowData requireData = rsMapping.getRequire();
            String exp = requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()) == null? "":
                    String.valueOf(requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()));
            // Requirements whose exception number MRPUtil.hasException flags are skipped entirely,
            // so they neither create nor consume virtual orders.
            if (StringUtils.isEmpty(exp) || !MRPUtil.hasException(exp)) {
                // 匹配供给数量
                BigDecimal result = BigDecimal.ZERO;
                List<RowData> sups = rsMapping.getSupplys();
                // result becomes the total quantity of supplies already matched to this
                // requirement; null quantities count as zero.
                if (sups != null) {
                    for (RowData sup : sups) {
                        BigDecimal sQty = sup.getBigDecimal(DefaultField.SupplyField.QTY.getName());
                        if (sQty != null) {
                            result = result.add(sQty);
                        }
                    }
                }
                Date requireDate = new Date((long)requireData.getValue(DefaultField.RequireField.DATE.getName()));
                Timestamp today = new Timestamp(MRPUtil.normalize(ctx.getPlanDate()).getTime());
                // When past dates are not allowed, a requirement dated before the normalized plan
                // date is moved to that date before any matching, so the virtual orders it creates
                // are dated no earlier than the plan date.
                if (!ctx.isAllowPast() && requireDate.getTime() < today.getTime()) {
                    requireData.update(RequireField.DATE.getName(), today.getTime());;
                }
                Long reqOrg = requireData.getLong(RequireField.PRODUCTIONORGUNIT.getName());
                Long mt = requireData.getLong(RequireField.MATERIAL.getName());
                Long unit = requireData.getLong(RequireField.BASEUNIT.getName());
                // Each requirement builds a new Store instance. Equality over org, material and
                // extended dimensions lets it find the shared PoQty and plan calculator of earlier
                // requirements with the same key.
                Store store = new Store(reqOrg, mt, unit, InvPlanUtil.getExtendValMap(ctx, requireData,0));
                PlanTypeCalc planTypeCalc = getPlanTypeCalc(store);
                // Without a calculator the requirement gets no inventory handling. If the cause
                // was recorded on the store, the mapping is flagged as exception data and the
                // requirement carries the message and code.
                if (planTypeCalc == null) {
                    if (store.exception != null) {
                        rsMapping.setExceptionData(true);
                        requireData.update(RequireField.EXCEPTIONMESSAGE.getName(), store.exception);
                        requireData.update(RequireField.EXCEPTIONNUMBER.getName(), store.expCode);
                    }
                } else {
                    InvPlanTransferData invPlanTransferData = null;
                    rsMapping.setVirtualQty(null);
                    if (invPlanTransferData == null) {
                        PoQty poQty;
                        if (!poQtyMap.containsKey(store)) {
                            // The first requirement seen for a store sets up its virtual-order
                            // balance. It then replenishes against the supply already matched to
                            // that requirement, through a probe row with index -1 that carries the
                            // requirement's quantity and flex properties.
                            poQty = poQtyMap.computeIfAbsent(store, k -> new PoQty(poToRowMap, ctx, cache, requireToSupplyCache));
                            // 首次遇到该库存维度时，按已匹配的供给数量补货
                            RequireRowData emptyRequire = createEmptyRequire(-1, store, null,
                                    requireData.getBigDecimal(DefaultField.RequireField.QTY.getName()));
                            emptyRequire.update(RequireField.MATERIALFLEXPROPS.getName(), requireData.getValue(RequireField.MATERIALFLEXPROPS.getName()));
                            // isOccupy is false, so this first pass only counts look-ahead and
                            // unmatched supplies as stock without occupying any of them.
                            noRQtyCreateVirtualPo(result, planTypeCalc, i, rsMappings, store, poQty, emptyRequire, false);
                        } else {
                            poQty = poQtyMap.get(store);
                        }
                        // A positive rQty means the matched supply fell short. New orders are
                        // created if the matching virtual stock minus rQty is at or below the
                        // threshold. rQty is then drawn from the orders in creation order, and the
                        // drawn parts are attached to the mapping as planned orders.
                        if (rQty.compareTo(BigDecimal.ZERO) > 0) {
                            // 获得实际订单数量
                            BigDecimal newQty = planTypeCalc.getPlanOrderQty(rQty, poQty.qty(requireData));
                            // Example with reorder point 10, batch 5 and matching virtual stock 3:
                            // rQty 8 leaves a shortfall of 5. This creates orders totalling 20, or
                            // 15 when equality counts as enough.
                            createVirtualPo(planTypeCalc, newQty, reqOrg, poQty, store, requireData);
                            // 需求减虚拟订单供应数量 = 被消化的库存
                            Map<String, BigDecimal> poSupply = poQty.subtract(rQty, requireData);
                            // 将消化的虚拟订单加入匹配
                            addPoSupply(rsMapping, poSupply, store);
                        } else {
                            // A fully supplied requirement still checks whether the virtual stock
                            // that matches it stays above the threshold. This time isOccupy is
                            // true, so unmatched supplies may be occupied before new orders are
                            // created.
                            BigDecimal remainQty = poQty.qty(requireData);
                            noRQtyCreateVirtualPo(remainQty, planTypeCalc, i, rsMappings, store, poQty, requireData, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when remainQty already satisfies the plan calculator. Otherwise it adds
     * eligible supply quantities to remainQty and orders the difference. If remainQty plus the
     * found supply clears the threshold, getPlanOrderQty returns null, and createVirtualPo then
     * returns at once.
     */
    private void noRQtyCreateVirtualPo(BigDecimal remainQty, PlanTypeCalc planTypeCalc, int i, List<RSMapping> rsMappings, Store store, PoQty poQty, RequireRowData requireData, boolean isOccupy) {
        if (!planTypeCalc.isEnough(remainQty)) {
            // 判断是否为该组织的最后一个需求，并收集后续需求的供给
            boolean isOrgLastRequire = true;
            List<RowData> leftSupplyRows = new ArrayList<>(16);
            int size = rsMappings.size();
            // Looks only at mappings after position i. Any later requirement in the same org means
            // this is not the org's last requirement. Supplies of all later mappings, whatever
            // their org, are gathered as candidate stock.
            for (int j = i + 1; j < size; j++) {
                RequireRowData r = rsMappings.get(j).getRequire();
                Long org = r.getLong(RequireField.PRODUCTIONORGUNIT.getName());
                if (store.org.equals(org)) {
                    isOrgLastRequire = false;
                }
                List<RowData> supplys = rsMappings.get(j).getSupplys();
                if (supplys != null) {
                    leftSupplyRows.addAll(supplys);
                }
            }
            // storeQty is only the quantity added on top of remainQty. Negating it as rQty makes
            // getPlanOrderQty test remainQty + storeQty against the threshold.
            BigDecimal storeQty = getStoreQty(requireData, leftSupplyRows, remainQty, planTypeCalc, isOccupy, isOrgLastRequire);
            // 扣除库存与已生成的计划需求
            BigDecimal newQty = planTypeCalc.getPlanOrderQty(storeQty.negate(), remainQty);
            createVirtualPo(planTypeCalc, newQty, store.org, poQty, store, requireData);
        }
    }

    /**判断是否新建协同订单*/
    private static boolean isNewCollaborate(RowData sup) {
        // True only for rows of bill entity mrp_collaborativeorder whose model number starts with
        // one of the two localized 'new' prefixes. getStoreQty leaves such rows out of the stock
        // count.
        String billEntity = sup.getString(DefaultField.SupplyField.BILL_ENTITY.getName());
        String module = sup.getString(CommonField.__MODEL_NUMBER__.name());
        return StringUtils.equalsIgnoreCase(billEntity, "mrp_collaborativeorder") &&
                (StringUtils.startsWith(module, ResManager.loadKDString("新创建", "MRPInventoryPlanStep_6", "mmc-mrp-mservice-calcnode" , new Object[] {})) ||
                        StringUtils.startsWith(module, ResManager.loadKDString("新建", "MRPInventoryPlanStep_7", "mmc-mrp-mservice-calcnode" , new Object[] {})));
    }

    /**
     * Records one or more virtual orders totalling qty for the store. Each order gets its own
     * generated number and id, and it is registered in the store's PoQty and in the shared
     * number→store, number→source-requirement and number→id maps. requireData is null for orders
     * created without demand.
     */
    private void createVirtualPo(PlanTypeCalc planTypeCalc, BigDecimal qty, Long reqOrg, PoQty poQty, Store store, RequireRowData requireData) {
        // A null qty is how both plan calculators report that stock is sufficient, so nothing is
        // created.
        if (qty == null) {
            return;
        }
        BigDecimal splitPoQty;
        // 按配置决定是否拆分订单
        String inv_plan_order_settings = (String) ctx.getCfgValue(EnvCfgItem.INV_PLAN_ORDER_SETTINGS);
        // The loop body below runs once before its condition is checked, so a zero qty still
        // records one order number holding zero.
        if (StringUtils.equalsIgnoreCase(inv_plan_order_settings, "SINGLE")) {
            // 不拆分
           splitPoQty = qty;
        } else {
            // 按规划方案拆分
            splitPoQty = planTypeCalc.getSplitPoQty(qty);
        }
        // Example with batch 5 and qty 12: orders of 5, 5 and 2 are recorded. The last one takes
        // the remaining qty because the split size exceeds it. Under the SINGLE setting the split
        // equals qty, so one order is created.
        do {
            String poNum = MRPUtil.genPONum(ctx, String.valueOf(reqOrg));
            // 计划订单ID
            long id = ID.genLongId();
            poNoToPoId.put(poNum, id);
            poQty.add(poNum, splitPoQty.compareTo(qty) < 0 ? splitPoQty : qty);
            poMap.put(poNum, store);
            poToRowMap.put(poNum, requireData);
            qty = qty.subtract(splitPoQty);
        } while (qty.compareTo(BigDecimal.ZERO) > 0);
    }

    /**
     * 补充供给记录
     *
     * @param rsMapping 需求匹配信息
     * @param poSupply  需求减虚拟订单供应数量 = 被消化的库存
     * @param store     组织+物料+维度
     */
    private void addPoSupply(RSMapping rsMapping, Map<String, BigDecimal> poSupply, Store store) {
        // 这种情况下m/t一定是equal
        rsMapping.setMt(MatchType.EQUAL);
        // The consumed virtual orders now cover the shortfall, so the mapping is marked EQUAL and
        // its remaining requirement quantity is zero.
        rsMapping.setrQty(BigDecimal.ZERO);
        for (Map.Entry<String, BigDecimal> entry : poSupply.entrySet()) {
            BigDecimal qty = entry.getValue();
            String poNum = entry.getKey();
            // The order's source requirement supplies the supply date and the tracking, project,
            // supplier and auxiliary-property values. Each is null when the order has no source
            // requirement.
            RequireRowData rowData = poToRowMap.get(poNum);
            Long supplyDate = rowData == null ? null : rowData.getLong(RequireField.DATE.getName());
            // 构造订单
            SimplePlanOrder planOrder = new SimplePlanOrder();
            // The id is the one generated in createVirtualPo, so the planned order attached here
            // and the requirement built later in createPlanOrder share the same id.
            planOrder.setId(poNoToPoId.get(poNum) == null ? null : poNoToPoId.get(poNum).toString());
            planOrder.setNumber(poNum);
            planOrder.setQty(qty);
            planOrder.setSupplyDate(supplyDate);
            HashMap<String, Object> po = new HashMap<>();
            po.put("proorpurorg", store.org);
            po.put("tracknumber", rowData == null ? null : rowData.getValue(RequireField.TRACKNUMBER.getName()));
            po.put("project", rowData == null ? null : rowData.getValue(RequireField.PROJECTNUMBER.getName()));
            po.put("supplier", rowData == null ? null : rowData.getValue(RequireField.SUPPLIER.getName()));
            po.put("auxproperty", rowData == null ? null : rowData.getValue(RequireField.MATERIALFLEXPROPS.getName()));
            planOrder.setAuxProperty(po.get("auxproperty"));
            planOrder.setProductOrgUnit(store.org);
            planOrder.setTrackNumber(po.get("tracknumber"));
            planOrder.setProject(po.get("project"));
            planOrder.setSupplier(po.get("supplier"));
            // 计划范围取自需求
            planOrder.setPlanScope(rsMapping.getRequire().get(RequireField.PLANSCOPE.getName()));
            rsMapping.addPo(planOrder);
        }
    }

    // 是否受托加工件，目前始终为否
    private boolean isFabricatedPart(String org, String material) {
        // The guard using this in calcWithoutRequire therefore never blocks order creation.
        return false;
    }

    /**
     * 获取规划方案
     *
     * @param store 组织+物料+维度
     * @return 规划方案
     */
    private PlanTypeCalc getPlanTypeCalc(Store store) {
        // calcMap caches calculators per store. Because computeIfAbsent stores nothing when the
        // function returns null, stores without a calculator are evaluated again on each call, and
        // their exception fields are refreshed each time.
        return calcMap.computeIfAbsent(store, this::createPlanTypeCalc);
    }

    /**
     * 不按量匹配需求
     * 遍历供给是否满足再订货点或最大库存，小于再订货点或最大库存则创建虚拟计划订单
     */
    private void calcWithoutRequire() {
        // The first pass visits every dimension combination of the current material in a
        // requesting org. Stores that already have a cached calculator are skipped: they were
        // handled during demand processing, or earlier in this pass. The second pass orders the
        // gap for every store whose occupied supply stays at or below the threshold.
        Map<Store, Qty> storeQtyMap = new LinkedHashMap<>(16);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        List<Map<String, Long>> dimVals = mtToDimVals.get(curMt);
        DynamicObject unit = cacheDatas.reloadDataById("bd_material", curMt, "id,baseunit");
        // A missing material row leaves the unit as 0L.
        Long unitId = unit == null ? 0L : unit.getLong("baseunit_id");
        for (Map<String, Long> map : dimVals) {
            Map<String, Long> extendValMap = new HashMap<>(map);
            // The bos_org entry is taken out of the dimension map and becomes the store's org; the
            // remaining entries are the extended dimensions.
            Long org = extendValMap.remove("bos_org");
            if (ctx.getRequirorgs().contains(String.valueOf(org))) {
                Store store = new Store(org, curMt, unitId, extendValMap);
                if (!calcMap.containsKey(store)) {
                    // The Qty holder is created before the calculator check. Stores without a
                    // calculator therefore still get an entry, which the second loop skips.
                    Qty qty = storeQtyMap.computeIfAbsent(store, k-> new Qty());
                    PlanTypeCalc planTypeCalc = getPlanTypeCalc(store);
                    if (planTypeCalc == null) {
                        continue;
                    }
                    // The probe requirement, with index -1 and quantity one, is used for matching
                    // and period checks. It is also the key under which the occupied supplies are
                    // collected for calc.
                    RequireRowData require = createEmptyRequire(-1, store, null, BigDecimal.ONE);
                    Iterator<RowData> its = unMatchedSupplys.listIterator();
                    while (its.hasNext()) {
                        RowData supRow = its.next();
                        BigDecimal amt = supRow.getBigDecimal(DefaultField.SupplyField.QTY.getName());
                        if (amt != null && amt.compareTo(BigDecimal.ZERO) > 0) {
                            // The needed amount is recomputed from the running total for every
                            // supply. A null result means the store is already sufficient, and the
                            // rest of the list is skipped one row at a time.
                            BigDecimal rQty = planTypeCalc.getPlanOrderQty(BigDecimal.ZERO, qty.qty);
                            if (rQty == null) continue;
                            if (DataBalanceUtil.isMatch(ctx, require, supRow, r2s, false, cache) &&
                                    DataBalanceUtil.isInPeriod(require, supRow, ctx)) {
                                int balance = rQty.compareTo(amt);
                                // 计算调整建议
                                AdjustSuggestTable suggestTable = adjustSuggestTable(require, supRow);
                                if (suggestTable == null) continue;
                                List<RowData> supRows = unMatchedSupplysNeedOccupied.computeIfAbsent(require, k-> new ArrayList<>());
                                // When the supply fits within the needed amount, it is occupied
                                // whole and removed from the unmatched list. A larger supply is
                                // split by DataBalanceUtil with the surplus amt - rQty, and only
                                // the split-off row is counted. The original row stays in the
                                // list, so a later store can still use it.
                                if (balance >= 0) {
                                    // 供给不超过补货数量，整行占用
                                    DataBalanceUtil.lessOrEqualsDataBalance(ctx, supRow, suggestTable);
                                    qty.add(amt);
                                    supRows.add(supRow);
                                    its.remove();
                                } else {
                                    SupplymentDataTable stable = ctx.supplyDatas();
                                    // 供给多于补货数量，拆分供给行
                                    int idx = DataBalanceUtil.surplusDataBalance(ctx, supRow,
                                            suggestTable, stable,
                                            amt.subtract(rQty));
                                    if (idx >= 0) {
                                        // 拆分出的供给行
                                        RowData newSupply = stable.fetchRow(idx);
                                        qty.add(newSupply.getBigDecimal(DefaultField.SupplyField.QTY.getName()));
                                        supRows.add(newSupply);
                                    } else {
                                        // 无法拆分则整行占用
                                        qty.add(amt);
                                        supRows.add(supRow);
                                        its.remove();
                                    }
                                }
                                // balance <= 0 means this supply reached or exceeded the needed
                                // amount, so the scan for this store stops.
                                if (balance <= 0) {break;}
                            }
                        }
                    }
                }
            }
        }
        // Each short store gets its own PoQty, kept apart from poQtyMap. These orders therefore
        // never offset demand. They become requirement mappings through createPlanOrder(poList,
        // false).
        List<Tuple2<Store,PoQty>> poList = new ArrayList<>(8);
        PlanModel planModel = ctx.getService(PlanModel.class);
        for (Map.Entry<Store, Qty> entry : storeQtyMap.entrySet()) {
            Store key = entry.getKey();
            Qty qty = entry.getValue();
            PlanTypeCalc planTypeCalc = getPlanTypeCalc(key);
            if (planTypeCalc == null) {
                continue;
            }
            if (!planTypeCalc.isEnough(qty.qty)) {
                // 订货需求数量
                BigDecimal newQty = planTypeCalc.getPlanOrderQty(BigDecimal.ZERO, qty.qty);
                PoQty poQty = new PoQty(poToRowMap, ctx, cache, requireToSupplyCache);
                //受托加工件不生层次需求
                if (!isFabricatedPart(key.org.toString(), key.material.toString())){
                    createVirtualPo(planTypeCalc, newQty, key.org, poQty, key, null);
                }
                poList.add(new Tuple2<>(key,poQty));
            }
        }
        // 创建计划订单
        createPlanOrder(poList,false);
    }

    /**
     * Collects the demand stores in the order their first virtual order was created. It runs
     * before calcWithoutRequire, so poMap then holds only orders created from requirements.
     */
    private void createPlanOrder() {
        List<Tuple2<Store,PoQty>> list = new ArrayList<>(8);
        LinkedHashSet<Store> stores = new LinkedHashSet(this.poMap.values());
        for (Store store : stores) {
            PoQty poQty = poQtyMap.get(store);
            if (poQty != null) {
                list.add(new Tuple2<>(store,poQty));
            }
        }
        createPlanOrder(list,true);
    }

    /**
     * 创建计划订单
     */
    private void createPlanOrder(List<Tuple2<Store,PoQty>> poList,boolean fromRequire) {
        // i starts at the current size of the unvisited list. Only positions beyond that size are
        // updated, one per created mapping, with the order's full quantity as the requirement
        // quantity.
        List<RSMapping> rsMappings = ctx.calcBalanceDetails().getUnVisitedMappings();
        int i = rsMappings.size();
        for (Tuple2<Store,PoQty> entry : poList) {
            Store store = entry.t1;
            PoQty poQty = entry.t2;
            Map<String, BigDecimal> leftMap = poQty.left();
            // oriLeft holds each order's full created quantity, which consumption never reduces;
            // orders with no positive quantity are dropped. leftMap holds what is still
            // unconsumed. A fully consumed order is missing from it and counts as zero.
            for (Map.Entry<String, BigDecimal> ee : poQty.oriLeft().entrySet()) {
                String poNum = ee.getKey();
                BigDecimal allQty = ee.getValue();
                // Demand orders clone their source requirement, so tracking and dimension values
                // carry over. Orders created without demand have no source row, so a fresh
                // requirement is built from the store and the inventory-level entry.
                if (fromRequire) {
                    // 虚拟订单未被消化的数量
                    BigDecimal leftQty = leftMap.get(poNum);
                    leftQty = leftQty == null ? BigDecimal.ZERO : leftQty;
                    // 获取生成时候的依赖需求信息
                    RequireRowData requireRowData = poToRowMap.get(poNum);
                    RequireRowData clone = requireRowData.clone();
                    // 重置需求行索引
                    clone.setRowIdx(ctx.calcBalanceDetails().getNewRequireIndex());
                    // 按计划日期倒推。
                    handlePlanDate(clone, ctx);
                    // 无匹配的供给
                    List<RowData> supplys = new ArrayList<>(0);
                    // 因为供给库存不足，故为LESS
                    MatchType matchType = MatchType.LESS;
                    // 创建依赖
                    clone.update(RequireField.QTY.getName(), allQty);
                    // __INV_PO_QTY__ records the unconsumed part. For example, an order created
                    // for 20 of which 12 was drawn by later demand gets QTY 20 and __INV_PO_QTY__
                    // 8.
                    clone.update(DefaultField.RequireField.__INV_PO_QTY__.getName(), leftQty);
                    // 标识其为库存计算的需求。
                    clone.update(DefaultField.RequireField.__INVLEVEL_REQUIRE__.getName(), Boolean.TRUE);
                    clone.update(DefaultField.RequireField.__INVLEVEL_BILLNUMBER__.getName(), poNum);
                    clone.update(DefaultField.RequireField.__PO_ID__.getName(), poNoToPoId.get(poNum));
                    ctx.calcBalanceDetails().addMapping(clone, supplys, matchType);
                    if (rsMappings.size() > i) {
                        RSMapping rsMapping = rsMappings.get(i);
                        // req_qty按照库存规划计算结果分配
                        rsMapping.setrQty(allQty);
                        i++;
                    }
                } else {
                    // 创建计划订单以及依赖除了供给以外的数据。
                    RequireRowData require = createEmptyRequire(ctx.calcBalanceDetails().getNewRequireIndex(), store, poNum, allQty);
                    // 按计划日期倒推。
                    handlePlanDate(require, ctx);
                    // 无匹配的供给
                    List<RowData> supplys = new ArrayList<>(0);
                    // 因为供给库存不足，故为LESS
                    MatchType matchType = MatchType.LESS;
                    // 创建依赖
                    ctx.calcBalanceDetails().addMapping(require, supplys, matchType);
                    if (rsMappings.size() > i) {
                        RSMapping rsMapping = rsMappings.get(i);
                        // req_qty按照库存规划计算结果分配
                        rsMapping.setrQty(allQty);
                        i++;
                    }
                }
            }
        }
    }

    /**
     * 创建原始依赖需求
     */
    private RequireRowData createEmptyRequire(int idx,Store store, String poNum, BigDecimal rQty) {
        // Builds a requirement row from an empty array sized to the requirement table's columns.
        // It is filled first from the inventory-level entry, then by direct writes into the same
        // array for the fields shown below, then by InvPlanUtil. Callers pass idx -1 for probe
        // rows and a fresh requirement index for rows that become mappings.
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        PlanModel planModel = ctx.getService(PlanModel.class);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        RequirementDataTable requirementDataTable = ctx.requireDatas();
        Map<String,Integer> colIdx = requirementDataTable.getColIdx();
        Object[] obj = new Object[colIdx.size()];
        RequireRowData require = new RequireRowData(requirementDataTable.getSrcDatas(),idx,colIdx,obj);
        // Every caller first obtains a non-null plan calculator for the store, and
        // createPlanTypeCalc only returns one when this entry exists.
        InvLevelEntry invLevelEntry = invLevel.getEntry(store.org, store.material, new HashMap<>(store.extendValMap));
        HashMap<String, Object> info = InventoryModel.invToMap(invLevelEntry, store.org, store.material);
        HashMap<String, Object> requireMap = requireDataModel.infoToRequireMap(info);
        for (Map.Entry<String, Object> kk : requireMap.entrySet()) {
            require.update(kk.getKey(), kk.getValue());
        }
        // Plan scope comes from the org's priority relation. If none exists, an empty SupplyStruct
        // provides the default.
        SupplyStruct ss = planModel.getPriorityRelations().getOrDefault(store.org.toString(), new SupplyStruct());
        // 更新必要字段：物料、单位、组织、货主、需求数量、日期、计划范围
        obj[colIdx.get(RequireField.MATERIAL.getName())] = store.material;
        obj[colIdx.get(RequireField.BASEUNIT.getName())] = store.unit;
        obj[colIdx.get(RequireField.__INVLEVEL_REQUIRE__.getName())] = Boolean.TRUE;
        obj[colIdx.get(RequireField.__INVLEVEL_BILLNUMBER__.getName())] = poNum;
        obj[colIdx.get(RequireField.__PO_ID__.getName())] = poNoToPoId.get(poNum);
        // 组织
        obj[colIdx.get(RequireField.PRODUCTIONORGUNIT.getName())] = store.org;
        obj[colIdx.get(RequireField.SUPPLYORGUNIT.getName())] = store.org;
        obj[colIdx.get(RequireField.OWNER.getName())] = store.org;
        obj[colIdx.get(RequireField.QTY.getName())] = rQty;
        // Every date column is set to now, the normalized time taken when the step was
        // constructed. Callers then run handlePlanDate to recompute dates.
        obj[colIdx.get(RequireField.DATE.getName())] = now.getTime();
        obj[colIdx.get(RequireField.__ORIGIN_DEMAND_DATE__.getName())] = now.getTime();
        obj[colIdx.get(RequireField.TOP_REQUIRE_DATE.getName())] = now.getTime();
        obj[colIdx.get(RequireField.PLANSCOPE.getName())] = ss.getPlanScope();
        // Extended dimension columns take the inventory-level entry's values, not the store's
        // keys, so the row matches the entry that drove the calculation.
        Map<String,String> extendDimToColumn = InvPlanUtil.getExtendDimToColumn(ctx, 0);
        for (Map.Entry<String, String> entry : extendDimToColumn.entrySet()) {
            obj[colIdx.get(entry.getValue())] = invLevelEntry.getDimensionValue(entry.getKey());
        }
        //生产组织物料对应的物料信息
        Long mftId = MRPUtil.convert(obj[colIdx.get(RequireField.MATERIALMFTINFO.getName())], 0L);
        Object[] mftData;
        // If the row has no manufacturing-info id yet, the id is looked up by org and material.
        // Otherwise the cached record for the existing id is loaded.
        if (mftId <= 0) {
            mftData = cacheDatas.getMftData4OrgAndMaterial(store.org, store.material);
            mftId = MRPUtil.convert(mftData[7], 0L);

        } else {
            mftData = cacheDatas.getMftData4Id(mftId);
        }
        obj[colIdx.get(RequireField.MATERIALMFTINFO.getName())] = mftId;
        Long in_storage_org = store.org;
        Long in_storage_warehouse = 0L;
        Long in_storage_shipping = 0L;
        // The in-storage org, warehouse and shipping values default to the store's org, 0 and 0.
        // They are taken from the manufacturing record only when a positive id was found, and they
        // fill a column only if it is still null.
        if (mftId > 0) {
            in_storage_org = MRPUtil.convert(mftData[3], 0L);
            in_storage_warehouse = MRPUtil.convert(mftData[4], 0L);
            in_storage_shipping = MRPUtil.convert(mftData[5], 0L);
        }
        if (obj[colIdx.get(RequireField.IN_STORAGE_ORG.getName())] == null) {
            obj[colIdx.get(RequireField.IN_STORAGE_ORG.getName())] = in_storage_org;
        }
        if (obj[colIdx.get(RequireField.IN_STORAGE_WAREHOUSE.getName())] == null) {
            obj[colIdx.get(RequireField.IN_STORAGE_WAREHOUSE.getName())] = in_storage_warehouse;
        }
        if (obj[colIdx.get(RequireField.IN_STORAGE_SHIPPING.getName())] == null) {
            obj[colIdx.get(RequireField.IN_STORAGE_SHIPPING.getName())] = in_storage_shipping;
        }
        // 按库存水位更新需求字段
        InvPlanUtil.updateInvRequireFields(ctx, require, store.org, store.material, invLevelEntry);
        // Written after InvPlanUtil runs, so this column always ends up holding rQty.
        obj[colIdx.get(RequireField.__INV_PO_QTY__.getName())] = rQty;
        return require;
    }

    /**
     * Delegates date recalculation for the row to MRPUtil.calcDate; the second argument is always
     * null here.
     */
    private static void handlePlanDate(RequireRowData require, IMRPEnvProvider ctx) {
        MRPUtil.calcDate(require,null,ctx);
    }

    /**
     * 累加可用供给数量，必要时占用供给
     * @param supplys 后续需求匹配的供给
     * @param remainQty 已有的库存数量
     * @return 累加的供给数量
     */
    private BigDecimal getStoreQty(RequireRowData require, List<RowData> supplys, BigDecimal remainQty, PlanTypeCalc planTypeCalc, boolean isOccupy, boolean isOrgLastRequire) {
        // Adds eligible supply to remainQty until the plan calculator is satisfied, and returns
        // only the added part. For example, with remainQty 3 and matching supplies 4 and 6 against
        // a reorder point of 10, the result is 13 and the return value is 10.
        BigDecimal result = remainQty;
        LinkedList<RowData> allSupplys = new LinkedList<>();
        // 组织最后一个需求占用时只取未匹配的供给
        if (isOccupy && isOrgLastRequire) {
            allSupplys.addAll(unMatchedSupplys);
        } else {
            allSupplys.addAll(supplys);
            allSupplys.addAll(unMatchedSupplys);
        }
        // 可用的供给
        LinkedList<RowData> usableSups = new LinkedList<>();
        // Supplies are taken in list order and must match the requirement's fields and period;
        // non-positive quantities are ignored.
        for (RowData supply : allSupplys) {
            // 跳过新建的协同订单
            if (isNewCollaborate(supply)) continue;
            if (DataBalanceUtil.isMatch(ctx, require, supply, r2s, false, cache) &&
                    DataBalanceUtil.isInPeriod(require, supply, ctx)) {
                BigDecimal supQty = supply.getBigDecimal(DefaultField.SupplyField.QTY.getName());
                if (supQty != null && supQty.compareTo(BigDecimal.ZERO) > 0) {
                    result = result.add(supQty);
                    usableSups.add(supply);
                    if (planTypeCalc.isEnough(result)) {
                        break;
                    }
                }
            }
        }
        // Occupation happens only when isOccupy is set. If the found supply is still not enough,
        // it is occupied at once and result becomes the occupied total. If it is enough, the
        // requirement is parked per org and occupied later in calc.
        if (isOccupy &&!planTypeCalc.isEnough(result)) {
            result = requireOccupySupply(planTypeCalc, usableSups, require, remainQty);
        } else if (isOccupy && planTypeCalc.isEnough(result)) {
            // 记录该组织的最后一个需求，稍后占用供给
            Long org = require.getLong(RequireField.PRODUCTIONORGUNIT.getName());
            org2LastRequire.put(org, new OccupySupplyStruct(planTypeCalc, usableSups, remainQty, require));
        }
        return result.subtract(remainQty);
    }

    /**
     * Walks the candidate supplies, adding each to remainQty until the calculator is satisfied.
     * Unoccupied supplies go through occupySupplys and may count only their split-off part;
     * supplies already marked occupied still add their full quantity to the total.
     */
    private BigDecimal requireOccupySupply(PlanTypeCalc planTypeCalc, LinkedList<RowData> usableSups, RequireRowData require, BigDecimal remainQty) {
        BigDecimal result = remainQty;
        for (RowData supply : usableSups) {
            BigDecimal supQty = supply.getBigDecimal(DefaultField.SupplyField.QTY.getName());
            BigDecimal sQty = supQty;
            if (!isOccupied(supply)) {
                // 未占用的供给按需占用
                BigDecimal s = occupySupplys(planTypeCalc, result, supQty, require, supply);
                if (s != null) {
                    sQty = s;
                }
            }
            result = result.add(sQty);
            if (planTypeCalc.isEnough(result)) {
                break;
            }
        }
        return result;
    }

    /**
     * Holds what requireOccupySupply needs to run later for an org's last requirement: the
     * calculator, the candidate supplies, the starting stock and the requirement.
     */
    private static class OccupySupplyStruct {
        PlanTypeCalc planTypeCalc;
        LinkedList<RowData> usableSups;
        BigDecimal remainQty;
        RequireRowData require;

        public OccupySupplyStruct(PlanTypeCalc planTypeCalc, LinkedList<RowData> usableSups, BigDecimal remainQty, RequireRowData require) {
            this.planTypeCalc = planTypeCalc;
            this.usableSups = usableSups;
            this.remainQty = remainQty;
            this.require = require;
        }
    }

    /**
     * Filled by getStoreQty and drained in calc after all mappings are processed. It is keyed by
     * production org, so a later put for the same org replaces the earlier one.
     */
    private Map<Long, OccupySupplyStruct> org2LastRequire = new HashMap<>(2);

    /**
     * Occupies one supply for the requirement and returns the quantity to count. It returns null
     * when nothing is needed, when no adjust suggestion is produced, or when the supply is taken
     * whole; the caller then counts the full supply quantity. A split returns the split-off row's
     * quantity.
     */
    private BigDecimal occupySupplys(PlanTypeCalc planTypeCalc, BigDecimal result, BigDecimal supQty, RequireRowData require, RowData supply) {
        // 获得实际订单数量
        BigDecimal rQty = planTypeCalc.getPlanOrderQty(BigDecimal.ZERO, result);
        BigDecimal sQty = null;
        if (rQty == null) {
            return sQty;
        }
        // Example: the needed amount is 20. A supply of 15 is occupied whole; a supply of 30 is
        // split with a surplus of 10 passed to surplusDataBalance.
        int balance = rQty.compareTo(supQty);
        // 计算调整建议
        AdjustSuggestTable suggestTable = adjustSuggestTable(require, supply);
        if (suggestTable == null) {
            return sQty;
        }
        // Occupied rows are grouped by requirement. calc later turns each group into one EQUAL
        // mapping with exception number 98.
        List<RowData> supRows = unMatchedSupplysNeedOccupied.computeIfAbsent(require, k-> new ArrayList<>());
        if (balance >= 0) {
            // 供给不超过补货数量，整行占用
            DataBalanceUtil.lessOrEqualsDataBalance(ctx, supply, suggestTable);
            supRows.add(supply);
            unMatchedSupplys.remove(supply);
        } else {
            SupplymentDataTable stable = ctx.supplyDatas();
            // 供给多于补货数量，拆分供给行
            int idx = DataBalanceUtil.surplusDataBalance(ctx, supply,
                    suggestTable, stable,
                    supQty.subtract(rQty));
            // A negative index means no row was split off, so the whole supply is occupied
            // instead. After a split, the original row stays in unMatchedSupplys.
            if (idx >= 0) {
                // 拆分出的供给行
                RowData newSupply = stable.fetchRow(idx);
                supRows.add(newSupply);
                sQty = newSupply.getBigDecimal(DefaultField.SupplyField.QTY.getName());
            } else {
                // 无法拆分则整行占用
                supRows.add(supply);
                unMatchedSupplys.remove(supply);
            }
        }
        return sQty;
    }

    /**
     * 收集未占用的供给并排序
     */
    private void initSupplyStore() {
        // With no supply table, nothing is collected and every later scan sees an empty list.
        SupplymentDataTable supTable = ctx.supplyDatas();
        if (supTable == null) return;
        for (int i = 0; i < supTable.size().intValue(); i++) {
            RowData supply = supTable.fetchRow(i);
            if (!isOccupied(supply)) {
                unMatchedSupplys.add(supply);
            }
        }
        // The comparator's order decides which supplies every later scan reaches first, and
        // therefore which ones get occupied.
        unMatchedSupplys.sort(new SupplyDataSortComparator());
    }

    /**
     * A supply counts as occupied when its occupied flag is true, when its exception number
     * contains 96, 97 or 90 or MRPUtil.removeException accepts it, or when its replace flag is
     * true.
     */
    private boolean isOccupied(RowData supply) {
        Object isLocked = supply.getValue(SupplyField.__IS_OCCUPIED__.name());
        Object isReplace = supply.getValue(SupplyField.__IS_REPLACE__.getName());
        if (isLocked != null && ((Boolean)isLocked)) {
            return true;
        }
        Object value = supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName());
        if (value != null) {
            String val = String.valueOf(value);
            if (val.contains("96")
                    || val.contains("97")
                    || val.contains("90")
                    || MRPUtil.removeException(val)) {
                return true;
            }
        }
        return (isReplace!=null && (Boolean)isReplace);
    }

    /**
     * Returns the localized step name.
     */
    public String getDesc() {
        return ResManager.loadKDString("库存计划计算", "MRPInventoryPlanStep_4", "mmc-mrp-mservice-calcnode" , new Object[]{});
    }

    /**
     * Running virtual-order balance for one store. map holds each order number's unconsumed
     * quantity and oriMap its created total. billToRowMap is the step's shared
     * number→source-requirement map, so consumption and totals only count orders whose source
     * requirement matches the requirement asking.
     */
    private static class PoQty {
        final Map<String, Qty> map = new LinkedHashMap<>(8);

        final Map<String, Qty> oriMap = new LinkedHashMap<>(8);

        final Map<String, RequireRowData> billToRowMap;

        final IMRPEnvProvider ctx;

        final Map<String, Set<String>> orgToBills = new HashMap<>(8);

        final Map<Integer, Boolean> cache;

        final Map<Integer, RowData> requireToSupplyCache;

        protected PoQty(Map<String, RequireRowData> billToRowMap, IMRPEnvProvider ctx, Map<Integer, Boolean> cache, Map<Integer, RowData> requireToSupplyCache) {
            this.billToRowMap = billToRowMap;
            this.ctx = ctx;
            this.cache = cache;
            this.requireToSupplyCache = requireToSupplyCache;
        }

        /**
         * Adds to both the remaining and the created totals, so a number added twice accumulates
         * in each.
         */
        protected void add(String number, BigDecimal qty) {
            map.computeIfAbsent(number, k -> new Qty()).add(qty);
            oriMap.computeIfAbsent(number, k -> new Qty()).add(qty);
        }

        /**
         * Same as add(number, qty) but also indexes the number under an org in orgToBills.
         */
        protected void add(String number, BigDecimal qty, String org) {
            map.computeIfAbsent(number, k -> new Qty()).add(qty);
            oriMap.computeIfAbsent(number, k -> new Qty()).add(qty);

            orgToBills.computeIfAbsent(org, k -> new HashSet<>()).add(number);
        }

        /**
         * Draws qty from matching orders in creation order. An order that is used up is removed
         * from map, but its oriMap total stays. Example: orders A=15 and B=5, drawing 18, gives
         * A→15 (A removed) and B→3 (B left at 2). When matching orders hold less than qty, the
         * result simply totals less.
         */
        protected Map<String, BigDecimal> subtract(BigDecimal qty, RequireRowData requireData) {
            Map<String, BigDecimal> result = new LinkedHashMap<>(8);
            Qty left = new Qty(qty);
            Iterator<Map.Entry<String, Qty>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Qty> next = iterator.next();
                Qty value = next.getValue();
                RequireRowData require = billToRowMap.get(next.getKey());
                // Orders without a source requirement, or whose derived supply fails field
                // matching against requireData, are skipped.
                if (require == null || isNoMatch(requireData, require, ctx, next.getKey())) {
                    continue;
                }
                if (left.compare(value) <= 0) {
                    result.put(next.getKey(), left.qty);
                    value.subtract(left.qty);
                    break;
                } else {
                    result.put(next.getKey(), value.qty);
                    left.subtract(value.qty);
                    iterator.remove();
                }
            }
            return result;
        }

        /**
         * Converts the order's source requirement into a supply row, carrying the order number and
         * recalculated dates, and checks it against the asking requirement with the same field
         * mapping used elsewhere. The converted row is cached under the source requirement's
         * hashCode, so later orders from the same requirement reuse the first row built.
         */
        boolean isNoMatch(RequireRowData requireData, RequireRowData supplyRequire, IMRPEnvProvider ctx, String billNo) {
            RowData supply = requireToSupplyCache.get(supplyRequire.hashCode());
            if (supply == null) {
                RequireRowData clone = supplyRequire.clone();
                clone.update(RequireField.__INVLEVEL_BILLNUMBER__.getName(), billNo);
                handlePlanDate(clone, ctx);
                supply = DataMatchUtils.requireToSupply(ctx, clone);
                requireToSupplyCache.put(supplyRequire.hashCode(), supply);
            }
            return !DataBalanceUtil.isMatch(ctx, requireData, supply, ctx.r2s(), false, cache);
        }

        /**
         * Total unconsumed quantity of the orders that match the given requirement; it is zero
         * when none match.
         */
        protected BigDecimal qty(RequireRowData requireData) {
            BigDecimal result = BigDecimal.ZERO;
            for (Map.Entry<String, Qty> next : map.entrySet() ) {
                Qty qty = next.getValue();
                RequireRowData require = billToRowMap.get(next.getKey());
                if (require != null && !isNoMatch(requireData, require, ctx, next.getKey())) {
                    result = result.add(qty.qty);
                }
            }
            return result;
        }

        protected Map<String, BigDecimal> left() {
            return _left(map);
        }

        protected Map<String, BigDecimal> oriLeft() {
            return _left(oriMap);
        }

        /**
         * Keeps only entries with a positive quantity, in insertion order.
         */
        Map<String, BigDecimal> _left(Map<String, Qty> map) {
            Map<String, BigDecimal> result = new LinkedHashMap<>(8);
            for (Map.Entry<String, Qty> entry : map.entrySet()) {
                Qty value = entry.getValue();
                if (value.qty.compareTo(BigDecimal.ZERO) > 0) {
                    result.put(entry.getKey(), value.qty);
                }
            }
            return result;
        }

        boolean isEmpty() {
            return map.isEmpty();
        }
    }

    /**
     * Mutable BigDecimal holder. It lets map values and per-store totals be updated in place
     * without re-putting them.
     */
    private static class Qty {
        BigDecimal qty;

        Qty() {
            qty = BigDecimal.ZERO;
        }

        Qty(BigDecimal qty) {
            this.qty = qty;
        }

        void add(BigDecimal b) {
            qty = qty.add(b);
        }

        void subtract(BigDecimal b) {
            this.qty = qty.subtract(b);
        }

        @Override
        public String toString() {
            return this.qty.toString();
        }

        public int compare(Qty other) {
            return qty.compareTo(other.qty);
        }
    }

    /**
     * Key for the per-store maps. equals and hashCode use org, material and the extended dimension
     * values only, so unit and the exception fields do not affect lookups. extendValMap must not
     * be null, because both methods read it.
     */
    private static class Store {
        private Long org;
        private Long material;
        private Long unit;
        private Map<String, Long> extendValMap;
        private String exception;
        private String expCode;

        Store(Object org, Object material) {
            this.org = (Long) DataType.convertValue(DataType.LongType, org);
            this.material = (Long) DataType.convertValue(DataType.LongType, material);
        }

        Store(Object org, Object material, Object unit) {
            this(org, material);
            this.unit = (Long) DataType.convertValue(DataType.LongType, unit);
        }

        Store(Object org, Object material, Object unit, Map<String, Long> extendValMap) {
            this(org, material,unit);
            this.extendValMap = extendValMap;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Store store = (Store) o;
            if (!Objects.equals(org, store.org)
                    || !Objects.equals(material, store.material)) {
                return false;
            }
            // Equal sizes plus a value check for every key of this map means both maps hold
            // exactly the same key–value pairs.
            if (extendValMap.size() != store.extendValMap.size()) return false;
            for (Map.Entry<String, Long> entry : extendValMap.entrySet()) {
                if (!Objects.equals(entry.getValue(), store.extendValMap.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Sorting the keys first makes the hash independent of the map's iteration order,
            // consistent with equals.
            List<String> keys = new ArrayList<>(extendValMap.keySet());
            keys.sort(String::compareTo);

            List<Long> vals = new ArrayList<>(keys.size());
            for (String key : keys) {
                vals.add(extendValMap.get(key));
            }
            return Objects.hash(org, material, vals);
        }
    }

    /**
     * Reorder-point plan: stock is sufficient only above the reorder point (or at it when equality
     * is allowed). Shortfalls are ordered in whole economic batches, and orders are split into
     * batch-sized pieces.
     */
    private static class ReorderPoint implements PlanTypeCalc {
        /**
         * 再订货点
         */
        BigDecimal point;

        /**
         * 经济批量
         */
        BigDecimal batch;

        boolean lessOrEqualRestock;

        ReorderPoint(InvLevelEntry entry, boolean lessOrEqualRestock) {
            this.point = entry.getReorder();
            this.batch = entry.getEcoBatch();
            this.lessOrEqualRestock = lessOrEqualRestock;
        }

        /**
         * Rounds shortfall + point up to a multiple of batch and adds one more batch if that still
         * leaves stock not above the point. Example: point 10, batch 5, shortfall 5 gives 15, and
         * 15 - 5 = 10 is not above 10, so 20 is returned.
         */
        private BigDecimal getPlanOrderQty(BigDecimal rQty) {
            BigDecimal newQty = rQty.add(point);
            BigDecimal multiply = newQty.divide(batch, 0, BigDecimal.ROUND_CEILING).multiply(batch);
            if (isEnough(multiply.subtract(rQty))) {
                return multiply;
            } else {
                return multiply.add(batch);
            }
        }

        /**
         * 获取虚拟计划订单数量
         */
        @Override
        public BigDecimal getPlanOrderQty(BigDecimal rQty, BigDecimal remainQty) {
            // left is the stock after meeting rQty; the shortfall passed on is its negation. It
            // returns null when left is already sufficient.
            BigDecimal left = remainQty.subtract(rQty);
            if (!isEnough(left)) {
                return getPlanOrderQty(left.negate());
            }
            return null;
        }

        @Override
        public boolean isEnough(BigDecimal poQty) {
            return poQty.compareTo(point) > 0 ||
                    (!lessOrEqualRestock && poQty.compareTo(point) == 0);
        }

        @Override
        public BigDecimal getSplitPoQty(BigDecimal poQty) {
            // Orders of at least one batch are split into batch-sized pieces; smaller orders stay
            // whole.
            if (batch.compareTo(poQty) > 0) {
                return poQty;
            }
            return batch;
        }
    }

    /**
     * Max/min plan: stock is sufficient above the minimum (or at it when equality is allowed).
     * Otherwise the order brings stock back up to the maximum, and orders are never split.
     */
    private static class MaxMinInventory implements PlanTypeCalc {
        /**
         * 最大值
         */
        BigDecimal max;

        /**
         * 最小值
         */
        BigDecimal min;

        boolean lessOrEqualRestock;


        MaxMinInventory(InvLevelEntry entry, boolean lessOrEqualRestock) {
            this.min = entry.getMin();
            this.max = entry.getMax();
            this.lessOrEqualRestock = lessOrEqualRestock;
        }

        @Override
        public BigDecimal getPlanOrderQty(BigDecimal rQty, BigDecimal remainQty) {
            // Example: min 10, max 50, remaining stock 3 and rQty 8 give left -5, so 55 is
            // ordered, covering the demand and refilling to the maximum.
            BigDecimal left = remainQty.subtract(rQty);
            if (isEnough(left)) {
                return null;
            } else {
                return max.subtract(left);
            }
        }

        @Override
        public boolean isEnough(BigDecimal poQty) {
            return poQty.compareTo(min) > 0 ||
                    (!lessOrEqualRestock && poQty.compareTo(min) == 0);
        }

        @Override
        public BigDecimal getSplitPoQty(BigDecimal poQty) {
            return poQty;
        }
    }

    /**
     * Threshold logic shared by both plan types. getPlanOrderQty returns null when stock after
     * rQty is sufficient, and callers treat null as 'create no order'.
     */
    private interface PlanTypeCalc {
        /**
         * 根据需求数量和可用库存计算补充数量
         */
        BigDecimal getPlanOrderQty(BigDecimal rQty, BigDecimal remainQty);

        /**
         * 库存是否充足
         */
        boolean isEnough(BigDecimal poQty);

        /**
         * 拆分订单计算
         */
        BigDecimal getSplitPoQty(BigDecimal poQty);
    }

}
