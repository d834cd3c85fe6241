/*
 * Writes the results of an MRP calculation to the database, one event at a time, for the event's
 * material. The event's model-id parameter picks the work: saving planned orders, calculation
 * details, simulation details or inventory-level details, or material reservations, or deleting
 * bills made earlier. Each save path reads the rows that MRPCacheManager holds for the material.
 * It maps them onto entity metadata, writes them with ORM inserts, batched SQL or the save
 * service, and then stores the number of rows written on the event under the reply-save-count key.
 * The reservation path also re-points dependent reservation records and the detail rows that
 * reference them to their upstream demand.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;

/**
 * 按事件类型保存MRP计算结果.
 */
public class MRPDataSaveResolver implements IEventResolver {

	/**
	 * Detail-log warnings are written only when the RECORD_DETAIL_LOG setting is "1". The retry
	 * warnings in clearBills are always written.
	 */
	private static Log logger = LogFactory.getLog(MRPDataSaveResolver.class);

	/**
	 * Runs the whole save inside a not-supported transaction scope, so the writes below are not
	 * part of a surrounding transaction. Branches are tested in order and the first match wins. A
	 * method string that matches no branch writes nothing and leaves no reply count on the event.
	 */
	@Override
	public void execute(MRPEvent event, IMRPEnvProvider ctx) {
		// 保存数据库均不走事务.
		try (TXHandle txHandle = TX.notSupported("MRPDataSaveResolver.execute")){
			// 根据不同数据类型决定保存逻辑.
			String method = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MODEL_ID));
			// The output type and the collaborative-order type are read here because the two clear
			// branches pass them as the entity whose bills are deleted.
			RequireDataModel require = ctx.getService(RequireDataModel.class);
			String outputType = require.getOutputType();
			String outputCollaborativeorder = require.getOutputCollaborativeorder();
			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn("mrprunner-MRPDataSaveResolver: " + method);
			}
			if ("".equals(method)) {  // 保存订单.
				savePO(event, ctx);
			} else if ("detail".equals(method)) {  // 保存明细.
				saveDetail(event, ctx);
			} else if ("simulate".equals(method)) {  // 保存模拟明细.
				saveDetail(event, ctx, "mrp_simulationdetail");
			} else if ("po-clear".equals(method)) {
				clearBills(ctx, event, outputType);
			} else if ("colPlanBill-clear".equals(method)) {
				clearBills(ctx, event, outputCollaborativeorder);
				
			} else if ("invdetail".equals(method)) {  // 保存库存分层明细
				saveDetail(event, ctx, "msplan_invlevel_detail");
			} else if ("reserve".equals(method)) {  // 保存物料预留.
				saveReserve(event, ctx);
			} else if ("".equals(method) || "".equals(method)) {
				saveDetail(event, ctx, method);
			}
		}
	}

	/**
	 * 保存物料预留, 并将依赖需求的预留记录按上游需求进行抵消, 抵消后的记录isdepend标记为0.
	 */
	private void saveReserve(MRPEvent event, IMRPEnvProvider ctx) {
		// The material id is later parsed with Long.parseLong, so a non-numeric value makes this
		// method throw.
		String materialId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
		List<Map<String, Object>> allList = MRPCacheManager.getInst().getReserveCache(ctx, materialId);
		// With no cached reservations the method returns early and sets no reply count.
		if (allList.isEmpty()) {
			return;
		}
		// Gathers the ids from every JSON array in the removee sub-data map. A null map means
		// there are none. The result is passed to createReserveRecord.
		Set<String> removePlanOrders = new HashSet<>(16);
		Map<String, String> jsonMap = MRPCacheManager.getInst().getSubDataMap(ctx, "reserve_record_po_removee");
		if (jsonMap != null) {
			for (Map.Entry<String, String> entry : jsonMap.entrySet()) {
				removePlanOrders.addAll(JSON.parseArray(entry.getValue(), String.class));
			}
		}
		
		// Map内的key为需求标识, value为依赖该需求的预留记录的集合.
		Map<String, List<Map<String, Object>>> removeListMap = new HashMap<>(16);
		// Splits the cache list in place. Records flagged isDependReqReserve "1" are moved out and
		// grouped by upstream demand, and the rest stay in allList. Removing through the iterator
		// keeps the loop from failing with a concurrent modification.
		Iterator<Map<String, Object>> its = allList.listIterator();
		while (its.hasNext()) {
			Map<String, Object> record = its.next();
			String isDependReqReserve = String.valueOf(record.get("isDependReqReserve"));
			if ("1".equalsIgnoreCase(isDependReqReserve)) {
				String key = String.format("", record.get("ori_bill_obj"),
						record.get(""), record.get("ori_billentry_id"), record.get("r_sale_org"));
				List<Map<String, Object>> removeList = removeListMap.computeIfAbsent(key, k -> new ArrayList<>(16));
				removeList.add(record);
				its.remove();
			}
		}

		// Only non-dependent records reach createReserveRecord. Its return value becomes the reply
		// count, so offset dependent records are not counted.
		int actSize = ReserveUtil.createReserveRecord(ctx, allList, removePlanOrders);

		EntityType entityType = MetadataServiceHelper.getDataEntityType("msplan_net_change_record");
		EntityType reserveEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserve_record");
		EntityType mrpEntityType = MetadataServiceHelper.getDataEntityType("mrp_net_change_detail");
		// 预留记录的更新语句: 改为关联上游需求.
		String updateSql = String.format("update %s set f_bill_obj_id = ?,f_bill_no = ?,f_bill_id = ?,f_billentry_id = ?,f_billentry_seq = ?,f_base_qty = ?,f_qty = ?,fisdepend = '0' where fid = ?", entityType.getAlias());
		String updateReserveSql = String.format("update %s set f_bill_obj_id = ?,f_bill_no = ?,f_bill_id = ?,f_billentry_id = ?,f_billentry_seq = ?,f_base_qty = ?,f_qty = ? where fid = ?", reserveEntityType.getAlias());
		// 明细缓存的更新语句.
		String updateMRPSql = String.format("update %s set f_ori_qty = ?,f_base_qty = 0,ftype = '0' where fid = ?", mrpEntityType.getAlias());
		QFilter qFilterMaterial = new QFilter("s_materiel", "=", Long.parseLong(materialId));
		
		// These lists collect across every demand group. They are flushed once after the loops, so
		// every query inside the loop sees the table as it was before these updates.
		List<Object[]> params = new ArrayList<>(removeListMap.size());
		List<Object[]> mrpParams = new ArrayList<>(removeListMap.size());
		List<DynamicObject> mrpSaves = new ArrayList<>(removeListMap.size());
		// Ids consumed by an earlier offset are added to handledRecord, the set given to the
		// not-in filter. Later queries can then exclude records that are already assigned.
		Set<Long> handledRecord = new HashSet<>(4);
		QFilter qFilterRemove = new QFilter("", "not in", handledRecord);
		// 按照上游需求来抵消.
		for (Map.Entry<String, List<Map<String, Object>>> entry : removeListMap.entrySet()) {
			List<Map<String, Object>> removeList = entry.getValue();
			String[] keyParts = entry.getKey().split("");
			// A key that does not split into exactly four parts is skipped, and its dependent
			// records are neither offset nor saved.
			if (keyParts.length != 4) {
				continue;
			}
			QFilter qFilterBill_obj = new QFilter("bill_obj", "=", keyParts[0]);
			QFilter qFilterBill_id = new QFilter("bill_id", "=", MRPUtil.convert(keyParts[1], 0L));
			QFilter qFilterBillentry_id = new QFilter("billentry_id", "=", MRPUtil.convert(keyParts[2], 0L));
			QFilter qFilterOrg = new QFilter("r_sale_org", "=", MRPUtil.convert(keyParts[3], 0L));
			// Candidates must still be marked dependent and hold a positive base quantity, for the
			// same material, demand and balance source.
			QFilter qFilterDepend = new QFilter("isdepend", "=", true);
			QFilter qFilterQty = new QFilter("base_qty", ">", BigDecimal.ZERO);
			// 扫描预留数据, 依次将上游需求与预留单走抵消逻辑.
			for (Map<String, Object> param : removeList) {
				// The demand quantity still to cover. Each matched record reduces it.
				BigDecimal base_qty = MRPUtil.convert(param.get("base_qty"), BigDecimal.ZERO);
				QFilter qFilterBal_obj = new QFilter("", "=", MRPUtil.convert(param.get(""), ""));
				QFilter qFilterBal_id = new QFilter("", "=", MRPUtil.convert(param.get(""), 0L));
				QFilter qFilterBal_entryid = new QFilter("bal_entryid", "=", MRPUtil.convert(param.get("bal_entryid"), 0L));
				List<Long> redIds = new ArrayList<>(2);
				
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_net_change_record", "id,base_qty",
						new QFilter[] { qFilterMaterial, qFilterBill_obj, qFilterBill_id, qFilterBillentry_id,
								qFilterOrg, qFilterDepend, qFilterRemove, qFilterQty, qFilterBal_obj, qFilterBal_id, qFilterBal_entryid }
						, null)) {

					List<DynamicObject> saves = new ArrayList<>(4);
					List<DynamicObject> saveReserves = new ArrayList<>(4);
					// Worked example: demand 10 and records of 4 and 8. The first record leaves 6
					// and is moved over whole. The second leaves -2, so a surplus of 2 is split
					// off and 6 is moved over. The next row then stops the loop.
					for (Row row : dataSet) {
						if (base_qty.compareTo(BigDecimal.ZERO) <= 0) {
							break;
						}
						Long record_id = row.getLong("");
						BigDecimal qty = row.getBigDecimal("base_qty");
						base_qty = base_qty.subtract(qty);
						// 预留量多于剩余需求, 将多出部分拆为新记录.
						if (base_qty.compareTo(BigDecimal.ZERO) < 0) {
							BigDecimal surplus = base_qty.abs();
							qty = qty.subtract(surplus);
							// The surplus becomes a copy of the original record with a new global
							// id and the surplus quantities. The original keeps its id and is
							// updated later with the reduced quantity.
							DynamicObject data = BusinessDataServiceHelper.loadSingle(record_id, entityType);
							data = (DynamicObject) OrmUtils.clone(data, entityType, true, true);
							long newId = ReserveUtil.getGlobeLongId();
							data.set("", newId);
							data.set("base_qty", surplus);
							data.set("qty", surplus);
							data.set("", surplus);
							saves.add(data);
							// A copy is also made in msmod_reserve_record under the same new id,
							// but only when a reservation with the original id exists there.
							if (QueryServiceHelper.exists("msmod_reserve_record", record_id)) {
								DynamicObject reserveData = BusinessDataServiceHelper.loadSingle(record_id, reserveEntityType);
								reserveData = (DynamicObject) OrmUtils.clone(reserveData, reserveEntityType, true, true);
								reserveData.set("", newId);
								reserveData.set("base_qty", surplus);
								reserveData.set("qty", surplus);
								saveReserves.add(reserveData);
							}
						}
						// Re-points the record to the dependent record's upstream bill, sets both
						// quantities to the amount taken, and keeps fid last to match the SQL.
						Object[] p = new Object[8];
						p[0] = param.get("bill_obj");
						p[1] = param.get("bill_no");
						p[2] = param.get("bill_id");
						p[3] = param.get("billentry_id");
						p[4] = param.get("billentry_seq");
						p[5] = qty;
						p[6] = qty;
						p[7] = record_id;
						params.add(p);
						handledRecord.add(record_id);
						redIds.add(record_id);
					}
					// The split-off copies are saved right away, per dependent record, before the
					// batched updates run.
					if (!saves.isEmpty()) {
						SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
					}
					if (!saveReserves.isEmpty()) {
						SaveServiceHelper.save(saveReserves.toArray(new DynamicObject[0]));
					}
				}
				// 同步调整明细内引用这些预留记录的数据.
				QFilter qFilterType = new QFilter("type", "=", "1");
				qFilterType.and(new QFilter("record_id", "", redIds));
				List<Long> pkIds = new ArrayList<>(redIds.size());
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
						"mrp_net_change_detail", "id,base_qty", new QFilter[] { qFilterType }, null)) {
					while (dataSet.hasNext()) {
						Row row = dataSet.next();
						// The original base quantity is bound as f_ori_qty. The later update
						// zeroes base_qty on that row.
						Object[] p = new Object[2];
						p[0] = row.getBigDecimal("base_qty");
						Long pkId = row.getLong("");
						p[1] = pkId;
						mrpParams.add(p);
						pkIds.add(pkId);
					}
				}
				if (!pkIds.isEmpty()) {
					// The loaded details are cloned, given the upstream bill object, number, id,
					// entry id and sequence, and held for saving after the batch update.
					DynamicObject[] mrpCacheDatas = BusinessDataServiceHelper.load(pkIds.toArray(), mrpEntityType);
					for (DynamicObject mrpCacheData : mrpCacheDatas) {
						mrpCacheData = (DynamicObject) OrmUtils.clone(mrpCacheData, mrpEntityType, true, true);
						DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject("bos_billmainentity");
						billObj.set("", param.get("bill_obj"));
						mrpCacheData.set("bill_obj", billObj);
						mrpCacheData.set("bill_no", param.get("bill_no"));
						mrpCacheData.set("bill_id", param.get("bill_id"));
						mrpCacheData.set("billentry_id", param.get("billentry_id"));
						mrpCacheData.set("billentry_seq", param.get("billentry_seq"));
						mrpSaves.add(mrpCacheData);
					}
				}
			}
		}
		// Updates both the net-change table and the reservation table with the same parameter
		// rows.
		if (!params.isEmpty()) {
			// 修改预留信息, 使其按上游需求进行拆分.
			DB.executeBatch(new DBRoute(entityType.getDBRouteKey()), updateSql, params);
			DB.executeBatch(new DBRoute(entityType.getDBRouteKey()), updateReserveSql, params);
		}
		// Runs the batch update on the existing detail rows first, then saves the re-pointed
		// copies.
		if (!mrpParams.isEmpty()) {
			// 对明细内使用的预留记录进行同步调整.
			DB.executeBatch(new DBRoute(mrpEntityType.getDBRouteKey()), updateMRPSql, mrpParams);
			SaveServiceHelper.save(mrpSaves.toArray(new DynamicObject[0]));
		}
		event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, actSize);
	}

	/**
	 * 保存计划订单.
	 */
	private void savePO(MRPEvent event, IMRPEnvProvider ctx) {
		ORM orm = ORM.create();

		String materialId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
		// Copies the plan tags into a local list. When the list is empty, tag 0 is used so that
		// orders without a tag are still saved.
		List<Long> planTags = new ArrayList<>(ctx.getAllPlanTags());
		// 如果集合为空, 加入默认标签0.
		if (planTags.isEmpty()) {
			planTags.add(0L);
		}
		int actSize = 0;
		// 分批插入大小可调整以提升每批提交性能与内存占用 之间的平衡
		int batchSize = (int) ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
		// With no cached planned orders the method returns early and sets no reply count.
		Iterator<Map<String, Object>> allListIter = MRPCacheManager.getInst().getPlanOrders(ctx, materialId);
		if (!allListIter.hasNext()) { 
			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format("mrprunner-saveplanorders-find-empty, mid: %s", materialId));
			}
			return;
		}
		RequireDataModel require = ctx.getService(RequireDataModel.class);
		String outputType = require.getOutputType();
		require.getOutputCollaborativeorder();

		List<Map<String, Object>> batchPOList = new ArrayList<>(batchSize);
		List<DynamicObject> batchInsertObjectList = new ArrayList<>(batchSize);
		// Cached replacement plan-order data for this material. It may be null.
		Map<String, String> replacePlanOrders = MRPCacheManager.getInst().getSubDataMap(ctx, MRPRuntimeConsts.getReplacePlanOrderKey(materialId));
		// Each pass takes up to batchSize orders, turns the ones that qualify into header objects,
		// and inserts them in a single ORM call.
		while (allListIter.hasNext()) {
			batchPOList.clear();
			batchInsertObjectList.clear();
			for (int j = 0; j < batchSize; j++) {
				if (!allListIter.hasNext()) {
					break;
				}
				batchPOList.add(allListIter.next());
			}
			for (Map<String, Object> po : batchPOList) {
				// A null, "null" or blank tag counts as 0. Orders whose tag is not in planTags are
				// skipped. A non-numeric tag makes Long.valueOf throw.
				String tag = String.valueOf(po.get("plantags"));
				if ("null".equals(tag) || StringUtils.isBlank(tag)) {
					tag = "0";
				}
				if (!planTags.contains(Long.valueOf(tag))) {
					continue;
				}
				DynamicObject poHeader = orm.newDynamicObject(outputType);
				batchInsertObjectList.add(poHeader);
				// The replace key is removed from the order map so it is not copied as a field. An
				// order counts as a replacement only when the cache map has entries and the key
				// was present.
				Object replaceKey = po.remove(DefaultField.RequireField.__REPLACE_KEY__.getName());
				boolean isReplaceOrder = replacePlanOrders != null && !replacePlanOrders.isEmpty() && replaceKey != null;
				Iterator<Entry<String,Object>> its = po.entrySet().iterator();
				boolean isPlanOrder = require.isPlanOrderExtendEntity();
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(outputType);
				while (its.hasNext()) {
					Entry<String, Object> entry = its.next();
					String key = entry.getKey();
					Object value = entry.getValue();
					// BigDecimal values are truncated to 10 decimals, so 1.23456789019 becomes
					// 1.2345678901.
					if (value instanceof BigDecimal) {
						value = ((BigDecimal) value).setScale(10, RoundingMode.DOWN);
					}
					// Entry collections are built separately below. Empty strings are skipped so
					// the entity defaults stay. Keys with no matching property are dropped.
					if ("entryentity".equals(key) 
							|| "copentry".equals(key)
							|| ((value instanceof String) && StringUtils.isEmpty(value.toString()))) {
						continue;
					}
					if (dataEntityType.findProperty(key) != null) {
						poHeader.set(key, value);
					}
				}
				// auxproperty is set again from the map whenever the property exists, even when
				// its value is null.
				if (dataEntityType.findProperty("auxproperty") != null) {
					poHeader.set("auxproperty", po.get("auxproperty"));
				}
				// 计划订单扩展实体时, 创建分录与协作分录.
				if (isPlanOrder) {
					List<Map<String, Object>> entrys = (List<Map<String, Object>>)po.get("entryentity");
					if (entrys != null) {
						// For replacement orders, an entry with a cached replacement value is
						// removed from the list, and its cached rows become RequireRowData. These
						// rows and the remaining entries go to createFabPOEntry before the entry
						// objects are built from the list.
						if (isReplaceOrder) {
							List<RequireRowData> result = new ArrayList<>(16);
							Iterator<Map<String, Object>> it = entrys.iterator();
							while (it.hasNext()) {
								Map<String, Object> poEntry =  it.next();
								String poEntryKey = MRPRuntimeConsts.getReplacePlanOrderSubKey(ctx.getMRPContextId(), replaceKey.toString(),
										String.valueOf(po.get("")), String.valueOf(poEntry.get("entryreplaceplan")));
								String cacheValue = replacePlanOrders.get(poEntryKey);
								if (cacheValue != null) {
									List<Object[]> values = JSON.parseArray(cacheValue, Object[].class);
									List<RequireRowData> requireValues = new ArrayList<>(values.size());
									for (Object[] v : values) {
										requireValues.add(new RequireRowData(ctx.requireDatas().getSrcDatas(), -1, ctx.requireDatas().getColIdx(), v));
									}
									result.addAll(requireValues);
									it.remove();
								}
							}
							ctx.createMappingSaver().createFabPOEntry(ctx, po, entrys, result);
						}
						createPoEntry(entrys, orm, "entryentity", poHeader, outputType, dataEntityType);
					}
					entrys = (List<Map<String, Object>>)po.get("copentry");
					if (entrys != null) {
						createPoEntry(entrys, orm, "copentry", poHeader, outputType, dataEntityType);
					}
				}
			}
			// Only header objects count toward the reply count, not entries.
			if (!batchInsertObjectList.isEmpty()) {
				actSize += batchInsertObjectList.size();
				orm.insert(batchInsertObjectList);
			}
		}
		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mrprunner-savePO, mid: %s, resolves: %s", ctx.getMRPContextId(), materialId, actSize));
		}
		event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, actSize);
	}

	/**
	 * Creates one entry object per map under entryKey on the header. Values are copied only when
	 * the main entity type passed in has a property of that name. BigDecimals are truncated to 10
	 * decimals and empty strings are skipped.
	 */
	private void createPoEntry(List<?> entrys, ORM orm, String entryKey, DynamicObject poHeader,
			String outputType, MainEntityType dataEntityType) {
		for (int j = 0; j < entrys.size(); j++) {
			DynamicObject poEntry = newDynamicObject(orm, outputType + '.' + entryKey);
			Map<?, ?> entry = (Map<?, ?>) entrys.get(j);
			Iterator<?> entryits = entry.entrySet().iterator();
			while (entryits.hasNext()) {
				Entry<?, ?> it = (Entry<?, ?>) entryits.next();
				Object key = it.getKey();
				Object value = it.getValue();
				if (value instanceof BigDecimal) {
					value = ((BigDecimal) value).setScale(10, RoundingMode.DOWN);
				}
				if (((value instanceof String) && StringUtils.isEmpty(value.toString()))
						|| dataEntityType.findProperty(String.valueOf(key)) == null) {
					continue;
				}
				poEntry.set(String.valueOf(key), value);
			}
			// Auxiliary properties are set explicitly only when the value is non-null and the
			// property exists.
			if (entry.get("entryauxproperty") != null
					&& dataEntityType.findProperty("entryauxproperty") != null) {
				poEntry.set("entryauxproperty", entry.get("entryauxproperty"));
			}
			if (entry.get("copentryauxproperty") != null
					&& dataEntityType.findProperty("copentryauxproperty") != null) {
				poEntry.set("copentryauxproperty", entry.get("copentryauxproperty"));
			}
			poHeader.getDynamicObjectCollection(entryKey).add(poEntry);
		}
	}

	private DynamicObject newDynamicObject(ORM orm, String entityKey) {
		return orm.newDynamicObject(entityKey);
	}

	/**
	 * 保存明细与分录.
	 */
	private void saveDetail(MRPEvent event, IMRPEnvProvider ctx) {
		// Saves to the mrp_calcdetail entity. This is the only entity key that can also produce
		// demand calculation records.
		saveDetail(event, ctx, "mrp_calcdetail");
	}

	@SuppressWarnings("unchecked")
	private void saveDetail(MRPEvent event, IMRPEnvProvider ctx, String detailEntityKey) {
		int detailSize = 0;
		String materialId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
		// The head id becomes fid on every inserted row. A missing parameter turns into "null" and
		// makes Long.valueOf throw.
		Long headId = Long.valueOf(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID))); // 头
		Iterator<Map<String, Object>> datas = MRPCacheManager.getInst().getMaterialDetails2(ctx, materialId);
		if (!datas.hasNext()) {
			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format("mrprunner-savedetails-find-empty, mid: %s", materialId));
			}
			return;
		}
		AppParam appParam = new AppParam("", ctx.getPlanOrgId());
		Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		// Demand calculation records are kept only for mrp_calcdetail, and only when the plan
		// org's isgenreqcalcrecord parameter is true.
		boolean isGenRequireRunRecord = "mrp_calcdetail".equals(detailEntityKey) && MRPUtil.convert(mrpParam.get("isgenreqcalcrecord"), false);
		
		Map<String, Map<String, Object>> reqcalc_records = new HashMap<String, Map<String, Object>>(16);
		Set<Long> billEntryIds = new HashSet<>(16);
		Set<Long> billIds = new HashSet<>(16);
		String updateSql = "update t_mrp_reqcalc_record set flast_runlogno = ? , flast_runtime = ? where fid = ?";
		Date nowDate = new Date();
		
		DBRoute scmRoute = DBRoute.of("");
		ORM orm = ORM.create();
		// Builds an empty entry object to get the entry metadata. Its properties decide which
		// cached keys become columns and in which table group.
		IDataEntityType dt = orm.newDynamicObject(detailEntityKey + '.' + "entryentity").getDataEntityType();
		DataEntityPropertyCollection props = dt.getProperties();
		// sqls and oneRow describe the current row only. args is keyed by the full SQL text, so
		// rows with the same column set share one batch.
		HashMap<String, StringBuilder> sqls = new HashMap<>();
		HashMap<String, List<Object[]>> args = new HashMap<>();
		HashMap<String, List<Object>> oneRow = new HashMap<>();
		int size = 0;
		// Entry ids are generated in advance from the cached balance-split count. Each row takes
		// the next id, so the count must be at least the number of detail rows.
		String count = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), materialId));
		long[] genLongIds = orm.genLongIds(dt, Integer.parseInt(count));
		int x = 0;
		while (datas.hasNext()) {
			// 如果需要生成需求计算记录, 先将头信息处理一轮.
			Map<String, Object> rowData = datas.next();
			if (isGenRequireRunRecord) {
				Object billId = rowData.get("billid");
				Object billEntryId = rowData.get("billentryid");
				Object billNo = rowData.get("billno");
				Object billObj = rowData.get("demandbillf7");
				Object entrySeq = rowData.get("billentryseq");
				String key = String.format("", billId, billEntryId == null ? 0L : billEntryId);
				Object parentbomid = rowData.get("bomid");
				// Only top-level rows (no parent BOM) that carry a bill id are recorded, once per
				// key.
				if ((parentbomid == null || "".equals(parentbomid.toString())) // 无父项BOM的行
						&& billId != null
						&& !reqcalc_records.containsKey(key)) {
					Map<String, Object> value = new HashMap<>(4);
					value.put("bill_obj", billObj);
					value.put("bill_no", billNo);
					value.put("billentry_seq", entrySeq);
					reqcalc_records.put(key, value);
					billEntryIds.add(MRPUtil.convert(billEntryId, 0L));
					billIds.add(MRPUtil.convert(billId, 0L));
				}
			}
			// The statements are rebuilt for every row because rows can carry different key sets.
			sqls.clear();
			oneRow.clear();
			Iterator<?> its = rowData.entrySet().iterator();
			Long entryId = genLongIds[x++];
			while (its.hasNext()) {
				Entry<?, ?> it = (Entry<?, ?>) its.next();
				Object key = it.getKey();
				Object value = it.getValue();
				if (value instanceof BigDecimal) {
					value = MRPUtil.toBigDecimal(value);
				}
				// A key with no property on the entry type is skipped, and logged when detail
				// logging is on.
				IDataEntityProperty prop = props.get(String.valueOf(key));
				if (prop == null) {
					if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
						logger.warn("mrprunner-savecalcdetail-unknown-column: " + key);
					}
					continue;
				}
				String tblName;
				// A property with a table group goes to a separate table named alias_group. For
				// example, alias t_x with group a gives t_x_a.
				if (StringUtils.isEmpty(prop.getTableGroup())) {
					tblName = dt.getAlias();
				} else {
					tblName = dt.getAlias() + '_' + prop.getTableGroup();
				}
				StringBuilder sql = sqls.get(tblName);
				if (sql == null) {
					sql = new StringBuilder(256);
					sql.append("insert into ").append(tblName).append(" (").append(prop.getAlias());
					sqls.put(tblName, sql);
				} else {
					sql.append(", ").append(prop.getAlias());
				}
				List<Object> row = oneRow.computeIfAbsent(tblName, (k)->{return new ArrayList<>();});
				// Dates become Timestamps. Other values are converted for the property. The second
				// check covers a conversion that returns a Date, and the string "null" is stored
				// as an empty string.
				if (value instanceof Date) {
					value = new Timestamp(((Date)value).getTime());
				} else {
					value = MRPUtil.convert(value, prop);
				}
				if (value instanceof Date) {
					value = new Timestamp(((Date)value).getTime());
				} else if (value instanceof String && "null".equals(value)) {
					value = "";
				}
				row.add(value);
			}
			// Closes each insert with fid and fentryid. With 3 values the placeholders are "?, ?,
			// ?, ?, ?)".
			for (Entry<String, StringBuilder> entry : sqls.entrySet()) {
				StringBuilder sql = entry.getValue();
				sql.append(", fid, fentryid) values (");
				List<Object> params = oneRow.get(entry.getKey());
				for (int i = 0; i < params.size(); i++) {
					sql.append("?, ");
				}
				sql.append("?, ?)");
			}
			// Appends the head id and the shared entry id to every table group's values, so the
			// split tables share one fentryid per row.
			for (Entry<String, List<Object>> entry : oneRow.entrySet()) {
				String k = sqls.get(entry.getKey()).toString();
				List<Object[]> rows = args.get(k);
				if (rows == null) {
					args.put(k, rows = new ArrayList<>());
				}
				List<Object> v = entry.getValue();
				v.add(headId);
				v.add(entryId);
				rows.add(v.toArray());
				v.clear();
			}
			// Flushes every 5000 rows to limit memory, then clears the batches.
			if (++size == 5000) {
				detailSize += 5000;
				for (Entry<String, List<Object[]>> entry : args.entrySet()) {
					DB.executeBatch(scmRoute, entry.getKey(), entry.getValue());
				}
				args.clear();
				size = 0;
			}
		}
		// Counts and flushes the rows left after the last full batch of 5000.
		detailSize += size;
		for (Entry<String, List<Object[]>> entry : args.entrySet()) {
			DB.executeBatch(scmRoute, entry.getKey(), entry.getValue());
		}
		args.clear();
		size = 0;
		// 保存需求计算历史记录.
		if (!billEntryIds.isEmpty()) {
			List<DynamicObject> saves = new ArrayList<>(16);
			EntityType mrpEntityType = MetadataServiceHelper.getDataEntityType("mrp_reqcalc_record");
			List<Object[]> updateParams = new ArrayList<>(16);
			QFilter qFilter = new QFilter("billentry_id", "", billEntryIds);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
					"mrp_reqcalc_record", "id,bill_id,billentry_id,last_runlogno", new QFilter[] { qFilter },
					null)) {
				for (Row row : dataSet) {
					Long id = row.getLong("");
					Long bill_id = row.getLong("bill_id");
					Long billentry_id = row.getLong("billentry_id");
					String last_runlogno = row.getString("last_runlogno");
					// A record is matched only when its bill id was also seen. Matched records get
					// the current run log number unless they already have it, and their keys are
					// removed from the pending map.
					if (billIds.contains(bill_id)) {
						// 本次计算需更新.
						if (!ctx.getRunLogNumber().equals(last_runlogno)) {
							Object[] p = new Object[3];
							p[0] = ctx.getRunLogNumber();
							p[1] = nowDate;
							p[2] = id;
							updateParams.add(p);
						}
						reqcalc_records.remove(String.format("", bill_id, billentry_id));
					}
				}
			}
			if (!updateParams.isEmpty()) {
				DB.executeBatch(scmRoute, updateSql, updateParams);
			}
			// 将未处理的信息创建新的需求计算记录.
			for (Entry<String, Map<String, Object>> recordentry : reqcalc_records.entrySet()) {
				Map<String, Object> param = recordentry.getValue();
				String[] keyParts = recordentry.getKey().split("-");
				if (param == null) {
					continue;
				}
				DynamicObject bill = (DynamicObject) mrpEntityType.createInstance();
				for (Entry<String, Object> entry : param.entrySet()) {
					ReserveUtil.setDynamicObjValue(bill, mrpEntityType, entry.getKey(), entry.getValue());
				}
				bill.set("bill_id", Long.parseLong(keyParts[0]));
				bill.set("billentry_id", Long.parseLong(keyParts[1]));
				bill.set("last_runlogno", ctx.getRunLogNumber());
				bill.set("last_runtime", nowDate);
				saves.add(bill);
			}
			if (!saves.isEmpty()) {
				SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
			}
		}
		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("ctxid: %s, mrprunner-saveDetail, mid: %s, resolves: %s", ctx.getMRPContextId(), materialId, detailSize));
		}
		// The reply count is the number of detail rows inserted, not the number of history
		// records.
		event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, detailSize);
	}
	
	/**
	 * 删除指定单据, 失败时按配置的次数重试.
	 */
	private void clearBills(IMRPEnvProvider ctx, MRPEvent event, String bill) {
		// The ids come as a JSON array of longs.
		String ids = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS).toString();
		Object tableName = EntityMetadataCache.getDataEntityType(bill).getAlias();
		List<Long> all = JSON.parseArray(ids, Long.class);
		int reTryCnt;
		// The attempt count comes from configuration. A value of zero or less means no delete is
		// tried.
		int globalReTryCnt = (int)ctx.getCfgValue(EnvCfgItem.RETRY_CNT_BY_CLEAR_FAILURE);
		reTryCnt = globalReTryCnt;
		while (reTryCnt-- > 0) {
			// A sharding hint over the id list is set for each attempt and closed when the attempt
			// ends.
			try (ShardingHintContext dbCtx = ShardingHintContext.createAndSet(tableName.toString(), 
					new HintCondition("", FilterType.in_range, all))) {
				IDataEntityType dt = EntityMetadataCache.getDataEntityType(bill);
				DeleteServiceHelper.delete(dt, all.toArray());
			} catch (Throwable e) {
				logger.warn(String.format("mrprunner-delete-bills: %s, %s, %s", bill, reTryCnt, ids), e);
				try {
					Thread.sleep((globalReTryCnt - reTryCnt) * 100);
					continue;
				} catch (InterruptedException e1) {
					// An interrupted wait is logged, and the next attempt still runs if any are
					// left.
					logger.warn(String.format("mrprunner-delete-bills-yield: %s, %s, %s", bill, reTryCnt, ids), e1);
					continue;
				}
			}
			// A successful delete ends the retries.
			break;
		}
	}
}
