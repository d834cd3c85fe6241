/*
 * Names the columns of requirement, supply, BOM and shared rows as four enums whose constants each
 * carry the Java class of their values. Each enum's getName hands the constant to the
 * package-level fieldName helper, so the key rule lives in one place, and getType returns the
 * class passed to the constant's constructor. A constant name present in two enums gives the same
 * key in both. That is how PlanModel.getWipSupply2Require pairs a RequireField with the
 * SupplyField of the same name through valueOf.
 */
package kd.mmc.mrp.model.enums;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * The MRP fields of requirement, supply and BOM rows, each with the type its values are held as. getName() is the
 * field's key: the constant's name in lower case, and for the internal "_X_" columns the constant's name itself.
 */
public class DefaultField {

    static String fieldName(Enum<?> field) {
        String name = field.name();
        return name.startsWith("_") ? name : name.toLowerCase(Locale.ENGLISH);
    }


    /** The columns of requirement rows. */
    public enum RequireField {
        /**
         * Keys here follow fieldName, so MATERIAL is read as "material" and QTY as "qty".
         * PlanModel.getWipSupply2Require looks up BILLID, BILLENTRYID, BILLNUMBER, BILLENTRYSEQ,
         * MATERIAL, QTY, DATE and BASEUNIT by name in this enum and in SupplyField. Removing or
         * renaming one of these in either enum makes valueOf throw IllegalArgumentException when
         * the plan has no "wipsupply2require" mapping.
         */
        BASEUNIT(Long.class),
        BATCHPOLICY(String.class),
        BATCHPOLICYRICHDATE(Long.class),
        BILLENTRYID(Long.class),
        BILLENTRYSEQ(Integer.class),
        BILLID(Long.class),
        BILLNUMBER(String.class),
        BILL_ENTITY(String.class),
        BOMNUMBER(String.class),
        CONFIGPROPERTIES(String.class),
        CONFIGUREDCODE(Long.class),
        DATE(Long.class),
        DEFAULT_PLAN_STRATEGY(Long.class),
        DEMANDMERGERULE(Long.class),
        DEMAND_SUPPLY_STRATEGY(String.class),
        DYNAMICBATCH(BigDecimal.class),
        DYNAMICCYCLE(Integer.class),
        DYNAMICLEADDAYS(Integer.class),
        ECN(Long.class),
        EXCEPTIONMESSAGE(String.class),
        EXCEPTIONNUMBER(String.class),
        FIXEDLEADDAYS(Integer.class),
        FIXEDPERIOD(Integer.class),
        FLEXMETRICID(Long.class),
        FLEXMETRICVALUE(String.class),
        INSPECTLEADDAYS(Integer.class),
        INVALIDDATE(Long.class),
        IN_STORAGE_ORG(Long.class),
        IN_STORAGE_SHIPPING(Long.class),
        IN_STORAGE_WAREHOUSE(Long.class),
        ISDEPENTREQ(Boolean.class),
        ISREPLACE(Boolean.class),
        ISREPLACEPLANMM(Boolean.class),
        ISSTOCK(Boolean.class),
        ISSTOCKALLOT(Boolean.class),
        IS_GEN_RESERVE(Boolean.class),
        IS_INV_WATER_LEVEL(Boolean.class),
        IS_TRACK_MATCH(Boolean.class),
        IS_VIRTUAL_REQUIRE(Boolean.class),
        LEADTYPE(String.class),
        MATERIAL(Long.class),
        MATERIALATTR(Integer.class),
        MATERIALFLEXPROPS(Long.class),
        MATERIALMFTINFO(Long.class),
        MAX(BigDecimal.class),
        MFTVERSION(Long.class),
        MIN(BigDecimal.class),
        ONWORKQTY(BigDecimal.class),
        OWNER(Long.class),
        PARENT_BOMNUMBER(String.class),
        PARENT_STRATEGY(Long.class),
        PICKEDQTY(BigDecimal.class),
        PLANMODE(String.class),
        PLANSCOPE(Long.class),
        PLAN_STRATEGY(Long.class),
        POSTPROCESSDAYS(Integer.class),
        PREPROCESSDAYS(Integer.class),
        PRODUCTIONORGUNIT(Long.class),
        PROJECTNUMBER(Long.class),
        QTY(BigDecimal.class),
        REORDERPOINT(BigDecimal.class),
        REPLACEMETHOD(String.class),
        REPLACEPLAN(Long.class),
        REPLACEPRIORITY(Integer.class),
        REPLACESTRA(String.class),
        REQUIREOPERAOTR(Long.class),
        REQUIRETYPE(String.class),
        RESERVEDTYPE(String.class),
        RESERVE_BILLENTRYID(Long.class),
        RESERVE_BILLENTRYSEQ(Integer.class),
        RESERVE_BILLID(Long.class),
        RESERVE_BILLNO(String.class),
        SAFEINVTYPE(String.class),
        SPECIFIEDPERIOD(Long.class),
        STAND_QTY(BigDecimal.class),
        SUPPLIER(Long.class),
        SUPPLIER_ORG(Long.class),
        SUPPLIER_SHIPPING(Long.class),
        SUPPLIER_WAREHOUSE(Long.class),
        SUPPLYBILLID(Long.class),
        SUPPLYORGUNIT(Long.class),
        SUPPLY_MATERIALFLEXPROPS(Long.class),
        SUPPLY_NETWORK(Long.class),
        SUPPLY_STRATEGY(String.class),
        SUPPLY_TRACKNUMBER(Long.class),
        TOP_REQUIRE_DATE(Long.class),
        TRACKNUMBER(Long.class),
        WAREHOUSE(Long.class),
        WORKCENTER(Long.class),
        YIELD(BigDecimal.class),
        /**
         * From here on the constants begin with an underscore, so their keys stay upper case with
         * the underscores. __BOMID__ is keyed "__BOMID__", unlike BOMField.BOMID, which is keyed
         * "bomid", so the two never collide.
         */
        __BATCHPOLICY_BILLNUMBER__(String.class),
        __BOMID__(Long.class),
        __BOM_ENTRYID__(Long.class),
        __BOM_IDX__(Integer.class),
        __BOM_VERSION__(Long.class),
        __CHILDAMTTYPE__(String.class),
        __CHILDDENOMINATOR__(BigDecimal.class),
        __CHILDFIXSCRAP__(BigDecimal.class),
        __CHILDINVALIDDATE__(Long.class),
        __CHILDMATERIALPLAN__(Long.class),
        __CHILDNUMERATOR__(BigDecimal.class),
        __CHILDQTY__(BigDecimal.class),
        __CHILDSUPPLYTYPE__(String.class),
        __CHILDTYPE__(String.class),
        __CHILDVALIDDATE__(Long.class),
        __COPOPERATION__(String.class),
        __COPTYPE__(Integer.class),
        __DEPENDENT_UNIT_QTY__(BigDecimal.class),
        __DYNAMICSCRAPFORMULA__(String.class),
        __DYNAMICSCRAPRATIO__(BigDecimal.class),
        __END_DATE__(Long.class),
        __ENTRYAUXPROPERTY__(Long.class),
        __EXIST_KEYPART__(Boolean.class),
        __FIXSCRAP__(BigDecimal.class),
        __INVLEVEL_BILLNUMBER__(String.class),
        __INVLEVEL_REQUIRE__(Boolean.class),
        __INV_PO_QTY__(BigDecimal.class),
        __ISDEPENDENT__(Integer.class),
        __ISONWORK__(Boolean.class),
        __IS_CALC_REQUIRE__(Boolean.class),
        __IS_EXPANDABLE__(Boolean.class),
        __IS_INTERNAL_GROSS_DEMAND__(Boolean.class),
        __IS_KEYPART__(Boolean.class),
        /**
         * This constant and the __MERGE_REQ... ones below end with a single underscore; their keys
         * are exactly these names, so any lookup must spell them the same way.
         */
        __IS_MERGE_(Boolean.class),
        __LEADTIME__(Integer.class),
        __MATERIALPLAN__(Long.class),
        __MERGE_REQBILL_ENTRYID_(Long.class),
        __MERGE_REQBILL_ENTRYSEQ_(Integer.class),
        __MERGE_REQBILL_ID_(Long.class),
        __MERGE_REQBILL_NUM_(String.class),
        __MERGE_REQQTY_(BigDecimal.class),
        __ORDER_DATE__(Long.class),
        __ORIGIN_DEMAND_DATE__(Long.class),
        __PARENT_BOMID__(Long.class),
        __PARENT_MATERIAL__(Long.class),
        __PLAN_TAG__(Long.class),
        __PO_ID__(Long.class),
        __PRIORITY_LEVEL__(Integer.class),
        __QUOTA_SUPPLIER__(Long.class),
        __REAL_PARENT_MATERIAL__(Long.class),
        __REAL_QUATA__(BigDecimal.class),
        __REMARK__(String.class),
        __REPLACE_KEY__(String.class),
        __REPLACE_QTY__(BigDecimal.class),
        /**
         * Declared with Object.class, so the type says nothing narrower about the values held in
         * this column.
         */
        __REPLACE_STRUCT__(Object.class),
        __REQUIRE_ORG_CHAIN__(String.class),
        __REQUIRE_SOURCE__(String.class),
        __SCRAPRATIO__(BigDecimal.class),
        __SRC_DATE__(Long.class),
        __START_DATE__(Long.class),
        __SUPPLY_IDX__(Integer.class),
        __SUPPLY_QTY__(BigDecimal.class),
        __UNUSED_REC_QTY__(BigDecimal.class);

        /**
         * Set once per constant by the constructor and never changed, so getType gives the same
         * class for the life of the program.
         */
        private final Class<?> type;

        RequireField(Class<?> type) {
            this.type = type;
        }

        /**
         * Derived on each call through fieldName rather than stored, so the key always follows the
         * constant's declared name.
         */
        public String getName() {
            return fieldName(this);
        }

        /** The type of the field's values. */
        public Class<?> getType() {
            return type;
        }
    }

    /** The columns of supply rows. */
    public enum SupplyField {
        /**
         * Supply keys come from the same rule, so a name shared with RequireField, such as
         * WAREHOUSE (Long in both) or __PRIORITY_LEVEL__ (Integer in both), yields an identical
         * key in the two enums.
         */
        BASEUNIT(Long.class),
        BILLENTRYID(Long.class),
        BILLENTRYSEQ(Integer.class),
        BILLID(Long.class),
        BILLNUMBER(String.class),
        BILL_ENTITY(String.class),
        CONFIGUREDCODE(Long.class),
        COPSUPPLY(Boolean.class),
        DATE(Long.class),
        DYNAMIC_PLANSCOPE(Long.class),
        FLEXMETRICID(Long.class),
        FLEXMETRICVALUE(String.class),
        ISONWORK(Boolean.class),
        ISSTORAGEDATA(Boolean.class),
        LOCATIONNAME(String.class),
        MATERIAL(Long.class),
        MATERIALATTR(Integer.class),
        MATERIALFLEXPROPS(Long.class),
        ONWORKQTY(BigDecimal.class),
        ORIGINQTY(BigDecimal.class),
        OWNER(Long.class),
        PICKEDQTY(BigDecimal.class),
        PLANSCOPE(Long.class),
        PROJECTNUMBER(Long.class),
        QTY(BigDecimal.class),
        STOCKLOT(Long.class),
        STOCKSTATUS(Long.class),
        STOCKTYPE(Long.class),
        SUPPLANTAG(Long.class),
        SUPPLIER(Long.class),
        SUPPLYOPERATOR(Long.class),
        SUPPLYORGUNIT(Long.class),
        TRACKNUMBER(Long.class),
        WAREHOUSE(Long.class),
        WAREHOUSENAME(String.class),
        YIELD(BigDecimal.class),
        /**
         * These two start with only one underscore, which is enough for fieldName to keep them
         * upper case: the key of _IS_RESERVE_SUPPLY_ is "_IS_RESERVE_SUPPLY_".
         */
        _IS_INV_LEVEL_OCCUPIED_(Boolean.class),
        _IS_RESERVE_SUPPLY_(Boolean.class),
        __ADJUST_FLAG__(Integer.class),
        __ADJUST_PLAN_DATE__(Long.class),
        __ADJUST_QTY__(BigDecimal.class),
        __EXCEPTIONMESSAGE__(String.class),
        __EXCEPTIONNUMBER__(String.class),
        __HAS_WHOLE_ADJUST__(Boolean.class),
        __INV_REQUIRE_KEY_(String.class),
        __IS_OCCUPIED__(Boolean.class),
        __IS_REPLACE__(Boolean.class),
        __MANUAL_CREATE_COP__(Boolean.class),
        __PRIORITY_LEVEL__(Integer.class),
        __SUPPLY_PRIORITY__(Integer.class),
        __VIRTUAL_SUPPLY__(Boolean.class),
        __WASTE_STORAGE_DEAL_TIME__(Long.class);

        private final Class<?> type;

        SupplyField(Class<?> type) {
            this.type = type;
        }

        public String getName() {
            return fieldName(this);
        }

        /** The type of the field's values. */
        public Class<?> getType() {
            return type;
        }
    }

    /** The columns of BOM rows (one row a BOM entry, with its header). */
    public enum BOMField {
        /**
         * All BOM constants but the last three have no leading underscore, so their keys are lower
         * case, for example CHILDMATERIAL as "childmaterial".
         */
        BOMID(Long.class),
        BOMNUMBER(String.class),
        BOMVERSION(Long.class),
        CHILDAMTTYPE(String.class),
        CHILDBOMVERSION(Long.class),
        CHILDDENOMINATOR(BigDecimal.class),
        CHILDECN(Long.class),
        CHILDFIXEDSCRAP(BigDecimal.class),
        CHILDINVALIDDATE(Long.class),
        CHILDLOCATION(Long.class),
        CHILDMATERIAL(Long.class),
        CHILDMATERIALATTR(Integer.class),
        CHILDNUMERATOR(BigDecimal.class),
        CHILDPRODUCEDELAYTIME(Integer.class),
        CHILDQTY(BigDecimal.class),
        CHILDSCRAPRATE(BigDecimal.class),
        CHILDSUPPLYORGUNIT(Long.class),
        CHILDSUPPLYTYPE(String.class),
        CHILDTYPE(String.class),
        CHILDUNIT(Long.class),
        CHILDVALIDDATE(Long.class),
        CHILDWAREHOUSE(Long.class),
        COPOPERATION(String.class),
        COPTYPE(Integer.class),
        ECN(Long.class),
        ENTRYCONFIGUREDCODE(Long.class),
        ENTRYID(Long.class),
        ENTRYMATERIALFLEXPROP(Long.class),
        FEATURETYPE(Long.class),
        ISJUMP(Boolean.class),
        ISPASSREQ(Boolean.class),
        ISREPLACE(Boolean.class),
        ISREPLACEPLANMM(Boolean.class),
        ISSUPERBOM(Boolean.class),
        MATERIAL(Long.class),
        REMARK(String.class),
        REPLACEMETHOD(String.class),
        REPLACEPLAN(Long.class),
        REPLACEPRIORITY(Integer.class),
        REPLACESTRA(String.class),
        WASTAGERATE(BigDecimal.class),
        WASTAGERATEFORMULA(String.class),
        /**
         * Same name and Boolean type as RequireField.__EXIST_KEYPART__, so both enums give this
         * column the key "__EXIST_KEYPART__".
         */
        __EXIST_KEYPART__(Boolean.class),
        __IS_KEY_MATERIAL__(Boolean.class),
        __SUPER_BOMID__(Long.class);

        private final Class<?> type;

        BOMField(Class<?> type) {
            this.type = type;
        }

        public String getName() {
            return fieldName(this);
        }

        /** The type of the field's values. */
        public Class<?> getType() {
            return type;
        }
    }

    /** The columns that requirement and supply rows both have. */
    public enum CommonField {
        /**
         * Both names begin with an underscore, so the keys are "__MODEL_ID__" and
         * "__MODEL_NUMBER__" exactly as written.
         */
        __MODEL_ID__(String.class),
        __MODEL_NUMBER__(String.class);

        private final Class<?> type;

        CommonField(Class<?> type) {
            this.type = type;
        }

        public String getName() {
            return fieldName(this);
        }

        /** The type of the field's values. */
        public Class<?> getType() {
            return type;
        }
    }
}
