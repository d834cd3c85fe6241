package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Creates the plan orders of a balance. A short mapping that makes an order and has none yet gets one of its net
 * quantity (under the inventory-level order's id and number when it stands for one), unless its requirement has an
 * exception that keeps it out of balancing. The plan orders of the mappings that make orders are then cached per
 * material, each a map of the plan-order entity's fields with its entries: the dependent requirements of the
 * mapping's BOM (entryentity) and its co-products (copentry). Orders of the same id are one order, dated by the
 * first of its mappings that has dates (a share the inventory step gives a requirement has none). An inventory-level
 * order's own mapping adds only the part of its lot that no requirement took (__INV_PO_QTY__), the shares the rest,
 * and gives the order its BOM, entries and co-products, which a share has none of.
 */
public class MRPMCreatePlanOrder extends AbstractMRPSubStep {

    public MRPMCreatePlanOrder(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected IMRPResult executeImpl() {
        // byMaterial keeps materials in first-seen order for caching; byId joins mappings that
        // carry the same order id into one order.
        Map<String, List<Map<String, Object>>> byMaterial = new LinkedHashMap<>();
        Map<String, Map<String, Object>> byId = new HashMap<>();
        for (RSMapping mapping : ctx.calcBalanceDetails().getMappings()) {
            // Mappings that do not make orders neither get a new order nor have one cached.
            if (!mapping.isGenPlanOrder()) {
                continue;
            }
            RequireRowData require = mapping.getRequire();
            // A null or empty list both count as having no order yet.
            boolean hasOrder = mapping.getPoList() != null && !mapping.getPoList().isEmpty();
            // Only a short mapping with a positive net quantity gets a new order; a missing
            // exception number counts as "", and a requirement with an exception is left without
            // one.
            if (!hasOrder && mapping.getMt() == MatchType.LESS && mapping.getrQty().signum() > 0
                    && !MRPUtil.hasException(MRPUtil.convert(require.getValue(RequireField.EXCEPTIONNUMBER.getName()), ""))) {
                // A set __PO_ID__ means the requirement stands for an inventory-level order, so
                // that order's id and number are reused instead of new ones.
                Long poId = require.getLong(RequireField.__PO_ID__.getName());
                mapping.addPo(poId == null ? MRPUtil.createPlanOrder(ctx, require, mapping.getrQty())
                        : MRPUtil.createPlanOrder(require, mapping.getrQty(), poId, require.getString(RequireField.__INVLEVEL_BILLNUMBER__.getName())));
            }
            // A mapping that got no order above still has no list here.
            if (mapping.getPoList() == null) {
                continue;
            }
            for (SimplePlanOrder po : mapping.getPoList()) {
                // An order without its own quantity takes the mapping's net quantity.
                BigDecimal qty = po.getQty() == null ? mapping.getrQty() : po.getQty();
                // True only for the order whose id the requirement's own __PO_ID__ names; an unset
                // __PO_ID__ becomes the string "null" and marks no order.
                boolean lot = String.valueOf(require.getValue(RequireField.__PO_ID__.getName())).equals(po.getId());
                if (lot) {
                    // Example: a lot of 100 from which shares take 30 and 50. The own mapping adds
                    // 20, so the order totals 100. Without __INV_PO_QTY__ the mapping's quantity
                    // is used.
                    qty = MRPUtil.convert(require.getValue(RequireField.__INV_PO_QTY__.getName()), qty);
                }
                Map<String, Object> order = byId.get(po.getId());
                if (order != null) {
                    order.put("qty", ((BigDecimal) order.get("qty")).add(qty));
                    // The first mapping that has a start date dates the order; shares carry none.
                    if (order.get("startdate") == null) {
                        order.put("startdate", require.getValue(RequireField.__START_DATE__.getName()));
                        order.put("enddate", require.getValue(RequireField.__END_DATE__.getName()));
                    }
                    // The lot's own mapping supplies bomid, entries and co-products whichever
                    // mapping came first; every other field stays as the first mapping set it.
                    if (lot) {
                        Map<String, Object> own = toOrder(mapping, po, qty);
                        for (String key : new String[]{"bomid", "entryentity", "copentry"}) {
                            order.put(key, own.get(key));
                        }
                    }
                    continue;
                }
                // Built only at the first sight of an id, so dataAmount counts distinct orders,
                // not mappings.
                order = toOrder(mapping, po, qty);
                byId.put(po.getId(), order);
                byMaterial.computeIfAbsent(String.valueOf(order.get("material")), k -> new ArrayList<>()).add(order);
                dataAmount++;
            }
        }
        for (Map.Entry<String, List<Map<String, Object>>> e : byMaterial.entrySet()) {
            // One cache call per material, carrying all of that material's orders.
            MRPCacheManager.getInst().setPlanOrders(ctx, e.getKey(), e.getValue());
        }
        PlanOrderCreateResult result = new PlanOrderCreateResult();
        result.setDataAmount(dataAmount);
        return result;
    }

    private Map<String, Object> toOrder(RSMapping mapping, SimplePlanOrder po, BigDecimal qty) {
        RequireRowData require = mapping.getRequire();
        Map<String, Object> order = new LinkedHashMap<>();
        // The order id must parse as a long; a non-numeric id throws NumberFormatException.
        order.put("id", Long.valueOf(po.getId()));
        order.put("billno", po.getNumber());
        order.put("billstatus", "A");
        order.put("material", require.getValue(RequireField.MATERIAL.getName()));
        order.put("materialattr", require.getValue(RequireField.MATERIALATTR.getName()));
        order.put("qty", qty);
        order.put("startdate", require.getValue(RequireField.__START_DATE__.getName()));
        order.put("enddate", require.getValue(RequireField.__END_DATE__.getName()));
        // The order's own supply date wins over the requirement date.
        order.put("demanddate", po.getSupplyDate() != null ? po.getSupplyDate() : require.getValue(RequireField.DATE.getName()));
        order.put("org", require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        order.put("proorpurorg", po.getProductOrgUnit());
        order.put("supplier", po.getSupplier());
        order.put("auxproperty", po.getAuxProperty());
        order.put("bomid", mapping.getBom() == null ? null : mapping.getBom().getValue(BOMField.BOMID.getName()));
        order.put("plantags", require.getValue(RequireField.__PLAN_TAG__.getName()));
        order.put("demandbillid", require.getValue(RequireField.BILLID.getName()));
        order.put("demandbillentryid", require.getValue(RequireField.BILLENTRYID.getName()));
        order.put("demandbillno", require.getValue(RequireField.BILLNUMBER.getName()));
        order.put("demandbillentity", require.getValue(RequireField.BILL_ENTITY.getName()));
        // The key is absent from the map, not null, when the requirement has no replace key.
        if (require.getValue(RequireField.__REPLACE_KEY__.getName()) != null) {
            order.put(RequireField.__REPLACE_KEY__.getName(), require.getValue(RequireField.__REPLACE_KEY__.getName()));
        }
        List<RequireRowData> children = new ArrayList<>();
        // The iterator is drained once into a list before the entries are built.
        mapping.getChildrenIterator().forEachRemaining(children::add);
        List<Map<String, Object>> entries = new ArrayList<>();
        ctx.createMappingSaver().createFabPOEntry(ctx, order, entries, children);
        order.put("entryentity", entries);
        List<Map<String, Object>> cops = new ArrayList<>();
        // With no co-products, copentry is an empty list, never null.
        if (mapping.getCops() != null) {
            for (RequireRowData cop : mapping.getCops()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("copmaterial", cop.getValue(RequireField.MATERIAL.getName()));
                entry.put("copqty", cop.getValue(RequireField.QTY.getName()));
                cops.add(entry);
            }
        }
        order.put("copentry", cops);
        return order;
    }

    public String getDesc() {
        return ResManager.loadKDString("生成计划订单", "MRPMCreatePlanOrder_0", "mmc-mrp-mservice-calcnode", new Object[0]);
    }
}
