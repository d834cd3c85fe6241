package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

/*
 * 
 * 集中平衡引擎
 * 
 */
public class MRPDataBalanceResolver implements IEventResolver {
	
	
	protected int llc;
	protected String materialId;
	protected SupplymentDataTable supplyTbl;
	protected IMRPEnvProvider ctx;
	protected MRPEvent event;
	protected PlanOrderCreateResult result;
	
	/**
	 * Keyed by material and supply org joined with 0x01. Used when a supply row carries no
	 * material attribute.
	 */
	protected Map<String, Integer> midAndOrg2mAttr = new HashMap<>(2);
	
	/**
	 * 计划物料，材料id与计划量映射表
	 */
	protected Map<String, Map<Long, BigDecimal>> mid2billIdQtys = new HashMap<>(2);
	
    /**
     * 以供给的日期和供给组织计算需求的订单日期，计算后还原需求的日期和供给组织
     * @param require 需求行
     * @param supply 供给行
     */
    private void calcOrderDate(RequireRowData require, RowData supply) {
    	// The requirement's own date and supply org are swapped out only for the duration of
    	// calcDate, then restored. calcDate then works from the supply's date, org and quantity.
    	// The start and end dates are cleared so they are recomputed, and they keep the newly
    	// computed values after the restore.
    	Long date = (Long)require.getValue(DefaultField.RequireField.DATE.getName());
    	Long supplyDate = (Long)supply.getValue(DefaultField.SupplyField.DATE.getName());
    	require.update(DefaultField.RequireField.DATE.getName(), supplyDate);
    	require.update(DefaultField.RequireField.__END_DATE__.getName(), null);
    	require.update(DefaultField.RequireField.__START_DATE__.getName(), null);
    	String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
    	require.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
    	MRPUtil.calcDate(require, MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO), ctx);
    	require.update(DefaultField.RequireField.DATE.getName(), date);
    	require.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), supplyOrgId);
    }
    
    /**
     * 保存的明细数量
     */
    private int detailCnt = 0;
    /**
     * 分批处理的批次，从0开始
     */
    private int savedBatchCnt = 0;
    
   
    private void addDetails(List<Map<String,Object>> details, HashMap<String,Object> entry) {
    	String mid = MRPUtil.convert(entry.get("material"), ""); //材料ID
    	BigDecimal requireQty = MRPUtil.convert(entry.get("demandqty"), BigDecimal.ZERO); //需求量
		BigDecimal supplyQty = MRPUtil.convert(entry.get("supplyqty"), BigDecimal.ZERO); //供给量
		// Only details within the quantity limit are counted and kept. Otherwise the error reports
		// the larger of the two quantities.
		if (!MRPUtil.isExceededQty(requireQty) && !MRPUtil.isExceededQty(supplyQty)) {
			this.detailCnt++;
			details.add(entry);
			/*
			 * 按拆分进行批量保存明细
			 */
			String detailSaveMode = (String)ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
			if ("BY_SPLIT".equals(detailSaveMode)) {
				int batch = this.getDetailSaveBatch();
				// In BY_SPLIT mode the list is flushed every batch entries with a batch index that
				// starts at 0. With batch 5000, the 5000th detail writes index 0 and clears the
				// list. Entries past the last full batch stay in details.
				if (detailCnt % batch == 0) {
					MRPCacheManager.getInst().setMaterialDetails2(ctx, this.materialId, details, batch, this.savedBatchCnt++);
					details.clear();
				}
			}
		}
		else {
			String[] strings = ctx.getMaterialDataById(mid);
			throw new MRPBizException(Errors.getDetailExceededQtyError(), 
							new Object[] {
								strings[0],
								entry.get("billno"),
								entry.get("billentryseq"),
								(requireQty.compareTo(supplyQty)>=0?requireQty.toPlainString():supplyQty.toPlainString())
							});
		}
    }
    
    /**
     * 批量保存明细的批次数
     * @return 配置的批次数，未配置或不大于0时为5000
     */
    private int getDetailSaveBatch() {
    	// A configured value of zero or less falls back to 5000.
    	int batch = (int)ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_BATCH);
    	if (batch <= 0)
    		batch = 5000;
    	return batch;
    }

    protected String getPoNum(SimplePlanOrder spo, int mAttr) {
    	// Only purchased parts can be renumbered through the result's number map. Every other case
    	// keeps the plan order's own number.
    	if (mAttr != MaterialAttribute.PURCHASEDPART.getValue()) {
			return spo.getNumber();
		}
		if (this.result.getNumMap().isEmpty()) {
			return spo.getNumber();
		}
		// String.valueOf turns a missing mapping into the text "null", which is why that text is
		// checked below.
		String num = String.valueOf(this.result.getNumMap().get(spo.getNumber()));
		if (num == null || "null".equalsIgnoreCase(num)) {
			return spo.getNumber();
		}
		return num;
    }
    
    /**
     * 取消所有未锁定的供给
     * @param details 缓存明细数据
     * @return 手工创建的计划件供给
     */
    protected List<RowData> cancelSupplys(List<Map<String,Object>> details) {
    	//获取MRP引擎供给表数据
    	SupplymentDataTable supplys = this.ctx.supplyDatas();
		//获取MRP引擎需求表数据
    	RequireDataModel requireDataModel = (RequireDataModel) this.ctx.getService(RequireDataModel.class);
    	//创建用于集合存储RowData的集合cops
    	List<RowData> cops = new ArrayList<>(16);
    	CacheDatas cacheDatas = (CacheDatas) this.ctx.getService(CacheDatas.class);
    	//缓存中判断是否是据单计划模式
    	boolean isSelectBillPlan = cacheDatas.isSelectBillPlan();
    	Map<String, Map<Long, BigDecimal>> mid2billQtyRatio = new HashMap<>(this.mid2billIdQtys.size());
    	Map<String, Map<Long, BigDecimal>> mid2billCancelQty = new HashMap<>(this.mid2billIdQtys.size());
    	// size() is read on every pass, so rows filled in by a split during the loop are also
    	// visited if fill adds them to this table.
    	for (int i=0; i<supplys.size(); i++) {
    		//获取需要处理的供给行
    		RowData supply = supplys.fetchRow(i);
    		Object isLocked = supply.getValue(DefaultField.SupplyField.__IS_OCCUPIED__.name());
    		Object isReplace = supply.getValue(DefaultField.SupplyField.__IS_REPLACE__.getName());
    		String modelID = (String) supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName());
    		BillSplitStrategy ajustType = ctx.strategys().getOrDefault(modelID, BillSplitStrategy.PART);// 整单调整策略
    		
    		Object isManualCop = supply.getValue(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName());
    		// 获取供给库存层计划扣减标识
    		Boolean invLevelOccupied = (Boolean) MRPUtil.convert(supply.getValue(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()), Boolean.FALSE);
    		// 判断是否是新创建的供给单据
    		boolean isPoSup = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
    		// Newly created supply bills produce no cancellation detail at all.
    		if (!isPoSup) {
    			// Manually created planned-part supplies are returned instead of cancelled. Their
    			// flag is cleared in both the row and the table so a later pass does not see it.
    			if (isManualCop != null && (boolean)isManualCop) {// 手工创建的计划件数据
    				cops.add(supply);
    				// 在取消创建供给行的时候，去掉手工创建标识
    				supply.update(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName(),null);
    				supplys.updateValue(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName(), i,null);
    			} else {
    				Long billId = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), 0l);
    				Long billEntryId =  MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), 0l);
    				// Without an entry ID the bill ID is used, so the key still matches the
    				// reservation map built the same way.
    				if (billEntryId <= 0) { //无分录ID时以单据ID代替
    					billEntryId = billId;
    				}
    				String key = String.format("%s-%s", billId, billEntryId);
    				//获取MRP引擎中缓存的供应占用数据
    				ReserveData reserveData = supplyTbl.getS2Reserve().get(key);
    				if (null != reserveData) {
    					// The surplus is recalculated before subReserveQty so the subtraction
    					// starts from the current reservation state.
    					reserveData.calculateSupplySurplusQty();
    				}
    				
    				if (!((isLocked != null && (Boolean)isLocked) || (isReplace != null && (Boolean)isReplace))) { //未锁定且非替代
						//缓存过占用的数据，则进行浮动占用的计算
						if (null != reserveData && reserveData.getAllQty().compareTo(BigDecimal.ZERO) > 0) {//有占用的供应： 校验是否需要减少供应占用
							BigDecimal qty = supply.getBigDecimal(DefaultField.SupplyField.QTY.getName()) ;//供给数
							BigDecimal surplusQty = reserveData.subReserveQty(qty); //占用的供应需减去当前供应的部分数
							// When the occupation covers this supply, its quantity is zeroed and
							// no detail is written. Otherwise only the shortfall is left to
							// cancel. For example, with a remainder of -5 after subtracting a
							// supply of 15, the supply quantity becomes 5.
							if (surplusQty.compareTo(BigDecimal.ZERO) >= 0) { //占用的数量不小于供应，当前供应不调整
								supply.update(DefaultField.SupplyField.QTY.getName(), BigDecimal.ZERO);
								//不进行任何处理
								continue;
							} else { //占用的数量不够供应扣减，当前供应需减去不足部分
								qty = surplusQty.negate();
								supply.update(DefaultField.SupplyField.QTY.getName(), qty);
							}
						} 
    				
	    				HashMap<String, Object> entry = new HashMap<>();
	    				entry.put("material", supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));//物料
	    				entry.put("configuredcode", supply.getValue(DefaultField.SupplyField.CONFIGUREDCODE.getName()));
	    				
	    				BillAdjustStrategy adjustStrategy = BillAdjustStrategy.CANCEL;//默认取消
	    				/*
						 * 此供给是扣减了需求的库存层供给，需重置对应的需求值并且输出调整建议为不调整
						 * <b>关联功能：库存层计划 </b><br>
						 */
						if (Boolean.TRUE.equals(invLevelOccupied)) {
							String invRequireKey = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__INV_REQUIRE_KEY_.getName()), "");
							// 获取库存层计划出产生的需求数据
							RequireRowData requireRowData = ctx.getInvPlanKey2Require().get(invRequireKey);
							// 缓存的库存层计划扣减的供给数据
							Map<String, BigDecimal> supplyQtyMap = ctx.getSupplyOccupyQty().get(invRequireKey);
							// 保存差异数量
							if (requireRowData != null && supplyQtyMap != null) {
								String sk = String.format("%s-%s", supply.getValue(DefaultField.SupplyField.BILLID.getName()), supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()));
								BigDecimal qty = supplyQtyMap.getOrDefault(sk, BigDecimal.ZERO);
								// 如果之前已有占用
								if (qty.compareTo(BigDecimal.ZERO) > 0) {
									BigDecimal sQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO); // 供给量
									// 如果原始供给数量大于占用数量，则对供给进行拆分出
									if (qty.compareTo(sQty) < 0) {
										// Only the part above the occupied quantity is split off.
										// Its inventory-level flag is cleared so the split row is
										// not handled as occupied.
										RowData split = supplys.split(supply, sQty.subtract(qty), ctx);
										split.update(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName(), null);
										supplys.fill(split);
									}
									// Stores occupied minus supplied. This goes negative when the
									// supply exceeds the occupation: 8 occupied and 10 supplied
									// stores -2.
									supplyQtyMap.put(sk, qty.subtract(sQty));
								}
								putRequireDetail(this.ctx, entry, requireRowData, false, this.llc);
								entry.put("demandqty", supply.getValue(DefaultField.SupplyField.QTY.getName()));
							}
							// Inventory-level occupied supplies always get no adjustment, even
							// when no matching requirement or occupation map is found.
							adjustStrategy = BillAdjustStrategy.NONE;
							markInvLevelRequireOccupySupply(supply);
						} 
	    				putSupplyDetail(this.ctx, entry, supply, this.llc);
	    				
	    				entry.put("adjustsuggest", adjustStrategy.getAlias());
	    				entry.put("eventid", this.event.getEventId());
	    				entry.put("resolverip", AbstractMRPRunner.getIP());
	    				
	    				boolean isRecordOOR = ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
	    				
	    				// 处理【库存数据】超出计算范围的异常，不允许直接输出调整建议
	    				boolean isRemoveStorageSupply = isRemoveStorageSupply(supply);
	    				if (isRemoveStorageSupply) {
	    					String exceptionMsg = ResManager.loadKDString("\u5e93\u5b58\u6570\u636e\u8d85\u51fa\u8ba1\u7b97\u8303\u56f4", "MRPDataBalanceResolver_6", "mmc-mrp-mservice-calcnode", new Object[] {});
	    					String exceptionNumber = "103";
	    					exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
	    					exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
	    					supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), exceptionNumber);
	    					supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), exceptionMsg);
	    				}
	    				
	    				// A supply carrying an exception number produces a detail only when the
	    				// out-of-range strategy records exception tags.
	    				if (!MRPUtil.hasExceptionSupply(String.valueOf(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()))) || isRecordOOR) {
			    			// The key joins material and supply org with a 0x01 separator,
			    			// matching the keys of midAndOrg2mAttr. The attribute map is consulted
			    			// only when the row has no attribute or has OTHER.
			    			String supplyKey = String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName())) + (char)0x01 + String.valueOf(supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
			    			Integer mAttr = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.MATERIALATTR.getName()), Integer.valueOf(MaterialAttribute.OTHER.getValue()));
			    			if (mAttr == null || MaterialAttribute.OTHER.getValue() == mAttr) { //供给行中未传
			    				mAttr = this.midAndOrg2mAttr.getOrDefault(supplyKey, MaterialAttribute.OTHER.getValue());
			    			}
			    			
			    			entry.put("materialattr", mAttr); //物料属性
			    			
			    			entry.put("sexpnumber", supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName())); //异常编号
			    			entry.put("sexpmsg", supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName())); //异常信息
			    			if (!entry.containsKey("ismerge")) {
			    				entry.put("ismerge", 0);
			    			}
			    			//整单调整或不调整策略下的富余供应不调整
			    			Object tmp = supply.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
			    			// Under whole or no-adjust strategies, a supply flagged by whole
			    			// adjustment is forced to no adjustment and gets exception number 99
			    			// appended.
			    			if (tmp != null && (BillSplitStrategy.WHOLE == ajustType || BillSplitStrategy.NONE == ajustType)) {
			    				boolean isCancel = MRPUtil.convert(tmp, false);
			    				if ( isCancel) {
			    					String exceptionMsg = BillSplitStrategy.WHOLE == ajustType ? ResManager.loadKDString("\u6574\u5355\u8c03\u6574\u7b56\u7565\uff0c\u4e0d\u8c03\u6574\u7684\u4f9b\u5e94\u5bcc\u4f59\u91cf", "MRPDataBalanceResolver_8", "mmc-mrp-mservice-calcnode", new Object[] {}) : ResManager.loadKDString("\u8c03\u6574\u7b56\u7565\u4e3a\u4e0d\u8c03\u6574\uff0c\u5bcc\u4f59\u4f9b\u5e94\u4e0d\u4ea7\u751f\u8c03\u6574\u5efa\u8bae", "MRPDataBalanceResolver_9", "mmc-mrp-mservice-calcnode", new Object[] {});
			    					String exceptionNumber = "99"; //不进行调整
			    					exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
			    					exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
			    					 
			    					entry.put("sexpnumber", exceptionNumber);//异常编号
			    					entry.put("sexpmsg", exceptionMsg);//异常信息
			    					entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
			    				}
			    			}
			    			 
			    			 //浮动供应计划范围处理
			    			 if (BillAdjustStrategy.CANCEL.getAlias().equals(entry.get("adjustsuggest"))) {
			    				entry.put("adjustqty", entry.get("originsupplyqty"));
			    				Long supplyScope = MRPUtil.convert(entry.get("supplyplanscope"), 0L);
								if (supplyScope <= 0) {
									PlanModel planModel = (PlanModel) this.ctx.getService(PlanModel.class);
									String material = String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName())); //材料：当前的供应物料
				        			Long supplyOrg = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()), 0L);
				        			String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(supplyOrg.toString(), material);
				        			
				        			SupplyStruct ss = planModel.getPriorityRelations().getOrDefault(supplyOrg.toString(), new SupplyStruct());
				        			supplyScope = DataBalanceUtil.getSupplyPlanScope(ctx, ss, supplyOrg, material, true, cacheKey, supply);
									entry.put("supplyplanscope", supplyScope);
									//需要将调整建议更新到供应数据中和供应数据绑定，便于调整量计算
									supply.update(DefaultField.SupplyField.DYNAMIC_PLANSCOPE.getName(), supplyScope);
								}
			    			 }
			    			 
			    			 addDetails(details, entry);
			    			/*
		        			 * 据单计划模式下，累计已记录单据的取消数量
		        			 */
		        			if(isSelectBillPlan) {
		        				Map<Long, BigDecimal> billQtyMap = this.mid2billIdQtys.get(String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName())));
		        				Long supplyIDKey = getSupplyKey(supply);
		        				if(billQtyMap != null && billQtyMap.get(supplyIDKey) != null) {
		        					Map<Long, BigDecimal> billCancelQtyMap = mid2billCancelQty.computeIfAbsent(String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName())), k -> new HashMap<>(16));
		        					BigDecimal cancelQty = billCancelQtyMap.getOrDefault(supplyIDKey, BigDecimal.ZERO);
		        					cancelQty = cancelQty.add(MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO));
		        					billCancelQtyMap.put(supplyIDKey, cancelQty);
		        				}
		        			}
	    				}
	    				
    				}
    			}
    		} 
    	}
    	
    	/*
    	 * 计算各单据计划量占计划量与取消量之和的比例，并写入缓存
    	 */
    	
    	for (Map.Entry<String, Map<Long, BigDecimal>> entry : this.mid2billIdQtys.entrySet()) {
    		Map<Long, BigDecimal> billQtyMap = entry.getValue();
    		// A bill with no recorded cancellation gets a ratio of 1 when its planned quantity is
    		// positive.
    		Map<Long, BigDecimal> billCancelQtyMap = mid2billCancelQty.getOrDefault(entry.getKey(), new HashMap<>(0));
    		Map<Long, BigDecimal> billQtyRatioMap = mid2billQtyRatio.computeIfAbsent(entry.getKey(), k -> new HashMap<>(billQtyMap.size()));
    		for (Map.Entry<Long, BigDecimal> e : billQtyMap.entrySet()) {
    			// The ratio is planned / (planned + cancelled), kept to 10 decimals. For example,
    			// 30 planned and 10 cancelled gives 0.75. A sum of zero or less is skipped, which
    			// avoids dividing by zero.
    			BigDecimal sumQty = e.getValue().add(billCancelQtyMap.getOrDefault(e.getKey(), BigDecimal.ZERO));
    			if(sumQty.compareTo(BigDecimal.ZERO) > 0) {
        			BigDecimal ratio = e.getValue().divide(sumQty, 10, RoundingMode.HALF_DOWN);
        			billQtyRatioMap.put(e.getKey(), ratio);
    			}
    		}
    	}
    	for(Map.Entry<String, Map<Long, BigDecimal>> entry : mid2billQtyRatio.entrySet()) {
    		// One JSON map of bill key to ratio is cached per material, keyed by context id and
    		// material.
    		MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getDependSupplyKey(ctx.getMRPContextId(), entry.getKey()), JSON.toJSONString(entry.getValue()));
    	}
    	return cops;
    }

	/**
     * <b color='crimson'>只处理库存数据！</b><br>
     * 处理【库存数据】超出计算范围的异常，不允许直接输出调整建议
     * @param supply 供给数据
     * @return 库存数据对所有需求组织都不可用时为true
     */
    protected boolean isRemoveStorageSupply(RowData supply) {
    	PlanModel planModel = (PlanModel)ctx.getService(PlanModel.class);
    	Set<String> requireOrgs = planModel.getRequirorgs();
    	// 判断是否是库存数据
    	Boolean isStorageSupply = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE);
		// Returns true only when no requirement org can use the storage data, including when there
		// are no requirement orgs. Non-storage supply always returns false.
		if (isStorageSupply) {
			boolean isRemove = true;
			for (String requireOrg : requireOrgs) {
				if (DataBalanceUtil.isEnableStorageSupply(ctx, supply, requireOrg, false)) {
					isRemove = false;
					break;
				}
			}
			return isRemove;
		}
		return false;
	}
	
	/**
     * 将计划件供给按物料写入缓存
     * @param cops 计划件范围
     */
    protected void refreshCopSupplys(List<RowData> cops) {
    	Map<String, List<Object[]>> mToData = new HashMap<>(1);
    	for (RowData cop : cops) {
    		String materialId = String.valueOf(cop.getValue(DefaultField.SupplyField.MATERIAL.getName()));
    		// Rows are grouped by material so each material is written as one cache entry.
    		List<Object[]> datas = mToData.computeIfAbsent(materialId , k -> new ArrayList<>());
    		datas.add(cop.getValues());
    	}
    	for (Map.Entry<String, List<Object[]>> entry : mToData.entrySet()) {
    		String cacheKey = MRPRuntimeConsts.getDataKey(this.event.getEventId(), null, entry.getKey());
    		
    		// Circular-reference detection is disabled so that repeated objects are serialized in
    		// full rather than as fastjson "$ref" references.
    		MRPCacheManager.getInst().putSubData(ctx,
    				"supply-" + entry.getKey(),//subid 
    				cacheKey, 
    				JSON.toJSONString(entry.getValue(),
    			    SerializerFeature.DisableCircularReferenceDetect));
    	}
    }
}
