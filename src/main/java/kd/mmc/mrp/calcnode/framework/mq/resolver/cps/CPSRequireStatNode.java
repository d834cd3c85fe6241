/*
 * Works out how many sets of one requirement row can be fully kitted from available supplies,
 * descending its bill of materials one node per level. A caller constructs a node, calls
 * initialize with maps shared by the whole tree, then calls calcUsageStats. The node draws on its
 * own supply, or on its exploded BOM or the rows already drawing on its on-work supply. For each
 * child it consumes supplies, recurses into child nodes for any shortfall and lowers the parent
 * quantity to the tightest child. Consumption is kept on CPSSupplyStatNode trackers in the shared
 * allUsedSupplys map; finish commits it, doRollback undoes it, and replacement trials undo their
 * own attempts through a second pair of lists.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrg;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.CPSUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Each instance is one node of the kitting tree, bound to one requirement row and at most one
 * supply row. Child nodes are cached in statsCache4MFT and statsCache4BOM and reused, so most
 * per-call fields are reset by the parent before each reuse rather than set once in the
 * constructor.
 */
public class CPSRequireStatNode implements Serializable {


    /**
     * Writes the detailed warnings that are emitted when the RECORD_DETAIL_LOG setting equals "1".
     */
    private static Log logger = LogFactory.getLog(CPSRequireStatNode.class);
    private static final long serialVersionUID = 999154902541624175L;

    // 待齐套物料供给行索引
    private Integer supplyRowIdx;
    // 待齐套需求行
    private RequireRowData reqData;
    /**
     * Received through initialize and copied onto on-work child nodes; nothing in this class reads
     * it beyond passing it on.
     */
    private Map<String, Integer> bomCache;
    /**
     * Handed to DataMatchUtils.findBOMChildren together with a BOM id. One map is shared by every
     * node of a tree through initialize.
     */
    private Map<String, List<Integer>> bomChildrenCache;

    /**
     * Replacement structures for the child list this node last built, keyed by replacement-plan id
     * as text. It is rebuilt whenever bomChildren or mftChildren is first filled, so it follows
     * whichever list was built last, and calcReplace reads it for every child.
     */
    Map<String, ReplaceStruct> replaceMap;

    /**
     * Maps a supply row index to its consumption tracker. One map is shared by every node of a
     * tree, so a quantity consumed by one child is no longer available to its siblings or to
     * deeper levels. Trackers are created on first use by initStatNode or initOnWorkStatNode, and
     * finish walks all of them.
     */
    private Map<Integer, CPSSupplyStatNode> allUsedSupplys;

    /**
     * Passed through initialize to every child node; this class never reads it.
     */
    private StringBuilder keyBuffer;

    /**
     * Finds BOMs, calculates dates and creates dependent requirements. If setDateUtil was not
     * called it is created on the first calculation, and each child node receives the parent's
     * instance.
     */
    private MRPMDependentReqNewStep dateUtil;

    /**
     * Each supply tracker this node changes is passed to doSnap with this list before the change;
     * finish and doRollback later walk the list.
     */
    private List<CPSSupplyStatNode> changedNodes = new LinkedList<>();
    /**
     * Child nodes evaluated from this node; finish and doRollback recurse into each of them.
     */
    private List<CPSRequireStatNode> changedStats = new LinkedList<>();

    /**
     * Second snapshot lists used by replacement trials: they are rolled back and cleared between
     * attempts and cleared again to keep an outcome, while changedNodes and changedStats keep
     * everything for the final finish or rollback.
     */
    private List<CPSSupplyStatNode> subChangedNodes = new LinkedList<>();
    private List<CPSRequireStatNode> subChangedStats = new LinkedList<>();

    // 部件级数
    private int llc;
    // 需求分摊入口需求行
    private int topReqIdx;
    // 需求物料所在的上级物料索引（内部在循环遍历下级物料的时候，使用的就是这个字段）
    private int parentReqIdx;
    //物料的主循环次数
    private int mainCycleCount = 0;

    // 递归子物料齐套判断的次数
    private int mftChildrenCycleCount;

    /**
     * Counts createChildrenStruct calls made by this node plus the counts of its BOM child nodes;
     * it only feeds the top-level log line.
     */
    private int bomChildrenCycleCount;

    /**
     * Log level passed to updateSubStepLog for each child row, and handed unchanged to every child
     * node.
     */
    private int subLogLevel;

    /**
     * Exploded BOM children of this node's own requirement, kept after the first successful
     * explosion so that later calls on a cached node skip the BOM search.
     */
    private List<RequireRowData> bomChildren;
    /**
     * Rows already drawing on this node's on-work supply; parents set it back to null before
     * reusing a cached on-work node, because those rows depend on the supply being evaluated.
     */
    private List<RequireRowData> mftChildren;

    // key:material's id
    // value:statNode
    private Map<String, CPSRequireStatNode> statsCache4MFT;

    // key:material's id
    // value:statNode
    private Map<String, CPSRequireStatNode> statsCache4BOM;

    // key:llc+materialId,
    // value:subSupplyIdx
    private Map<String, List<Integer>> supplyCache = new HashMap<>();

    /**
     * The constructor appends a dash. For example a top prefix "top" becomes "top-", and a child
     * created at level 0, position 3 gets "top-0-3" which becomes "top-0-3-", so cache keys built
     * from it differ between positions.
     */
    private String keyPrefix;

    // 路径，主要用来区分调用
    private String path = "";

    // 标识当前节点是否是一个冲突节点
    private boolean isConflict = false;

    // 已消耗的物料记录
    private Set<String> consumes = new HashSet<>();

    // 待齐套物料所用供应的最大日期
    private Long cpsDate = 0l;

    // 需求和供应ID 用来判断当前路径下的可用量是否已经被使用
    private Set<String> onWorkSupplys = new HashSet<>();

    // 齐套数校验时，判断父件所有子件是否存在关键件的缓存
    private Map<Integer, Boolean> existKeyPartMap = new HashMap<>();

    /**
     * Null on a top node; a parent gives each BOM child a fresh id before each call, and buildPath
     * appends it.
     */
    private String uuid;

    /**
     * Set when a usable supply that is not stock data was drawn on at this node or merged in from
     * a child node; virtual supplies clear it.
     */
    private boolean isWayFullSet = false;

    /**
     * Stores only the identity of the node. The shared maps arrive later through initialize, which
     * has to run before calcUsageStats.
     */
    public CPSRequireStatNode(String keyPrefix, int topReqIdx, RequireRowData reqData,
                              int parentReqIdx, Integer supplyRowIdx, int llc, int subLogLevel) {

        // A top node receives the caller's prefix; child nodes receive their parent's prefix
        // extended by level and position.
        this.keyPrefix = keyPrefix + "-";
        this.topReqIdx = topReqIdx;
        this.parentReqIdx = parentReqIdx;
        this.reqData = reqData;
        this.supplyRowIdx = supplyRowIdx;
        this.llc = llc;
        this.subLogLevel = subLogLevel;
    }

    /**
     * Gives this node the same cache and tracker maps as the rest of the tree, replacing the
     * private supplyCache and existKeyPartMap set by the field initialisers.
     */
    public void initialize(Map<String, CPSRequireStatNode> statsCache4MFT,
                           Map<String, CPSRequireStatNode> statsCache4BOM,
                           Map<String, List<Integer>> supplyCache,
                           Map<Integer, CPSSupplyStatNode> allUsedSupplys,
                           Map<String, Integer> bomCache,
                           Map<String, List<Integer>> bomChildrenCache,
                           StringBuilder keyBuffer,
                           Map<Integer, Boolean> existKeyPartMap){

        this.statsCache4MFT = statsCache4MFT;
        this.statsCache4BOM = statsCache4BOM;
        this.supplyCache = supplyCache;
        this.allUsedSupplys = allUsedSupplys;
        this.bomCache = bomCache;
        this.bomChildrenCache = bomChildrenCache;
        this.keyBuffer = keyBuffer;
        this.existKeyPartMap = existKeyPartMap;
    }

    /**
     * Optional; calcUsageStatsImpl creates a MRPMDependentReqNewStep from the context when none
     * was given.
     */
    public void setDateUtil(MRPMDependentReqNewStep dateUtil){

        this.dateUtil = dateUtil;
    }

    /**
     * 构建路径string
     * @param netDemand
     * @param path
     * @param supplyIdx
     * @param requireIdx
     * @param uuid
     * @return String
     */
    private String buildPath(BigDecimal netDemand,String path,Integer supplyIdx,Integer requireIdx,String uuid){
        // Missing flexible properties, configured code or track number are replaced by "0" so that
        // each of the seven values appended below is present.
        String auxpty = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()),"0");
        String configCode = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()),"0");
        String trackNumber = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.TRACKNUMBER.getName()),"0");
        // A top node starts a fresh path; a child node extends the path it copied from its parent,
        // so the path grows by seven appended values per level.
        if(StringUtils.isEmpty(path)){
            StringBuilder buffer = new StringBuilder();
            buffer.append(netDemand)
                    .append("")
                    .append(reqData.getValue(DefaultField.RequireField.MATERIAL.getName()))
                    .append("")
                    .append(auxpty)
                    .append("")
                    .append(configCode)
                    .append("")
                    .append(trackNumber)
                    .append("")
                    .append(supplyIdx)
                    .append("")
                    .append(uuid);
            path = buffer.toString();
        }else{
            StringBuilder buffer = new StringBuilder(path);
            buffer.append("")
                    .append(netDemand)
                    .append("")
                    .append(reqData.getValue(DefaultField.RequireField.MATERIAL.getName()))
                    .append("")
                    .append(auxpty)
                    .append("")
                    .append(configCode)
                    .append("")
                    .append(trackNumber)
                    .append("")
                    .append(supplyIdx)
                    .append("")
                    .append(uuid);
            path = buffer.toString();
        }
        return path;
    }

    /*
     * 根据父物料的齐套数量计算当前物料的齐套数量
     * topRow主要用来查找需求分摊的时候，给下级的需求设定一个分摊的需求
     * uuid主要用来区分不同的走同一路径的分摊点
     */
    public BigDecimal calcUsageStats(KDCloudCPSEnv ctx, BigDecimal netDemand, BigDecimal min, RequireRowData topRow,Integer supplyIdx) {
        // Used only for the elapsed time in the top-level log line.
        long start = System.currentTimeMillis();

        // A top call has no distributing row, so this node's own requirement row serves as topRow.
        if(topRow == null){
            topRow = this.reqData;
        }

        String oldPath = this.path;
        // The path carries this level's piece only while the calculation runs; child nodes copy
        // this.path during that time.
        this.path = buildPath(netDemand,this.path,supplyIdx,topRow.getRowIdx(),uuid);
        BigDecimal ret = calcUsageStatsImpl(ctx, netDemand, min, topRow);
        // Restoring the path lets the next call on this cached node start from the prefix its
        // parent gives it rather than from the extended path.
        this.path = oldPath;
        // Logs only for the top level (llc 0); the cost is in whole seconds because of the integer
        // division by 1000.
        if(this.llc == 0 && "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
            logger.warn(String.format ("mmc-cps-mrprunner, mId: %s, cost: %s, mainCycle: %s, mftChildrenCycle: %s, bomChildrenCycle: %s",
                    reqData.getValue(DefaultField.RequireField.MATERIAL.getName()),
                    (System.currentTimeMillis() - start)/1000,
                    this.mainCycleCount,this.mftChildrenCycleCount,this.bomChildrenCycleCount));
        }
        return ret;
    }

    /**
     * Commits a finished calculation: every tracker in the shared map runs finish, on-work
     * supplies write their remaining quantity back, and the change lists of this node and its
     * children are emptied. topComplete is only passed on to the children.
     */
    public void finish(IMRPEnvProvider ctx, BigDecimal topComplete) {
        consumes.clear();
        RequirementDataTable requireTbl = ctx.requireDatas();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        // allUsedSupplys is shared by the whole tree, so each child node reached below walks the
        // same trackers again.
        for (Map.Entry<Integer, CPSSupplyStatNode> entry: allUsedSupplys.entrySet()) {

            Integer k = entry.getKey();
            CPSSupplyStatNode v = entry.getValue();

            v.finish();

            // Only on-work supplies write back; other supplies are just finished.
            if (!MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), k), Boolean.FALSE)) {
                continue;
            }
            // 在制时，用剩余的齐套数来更新需求数量
            Integer requireIdx = MRPUtil.findSupOrReqIndex(ctx, false, k);
            // The requirement row that MRPUtil.findSupOrReqIndex returns for on-work supply k gets
            // the leftover quantity. For example max 100, Dep 30, BOM 10, DepSupply 20 leaves QTY
            // 40.
            requireTbl.updateValue(DefaultField.RequireField.QTY.getName(), requireIdx,
                    v.getMaxQty().subtract(v.getConsumeQty4Dep()).subtract(v.getConsumeQty4BOM()).subtract(v.getConsumeQty4DepSupply()));
        }
        // Trackers touched by this node also finish through its own change list, even when they
        // are not in the shared map.
        for (CPSSupplyStatNode node : this.changedNodes) {
            node.finish();
        }
        this.changedNodes.clear();
        this.subChangedNodes.clear();
        // Recursion reaches every node evaluated beneath this one.
        for (CPSRequireStatNode stats : changedStats) {
            stats.finish(ctx, topComplete);
        }
        this.changedStats.clear();
        this.subChangedStats.clear();
    }

    /**
     * Undoes all consumption recorded by this node and, recursively, by the child nodes it
     * evaluated. onWorkSupplys is shared by reference with its children, so clearing it here
     * empties it for them as well.
     */
    public void doRollback() {
        consumes.clear();
        this.changedNodes.forEach(node -> node.doRollback());
        this.changedStats.forEach(stats -> stats.doRollback());
        this.changedNodes.clear();
        this.subChangedNodes.clear();
        this.changedStats.clear();
        this.subChangedStats.clear();
        this.onWorkSupplys.clear();
    }

    public boolean isConflict() {
        return isConflict;
    }

    public boolean isWayFullSet() {
        return isWayFullSet;
    }

    public Long getCPSDate() {
        return cpsDate;
    }

    public Integer getTopRowIdx() {
        return topReqIdx;
    }

    public Integer getSupplyRowIdx() {
        return supplyRowIdx;
    }

    /**
     * Chooses how to kit this node: with no supply it explodes its BOM, with an on-work supply it
     * combines the rows already drawing on that order with a BOM check, and with any other supply
     * it simply consumes that supply.
     */
    private BigDecimal calcUsageStatsImpl(KDCloudCPSEnv ctx,
                                          BigDecimal netDemand, BigDecimal min, RequireRowData topRow) {

        // Lazily created so that a node built without setDateUtil still has a
        // MRPMDependentReqNewStep; child nodes are given this instance.
        if(dateUtil == null) {
            dateUtil = new MRPMDependentReqNewStep(ctx);
        }
        // An empty subRows list tells calcMaxCompleteQtyImpl to explode this requirement's own
        // BOM.
        if (this.supplyRowIdx < 0) {
            return calcMaxCompleteQty(ctx, netDemand, new ArrayList<>(), null, min, topRow);
        }
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        CPSSupplyStatNode node = allUsedSupplys.get(this.supplyRowIdx);
        Boolean isOnWork = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), supplyRowIdx), Boolean.FALSE);
        // The supply's ISONWORK flag decides the branch; a missing flag counts as false.
        if (isOnWork) {
            return calcOnWorkQty(ctx, node, supplyTbl, netDemand, min, topRow);
        } else {
            return calcCompleteQty(ctx, node, supplyTbl, netDemand, topRow);
        }
    }

    /**
     * Kits a node whose supply is an on-work order. The sets the order's existing child rows can
     * already complete come first; for any remaining demand the order itself is checked like a
     * parent with children, and the result is recorded against the same tracker. Example: demand
     * 50, tracker max 40, so demand becomes 40; children complete 25, leaving 15; if 10 more can
     * be kitted, 35 is returned.
     */
    private BigDecimal calcOnWorkQty(KDCloudCPSEnv ctx, CPSSupplyStatNode node, SupplymentDataTable supplyTbl, BigDecimal netDemand, BigDecimal min, RequireRowData topRow) {
        // 供应行分录ID
        onWorkSupplys.add(MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), supplyRowIdx), ""));
        // calcQtyByChildrenReceive fills this list with the rows drawing on the supply, and
        // calcMaxCompleteQty later evaluates the same list.
        List<RequireRowData> subRows = new ArrayList<>(16);
        // 因为是在制，所以当前属性的completeQty应该以对比齐套子件的消耗为前提计算
        BigDecimal completeQty = calcQtyByChildrenReceive(ctx, subRows, netDemand, supplyRowIdx);
        // Used as the tracker's maximum only when no tracker exists yet for this supply.
        BigDecimal targetQty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), this.supplyRowIdx), BigDecimal.ZERO);
        if (node == null) {
            node = initOnWorkStatNode(ctx, reqData, this.supplyRowIdx, targetQty, this, netDemand);
        }

        // Snapshot goes to both lists so that a full rollback and a replacement-trial rollback
        // both restore the tracker.
        node.doSnap(this.changedNodes);
        node.doSnap(this.subChangedNodes);

        // Demand is capped at the tracker's maximum, so an on-work supply is never asked for more
        // sets than its quantity.
        if(netDemand.compareTo(node.getMaxQty()) >= 0) {
            netDemand = node.getMaxQty();
        }
        // Sets already complete through existing child rows are recorded as Dep consumption, and
        // addCompleteDatas charges the children's own supplies for them.
        if (completeQty.compareTo(BigDecimal.ZERO) > 0) {
            // 在制的子件是齐套了
            node.setConsumeQty4Dep(this.topReqIdx, this.llc, completeQty, this.path, topRow);
            addCompleteDatas(ctx, completeQty);
            netDemand = netDemand.subtract(completeQty);
        }

        // min is lowered to the remaining demand when it is larger, then passed down.
        if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
            if(min.compareTo(netDemand) > 0) {
                min = netDemand;
            }
            // 还有剩余需求，对比在制下的需求是否能满足父件需求
            BigDecimal canWorkQty = calcMaxCompleteQty(ctx, netDemand, subRows, node, min,topRow);
            // What the on-work order can still kit is recorded as DepSupply consumption, separate
            // from the Dep consumption above.
            node.setConsumeQty4DepSupply(this.topReqIdx, llc, canWorkQty, reqData, path);
            completeQty = completeQty.add(canWorkQty);
        }
        return completeQty;
    }

    /**
     * Kits a node with an ordinary supply: the answer is the supply's unconsumed quantity capped
     * at the demand. Example: quantity 100, BOM consumption 30, DepSupply consumption 20 leaves
     * 50; a demand of 40 returns 40 and records 40 as BOM consumption.
     */
    private BigDecimal calcCompleteQty(IMRPEnvProvider ctx, CPSSupplyStatNode node, SupplymentDataTable supplyTbl,
            BigDecimal netDemand, RequireRowData topRow) {

        // A missing quantity counts as zero.
        BigDecimal supplyQty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), this.supplyRowIdx), BigDecimal.ZERO);
        // An existing tracker means other requirements may already have drawn on this supply, so
        // both of those kinds of consumption are removed.
        if (node != null) {
            supplyQty = supplyQty.subtract(node.getConsumeQty4BOM());// 消耗了BOM倒冲的需求
            supplyQty = supplyQty.subtract(node.getConsumeQty4DepSupply()); // 也得扣除子件消耗的供应量,否则会超卖
        } else {

            node = initStatNode(ctx,supplyRowIdx,supplyQty);
        }
        /*提取当前供应的最大日期*/
        this.cpsDate = Math.max(this.cpsDate, MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.DATE.getName(), this.supplyRowIdx), 0l));
        /*非库存数据时标记在途齐套*/
        if(!MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), this.supplyRowIdx), Boolean.FALSE)) this.isWayFullSet = true;
        // Snapshots happen before the consumption changes so that rollback restores the earlier
        // values.
        node.doSnap(changedNodes);
        node.doSnap(subChangedNodes);
        // Capping at the demand keeps the recorded consumption equal to what this node actually
        // takes.
        if(supplyQty.compareTo(netDemand) >= 0) supplyQty = netDemand;
        node.setConsumeQty4BOM(this.topReqIdx, llc, supplyQty, path, reqData);
        return supplyQty;
    }

    /**
     * Runs the child-list evaluation inside a trace span so it can be timed separately; the span
     * closes when the method returns or throws.
     */
    private BigDecimal calcMaxCompleteQty(KDCloudCPSEnv ctx,
                                          BigDecimal netDemand, List<RequireRowData> subRows,
                                          CPSSupplyStatNode currentNode, BigDecimal min,
                                          RequireRowData topRow) {
        try(TraceSpan ts = Tracer.create("","calcMaxCompleteQty")){
            return calcMaxCompleteQtyImpl(ctx,netDemand,subRows,currentNode,min,topRow);
        }
    }


    /**
     *
     * @param ctx
     * @param netDemand 净需求数量
     * @param subRows 领用需求
     * @param currentNode 当前供应信息
     * @param min
     * @param topRow 最顶层需求
     * @return BigDecimal
     */
    private BigDecimal calcMaxCompleteQtyImpl(KDCloudCPSEnv ctx, BigDecimal netDemand,
                                              List<RequireRowData> subRows, CPSSupplyStatNode currentNode, BigDecimal min,
                                              RequireRowData topRow) {
        // Picks the child list to evaluate and then hands it to calcTargetQty. Explosions are
        // cached in bomChildren and on-work rows in mftChildren, so a cached node does the
        // expensive lookup once.
        List<RequireRowData> tmpBomChildren;
        // An empty subRows means explode this node's own BOM; a non-empty list comes from
        // calcQtyByChildrenReceive and holds the rows drawing on an on-work supply.
        if (subRows.isEmpty()) {
            if (this.bomChildren == null) {

                // Purchased parts have no BOM. Their empty list is not cached, so the check
                // repeats on each call.
                if (MaterialAttribute.PURCHASEDPART.getValue() ==
                        MRPUtil.convert(reqData.get(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue())) {
                    tmpBomChildren = new ArrayList<>(0);
                } else {
                    // Without a supply org no BOM is searched; the row is tagged as having no BOM
                    // and the empty list is not cached.
                    if(reqData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()) == null ){
                        /*没有供应组织时标记找不到BOM*/
                        CPSUtil.tagBOMNotFound(reqData);
                        tmpBomChildren = new ArrayList<>(0);
                    }else{
                        // Uses the demand as the quantity for the BOM search.
                        int bomIdx = dateUtil.findBOM(reqData,netDemand); // 单级展开时，这里查到的BOM就是目标BOM了
                        if (bomIdx < 0) {
                            // Whether a missing BOM is tagged depends on the context's CPS type.
                            if(!"".equals(ctx.getCPSType())){
                                CPSUtil.tagBOMNotFound(reqData);
                            }
                            tmpBomChildren = new ArrayList<>(0);
                        } else {
                            // isReplace false: these are the BOM's own entries; in key-part mode
                            // initBOMEntrys also marks which children lead to key parts.
                            tmpBomChildren = initBOMEntrys(ctx, reqData, bomIdx, netDemand, false);
                            // 按物料属性排序
                            tmpBomChildren.sort(new MaterialAttrCmp2());
                            // Replacement plans are looked up once for the freshly built list and
                            // stay with this node until another list is built.
                            replaceMap = CPSUtil.getReplaceMap(ctx, tmpBomChildren);
                            this.bomChildren = tmpBomChildren;
                        }
                    }
                }
            } else {
                tmpBomChildren = this.bomChildren;
            }
        } else {
            // Once mftChildren is set, later subRows are ignored until a parent sets it back to
            // null.
            if (this.mftChildren == null) {

                subRows.sort(new MaterialAttrCmp2());
                // This early return comes before caching, so a later call with positive demand
                // still caches its list.
                if (BigDecimal.ZERO.compareTo(netDemand) >= 0) {
                    return BigDecimal.ZERO;
                }
                this.mftChildren = subRows;
                replaceMap = CPSUtil.getReplaceMap(ctx, mftChildren);
            }
            tmpBomChildren = this.mftChildren;
        }
        // Outside key-part mode, an empty child list gives zero sets; in key-part mode
        // calcTargetQty4KeyPart decides, and it may use the node's own supply or a virtual one.
        if (tmpBomChildren.isEmpty() && !ctx.isKeyPart()) {
            return BigDecimal.ZERO;
        }
        // netDemand becomes the starting target; calcTargetQty lowers it child by child.
        return calcTargetQty(ctx,netDemand,tmpBomChildren,min,topRow);
    }

    // 关键件模式下的齐套数计算
    private BigDecimal calcTargetQty4KeyPart(KDCloudCPSEnv ctx, BigDecimal targetQty, List<RequireRowData> tmpBomChildren, BigDecimal min, RequireRowData topRow) {

        // Marks __EXIST_KEYPART__ on each child and, if still unset, on this row, before the check
        // below reads those marks.
        targetKeyPart(ctx, targetQty, tmpBomChildren, this.reqData);

        // Whether this material is itself a key part; it only decides whether an empty child list
        // gives zero below.
        Boolean isKeyPart = MRPUtil.convert(this.reqData.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()), Boolean.FALSE);

        // Negative supply index means this node explodes its BOM and has no supply of its own.
        boolean isNoSupply = this.supplyRowIdx < 0;
        RequirementDataTable requireTbl = ctx.requireDatas();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();

        // 判断子件中是否存在关键件
        boolean isExist = false;
        // Only the mark set by targetKeyPart is checked, so a child with no mark counts as having
        // no key part.
        for (RequireRowData row : tmpBomChildren) {
            if (MRPUtil.convert(row.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), Boolean.FALSE)) {
                isExist = true;
                break;
            }
        }

        if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
            logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,targetQty:%s,isExist:%s,tmpBomChildren.size:%s,material:%s,isNoSupply:%s,node:%s",
                    targetQty,isExist,tmpBomChildren.size(),this.reqData.getValue(DefaultField.RequireField.MATERIAL.getName()),isNoSupply,this.allUsedSupplys.get(this.supplyRowIdx)));
        }
        // When no child leads to a key part, the node is judged by its own supply rather than by
        // its children.
        if(!isExist){
            // 子件中没有关键件时，路径回退到上一级
            String copyPath = this.path;
            // The trimmed copyPath, not this.path, labels the consumption recorded in this branch.
            String[] virPath = copyPath.split("");
            // Pieces are dropped only when the split gives more than seven; buildPath appends
            // seven values per level.
            if(virPath.length>7){
                String[] arr = new String[virPath.length-7];
                System.arraycopy(virPath,0,arr,0,virPath.length-7);
                copyPath = String.join("",arr);
            }
            // A key part with no children at all yields zero sets; otherwise the two branches
            // below behave the same.
            if(isKeyPart){
                if (tmpBomChildren.isEmpty()) {
                    return BigDecimal.ZERO;
                }
                if(!isNoSupply){
                    // The tracker for this node's own supply must already exist in the shared map
                    // here.
                    CPSSupplyStatNode node = this.allUsedSupplys.get(this.supplyRowIdx);
                    // Only Dep consumption is deducted. Example: max 30, Dep 10, target 25 gives
                    // 20 recorded and 20 returned.
                    BigDecimal unUsedCompleteQty = node.getMaxQty().subtract(node.getConsumeQty4Dep());
                    node.doSnap(this.changedNodes);
                    node.doSnap(this.subChangedNodes);

                    if (unUsedCompleteQty.compareTo(BigDecimal.ZERO) > 0) {
                        if (unUsedCompleteQty.compareTo(targetQty) >= 0) {
                            //可用齐套数大于目标齐套数，可用齐套数可以满足目标齐套数
                            node.setConsumeQty4Dep(topReqIdx, llc, targetQty, copyPath,topRow);
                        } else {
                            node.setConsumeQty4Dep(topReqIdx, llc, unUsedCompleteQty, copyPath,topRow);
                            //可用齐套数小于目标齐套数，最大可用齐套数覆盖目标齐套数
                            targetQty = unUsedCompleteQty;
                        }
                    } else {
                        //可用齐套数不大于0，为不齐套，齐套数应为0
                        targetQty = BigDecimal.ZERO;
                    }
                    // This return ends the evaluation without visiting any child.
                    return targetQty;
                }
                else{
                    // With no supply of its own, the node gets a virtual supply built from its
                    // requirement row, so that the consumption is recorded somewhere.
                    int size = supplyTbl.getColIdx().size();
                    Object[] data = new Object[size];
                    // Columns not set here stay null in the new row.
                    data[supplyTbl.getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name()).intValue()] = this.reqData.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.DATE.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.DATE.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLNUMBER.getName()).intValue()] = "";
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLID.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.BILLID.getName());
                    // The virtual row takes the requirement's entry id; calcTargetQty skips
                    // virtual supplies whose entry id differs from the requiring row's, so only
                    // this requirement can draw on it.
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYID.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.BILLENTRYID.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.MATERIAL.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALATTR.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.MATERIALATTR.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILL_ENTITY.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYSEQ.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.TRACKNUMBER.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.CONFIGUREDCODE.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALFLEXPROPS.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName()).intValue()] = true;
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.QTY.getName());
                    // This second write to the model-number column is the value the row keeps.
                    data[supplyTbl.getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name()).intValue()] = ResManager.loadKDString("", "CalcNetDemand_10", "mmc-mrp-mservice-controlnode", new Object[0]);
                    RowData supply = new RowData(supplyTbl.getSrcDatas(),supplyTbl.getColIdx(),data,supplyTbl.size()-1,ResType.SUPPLY);
                    // fillNoIndex returns the index the new supply row receives, and that index
                    // keys its tracker.
                    int virtualSupplyIdx = supplyTbl.fillNoIndex(supply);
                    // The tracker's maximum is targetQty, not the copied row quantity, and the
                    // full target is consumed at once.
                    CPSSupplyStatNode node = initStatNode(ctx,virtualSupplyIdx,targetQty);
                    node.doSnap(changedNodes);
                    node.doSnap(subChangedNodes);
                    // Drawing on a virtual supply resets the in-transit flag this node had
                    // gathered so far.
                    this.isWayFullSet = false;
                    node.setConsumeQty4BOM(topReqIdx, llc, targetQty, copyPath, this.reqData);
                    return targetQty;
                }
            }
            else{
                // Same handling as the key-part branch above, but without the zero result for an
                // empty child list.
                if(!isNoSupply) {
                    CPSSupplyStatNode node = this.allUsedSupplys.get(this.supplyRowIdx);
                    BigDecimal unUsedCompleteQty = node.getMaxQty().subtract(node.getConsumeQty4Dep());
                    node.doSnap(this.changedNodes);
                    node.doSnap(this.subChangedNodes);

                    if (unUsedCompleteQty.compareTo(BigDecimal.ZERO) > 0) {
                        if (unUsedCompleteQty.compareTo(targetQty) >= 0) {
                            //可用齐套数大于目标齐套数，可用齐套数可以满足目标齐套数
                            node.setConsumeQty4Dep(topReqIdx, llc, targetQty, copyPath,topRow);
                        } else {
                            node.setConsumeQty4Dep(topReqIdx, llc, unUsedCompleteQty, copyPath,topRow);
                            //可用齐套数小于目标齐套数，最大可用齐套数覆盖目标齐套数
                            targetQty = unUsedCompleteQty;
                        }
                    } else {
                        //可用齐套数不大于0，为不齐套，齐套数应为0
                        targetQty = BigDecimal.ZERO;
                    }
                    return targetQty;
                }
                else{
                    // Same virtual-supply construction as in the key-part branch above.
                    int size = supplyTbl.getColIdx().size();
                    Object[] data = new Object[size];
                    data[supplyTbl.getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name()).intValue()] = this.reqData.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.DATE.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.DATE.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLNUMBER.getName()).intValue()] = "";
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLID.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.BILLID.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYID.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.BILLENTRYID.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.MATERIAL.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALATTR.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.MATERIALATTR.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILL_ENTITY.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYSEQ.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.TRACKNUMBER.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.CONFIGUREDCODE.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALFLEXPROPS.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName()).intValue()] = true;
                    data[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName()).intValue()] = this.reqData.getValue(DefaultField.RequireField.QTY.getName());
                    data[supplyTbl.getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name()).intValue()] = ResManager.loadKDString("", "CalcNetDemand_10", "mmc-mrp-mservice-controlnode", new Object[0]);
                    RowData supply = new RowData(supplyTbl.getSrcDatas(),supplyTbl.getColIdx(),data,supplyTbl.size()-1,ResType.SUPPLY);
                    int virtualSupplyIdx = supplyTbl.fillNoIndex(supply);
                    CPSSupplyStatNode node = initStatNode(ctx,virtualSupplyIdx,targetQty);
                    node.doSnap(changedNodes);
                    node.doSnap(subChangedNodes);
                    this.isWayFullSet = false;
                    node.setConsumeQty4BOM(topReqIdx, llc, targetQty, copyPath, this.reqData);
                    return targetQty;
                }
            }
        }

        // In this mode only children leading to a key part can lower the target; the rest of the
        // loop matches calcTargetQty.
        isConflict = false;
        //如果存在，则子节点递归
        for (int i = 0; i < tmpBomChildren.size(); i++) {
            // Called for each child and each supply, so a stopped calculation is noticed inside
            // long loops.
            ctx.testEnvStatus();
            this.mainCycleCount++;

            final RequireRowData reqData = tmpBomChildren.get(i);

            // 过滤齐套处理异常
            Object excptionNumber = reqData.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName());
            // Children whose exception number contains this code are skipped and do not limit the
            // parent.
            if (MRPUtil.convert(excptionNumber, "").contains("87")) {
                continue;
            }

            // A child with no key part below it cannot limit the parent in key-part mode.
            Boolean childExistKeyPart = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), Boolean.FALSE);
            // 子件下不存在关键件时跳过
            if (!childExistKeyPart) {
                continue;
            }

            // 无用量，则不用齐套
            BigDecimal unitUseQty = (BigDecimal)reqData.getValue(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName());
            // A zero usage makes the child irrelevant to how many parent sets can be kitted.
            if(BigDecimal.ZERO.compareTo(unitUseQty) == 0) {
                continue;
            }

            // See calcTargetQty for how the need, the supply draw-down and the parent reduction
            // are computed; this loop repeats those steps.
            BigDecimal requireQty = BigDecimal.ZERO;

            /*
             * 此处需求数量应该考虑固定损耗 如果有固定损耗，则数量不是简单的乘法 如果是表达式的话，需要再加上固定损耗的部分
             */
            BigDecimal fixScrap = BigDecimal.ZERO;
            if (ctx.isScrapRation()) {
                fixScrap = MRPUtil.convert(reqData.getBigDecimal(DefaultField.RequireField.__CHILDFIXSCRAP__.getName()), BigDecimal.ZERO);
            }

            // 数量
            Object unit = reqData.getValue(DefaultField.RequireField.BASEUNIT.getName());
            // 如果是用量表达式的话，需要另外判断
            String qtyType = reqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName()) == null ? "" : (String) reqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName());
            // With unit 2 and fixed scrap 1 the need is 3 regardless of targetQty; in the other
            // branch a target of 10 gives 21 before unit rounding.
            if ("".equals(qtyType)) {// 定量
                requireQty = unitUseQty.add(fixScrap);
            } else {
                //（通过unit计算精度，targetQty，子件 物料用量及固定损耗，然后求 unitUseQty） targetQty表示父物料的齐套数
                requireQty = MRPUtil.multiply2(ctx, unit, targetQty, unitUseQty).add(fixScrap);
            }
            // 先消耗需求行已分摊到的供应
            if(reqData.getValue(DefaultField.RequireField.__SUPPLY_IDX__.getName()) != null){
                // A child row with __SUPPLY_IDX__ already has an allocated supply whose tracker
                // must be in the shared map.
                CPSSupplyStatNode node = this.allUsedSupplys.get(reqData.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
                // Only DepSupply consumption reduces what the allocated supply still offers to its
                // own child row.
                BigDecimal recQty = node.getMaxQty();
                recQty = recQty.subtract(node.getConsumeQty4DepSupply());
                node.doSnap(this.changedNodes);
                node.doSnap(this.subChangedNodes);
                // Example: 5 left and a need of 7 consumes 5 and leaves 2 to be found among other
                // supplies.
                if(requireQty.compareTo(recQty) <= 0){
                    //满足需求
                    node.setConsumeQty4DepSupply(this.topReqIdx,this.llc+1,requireQty,reqData,this.path);
                    requireQty = BigDecimal.ZERO;
                }else{
                    requireQty = requireQty.subtract(recQty);
                    node.setConsumeQty4DepSupply(this.topReqIdx,this.llc+1,recQty,reqData,this.path);
                }
                // A child fully covered by its allocated supply neither lowers the target nor is
                // recorded in consumes.
                if(requireQty.compareTo(BigDecimal.ZERO) <= 0){
                    continue;
                }
            }

            if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,requireQty:%s,reqData:%s",
                        requireQty,reqData));
            }
            // Need after the allocated supply; calcReplace uses it as the quantity the replacement
            // group has to cover.
            final BigDecimal originQty = requireQty;

            Object pId = this.reqData.getValue(DefaultField.RequireField.MATERIAL.getName());
            // 子件id
            Object subId = reqData.getValue(DefaultField.RequireField.MATERIAL.getName());

            // this.llc + "-" + i 这个代表子件属于父件形成到当前的供需链路队列序列
            String cacheKey = this.keyPrefix + this.llc + "-" + i + "-" + subId;
            // Candidate supply lists are shared across the tree through supplyCache and cached per
            // ancestor prefix, level, child position and material.
            List<Integer> supplys = supplyCache.get(cacheKey);
            if (supplys == null) {
                // Matching supplies are handed to isUseEnableOrder, then ordered unless fast mode
                // is on, and finally ordered by reservation; the resulting order decides which
                // supply is drawn first.
                supplys = DataMatchUtils.findSupplysUtil(false, reqData, ctx);
                MRPUtil.isUseEnableOrder(ctx, supplyTbl, supplys, reqData);
                Object strategyId = reqData.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
                // The cast unboxes the setting directly, so the setting has to be present.
                Boolean isFastEnable = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
                // In fast mode the plan-strategy priority and comparator ordering are skipped,
                // leaving the reservation ordering below.
                if(!isFastEnable) {
                    // 计划策略的供应排序
                    supplys = supplyTbl.sortByPriority(reqData.getString(DefaultField.RequireField.SUPPLYORGUNIT.getName()), supplys, strategyId == null ? null : String.valueOf(strategyId));
                    supplys.sort(new DataMatchUtils.SupplySortComparator(ctx));
                }
                // The reservation ordering is the last one applied, so it wins over the earlier
                // orderings.
                supplys = ctx.supplyDatas().sortSupplyByReserve(ctx, supplys,reqData);

                supplyCache.put(cacheKey, supplys);
            }


            // Records one log line per child, naming the top, parent and child rows with the
            // current target, and saves it at once.
            ctx.createLogRecorder().updateSubStepLog(subLogLevel, "entrydetailmsg_tag",String.format(ResManager.loadKDString("", "CPSRequireStatNode_0", "mmc-mrp-mservice-calcnode", new Object[0]),
                    this.llc,requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(),topReqIdx),pId,subId,targetQty,
                    requireTbl.getValue(DefaultField.RequireField.BILLNUMBER.getName(),topReqIdx),requireTbl.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName(),topReqIdx),requireTbl.getValue(DefaultField.RequireField.BILL_ENTITY.getName(),topReqIdx),
                    this.reqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()),this.reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()), this.reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName()),
                    reqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()),reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()), reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName())));
            ctx.createLogRecorder().saveStepLog(false);

            // 消耗子件供应
            for (Integer secSupplyRowIdx : supplys){

                // Supplies are drawn in list order until the need reaches zero.
                ctx.testEnvStatus();
                BigDecimal subSupplyQty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), secSupplyRowIdx), BigDecimal.ZERO);

                Boolean isOnWork = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), secSupplyRowIdx), Boolean.FALSE);

                /*获取待齐套物料所用供应的最大日期*/
                this.cpsDate = Math.max(this.cpsDate, MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.DATE.getName(), secSupplyRowIdx), 0L));

                // Supply and requirement entry ids are compared for virtual supplies and combined
                // to remember on-work use.
                String supplyId = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(),secSupplyRowIdx),"");
                String requireId = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.BILLENTRYID.getName()),"");

                // 判断虚拟供应是否可用
                Boolean isVirtual = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName(), secSupplyRowIdx), Boolean.FALSE);
                // A virtual supply belongs to the requirement it was built from, which is
                // recognised through the copied entry id.
                if (isVirtual && !supplyId.equals(requireId)) {
                    continue;
                }

                // An on-work supply is evaluated through its own child node rather than by plain
                // subtraction.
                if(isOnWork){
                    // The set is shared along the path, so an order already evaluated as a node's
                    // own supply, or already used for this child row, is skipped.
                    if(onWorkSupplys.contains(supplyId) || onWorkSupplys.contains(supplyId+""+requireId)){
                        continue;
                    }

                    // Marking before the recursion stops the same order from being taken again for
                    // this row deeper down.
                    onWorkSupplys.add(supplyId + ""+requireId);
                    // 在制的子件
                    String key = this.keyPrefix+String.valueOf(subId);
                    // One cached node per material under this prefix is reused for every on-work
                    // supply of that material; its state is reset below.
                    CPSRequireStatNode onWorkStats = statsCache4MFT.get(key);
                    if (onWorkStats == null) {

                        // The child's prefix adds this level and position so its own cache keys
                        // differ from those of its siblings.
                        String keyPrefix = this.keyPrefix + llc + "-" + i;
                        // The nearest parent index is the child's own row, or this node's parent
                        // row when the child was exploded and has no row index.
                        onWorkStats = new CPSRequireStatNode(keyPrefix,topReqIdx,reqData,getNearestParentIdx(reqData),secSupplyRowIdx,llc+1,subLogLevel);
                        onWorkStats.initialize(statsCache4MFT, statsCache4BOM,supplyCache,allUsedSupplys,bomCache,bomChildrenCache,keyBuffer,existKeyPartMap);
                        statsCache4MFT.put(key, onWorkStats);
                        // These repeat what initialize already set; dateUtil is not part of
                        // initialize and has to be copied here.
                        onWorkStats.bomCache = this.bomCache;
                        onWorkStats.bomChildrenCache = this.bomChildrenCache;
                        onWorkStats.allUsedSupplys = this.allUsedSupplys;
                        onWorkStats.keyBuffer = this.keyBuffer;
                        onWorkStats.dateUtil = this.dateUtil;
                    }

                    // 缓存的节点需要重新设置状态字段
                    onWorkStats.reqData = reqData;
                    // Every field that a previous use could have left behind is reset before the
                    // node is used for this supply.
                    onWorkStats.parentReqIdx = this.getNearestParentIdx(reqData);
                    onWorkStats.consumes.clear();
                    onWorkStats.isConflict = false;
                    onWorkStats.consumes.addAll(this.consumes);
                    // Children of this child are recorded one level deeper.
                    onWorkStats.llc = this.llc + 1;
                    onWorkStats.mainCycleCount = 0;
                    onWorkStats.mftChildrenCycleCount = 0;
                    // The child continues this node's path; its own calcMaxCompleteQty call below
                    // does not extend it.
                    onWorkStats.path = this.path;
                    // Shared by reference, so on-work supplies used under the child stay blocked
                    // for the rest of this path.
                    onWorkStats.onWorkSupplys = this.onWorkSupplys;
                    // addCompleteDatas and calcMaxCompleteQty on the child read supplyRowIdx, so
                    // it has to be set first.
                    onWorkStats.supplyRowIdx = secSupplyRowIdx;
                    // The children consumed are those of this supply, not of the supply the node was cached with.
                    onWorkStats.mftChildren = null;
                    onWorkStats.topReqIdx = this.topReqIdx;

                    // The tracker's maximum is the order quantity, set only when the tracker is
                    // first created.
                    CPSSupplyStatNode node = initOnWorkStatNode(ctx, reqData, secSupplyRowIdx, subSupplyQty, onWorkStats, requireQty);

                    // Registered so finish and doRollback reach the child; a child reused for
                    // several supplies appears several times.
                    changedStats.add(onWorkStats);
                    subChangedStats.add(onWorkStats);
                    List<RequireRowData> children = new ArrayList<>(16);
                    // 子件齐套
                    BigDecimal onWorkQty = calcQtyByChildrenReceive(ctx, children, requireQty, secSupplyRowIdx);
                    // Sets already complete through the order's existing child rows are recorded
                    // as Dep consumption and charged to those children's supplies.
                    if (onWorkQty.compareTo(BigDecimal.ZERO) > 0) { //在制齐套
                        node.doSnap(this.changedNodes);
                        node.doSnap(this.subChangedNodes);
                        // Example: 12 sets complete for a need of 8 records 8 and ends the need; 5
                        // complete for 8 records 5 and leaves 3.
                        if (onWorkQty.compareTo(requireQty) >= 0) {
                            // 在制的子件齐套了
                            node.setConsumeQty4Dep(this.topReqIdx, llc + 1, requireQty, this.path, reqData);
                            onWorkStats.addCompleteDatas(ctx, requireQty);
                            requireQty = BigDecimal.ZERO;
                        } else { //在制不齐套
                            node.setConsumeQty4Dep(this.topReqIdx, llc + 1, onWorkQty, this.path, reqData);
                            onWorkStats.addCompleteDatas(ctx, onWorkQty);

                            requireQty = requireQty.subtract(onWorkQty);
                        }
                    }

                    // Any remaining need tries to kit more of the order itself from its children's
                    // supplies.
                    if(requireQty.compareTo(BigDecimal.ZERO) > 0) {
                        // Example: max 20, DepSupply 5, Dep 8 leaves 7 that the order can still
                        // kit.
                        BigDecimal subUnCompleteQty = node.getMaxQty();
                        subUnCompleteQty = subUnCompleteQty.subtract(node.getConsumeQty4DepSupply()).subtract(node.getConsumeQty4Dep()); // 需要计算子件以下在制的符合条件的进度
                        // A fully committed order is passed over, and the next supply in the list
                        // is tried.
                        if(subUnCompleteQty.compareTo(BigDecimal.ZERO) > 0 ) { //子件以下在制还没齐套，还有剩下的可用数量
                            node.doSnap(this.changedNodes);
                            node.doSnap(this.subChangedNodes);
                            // The order's child rows need key-part marks before the child node
                            // evaluates them.
                            if(ctx.isKeyPart()) {
                                targetKeyPart(ctx, targetQty, children, reqData);
                            }

                            // Quantities are converted with the supply's yield for the recursion
                            // (flag false) and converted back after it (flag true).
                            if(ctx.isYield()) {// 供应转换需求前，再次折算供应的数量
                                BigDecimal yield = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.YIELD.getName(), secSupplyRowIdx), BigDecimal.ONE);
                                requireQty = MRPUtil.calcYield(yield, supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx), requireQty, ctx, false);  // 跟子件单位做转换
                                subUnCompleteQty = MRPUtil.calcYield(yield, supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx), subUnCompleteQty, ctx, false);  // 跟子件单位做转换
                            }
                            // The child evaluates at most the smaller of need and remaining order
                            // quantity, using the rows gathered by calcQtyByChildrenReceive, with
                            // this tracker as its current node.
                            subUnCompleteQty = onWorkStats.calcMaxCompleteQty(ctx, CPSUtil.min(requireQty, subUnCompleteQty), children, node, BigDecimal.ZERO, requireTbl.fetchRow(this.getNearestParentIdx(reqData)));
                            // Materials, conflicts and loop counts found by the child are merged
                            // into this node.
                            this.consumes.addAll(onWorkStats.consumes);
                            if (!this.isConflict) {
                                this.isConflict = onWorkStats.isConflict;
                            }
                            this.mainCycleCount += onWorkStats.mainCycleCount;
                            this.mftChildrenCycleCount += onWorkStats.mftChildrenCycleCount;
                            // The kitted part is recorded as DepSupply on the order's tracker.
                            node.setConsumeQty4DepSupply(this.topReqIdx, this.llc+1, subUnCompleteQty,reqData,this.path);
                            // The result is capped to the need before it is taken off.
                            if(subUnCompleteQty.compareTo(requireQty) >= 0) {
                                subUnCompleteQty = requireQty;
                                requireQty = BigDecimal.ZERO;
                            }else {
                                requireQty = requireQty.subtract(subUnCompleteQty);
                                // A partial draw on a supply that is not stock data marks
                                // in-transit kitting.
                                if(subUnCompleteQty.compareTo(BigDecimal.ZERO) > 0 && !MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), secSupplyRowIdx), Boolean.FALSE)) this.isWayFullSet = true;
                            }
                            if(ctx.isYield()){ //供应可用数量必须跟子件折算到本次需求的级别
                                BigDecimal yield = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.YIELD.getName(), secSupplyRowIdx), BigDecimal.ONE);
                                requireQty = MRPUtil.calcYield(yield, supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx), requireQty, ctx, true);
                                subUnCompleteQty = MRPUtil.calcYield(yield, supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx), subUnCompleteQty, ctx, true);
                            }
                        }
                    }
                }else {
                    // Plain supply: the tracker is fetched or created with the supply quantity as
                    // its maximum.
                    CPSSupplyStatNode node = initStatNode(ctx, secSupplyRowIdx, subSupplyQty);
                    // 扣除其他需求已消耗的供应量，避免超供
                    subSupplyQty = subSupplyQty.subtract(node.getConsumeQty4BOM());
                    // Dep consumption is not deducted for plain supplies; only BOM and DepSupply
                    // consumption reduce what is left.
                    subSupplyQty = subSupplyQty.subtract(node.getConsumeQty4DepSupply());
                    node.doSnap(this.changedNodes);
                    node.doSnap(this.subChangedNodes);

                    /*非库存数据时标记在途齐套*/
                    if(subSupplyQty.compareTo(BigDecimal.ZERO) > 0  && !MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), secSupplyRowIdx), Boolean.FALSE)){
                        this.isWayFullSet = true;
                    }

                    // The kind of consumption follows the parent: BOM when this node exploded its
                    // own BOM, DepSupply when it has its own supply.
                    if (requireQty.compareTo(subSupplyQty) > 0) {//子件需求大于现存量
                        requireQty = requireQty.subtract(subSupplyQty);

                        // Example: need 12, 5 left consumes 5 and continues with 7; need 4
                        // consumes 4 and ends the search.
                        if(isNoSupply){
                            node.setConsumeQty4BOM(topReqIdx, llc+1, subSupplyQty,path,reqData);
                        }
                        else{
                            node.setConsumeQty4DepSupply(topReqIdx, llc+1,subSupplyQty,reqData,path);
                        }
                    }
                    else{ // 小于现存量
                        if(isNoSupply){
                            node.setConsumeQty4BOM(topReqIdx, llc+1, requireQty,path,reqData);
                        }
                        else{
                            node.setConsumeQty4DepSupply(topReqIdx, llc+1, requireQty,reqData,path);
                        }
                        requireQty = BigDecimal.ZERO;
                    }
                }
                // Stops at an exactly zero need, leaving the remaining supplies untouched.
                if(requireQty.compareTo(BigDecimal.ZERO) == 0){
                    break;
                }
            }

            // Whatever the child's supplies cannot cover is sought by exploding the child's own
            // BOM.
            if(requireQty.compareTo(BigDecimal.ZERO) > 0) {
                // 如果需求剩余，那么走下一级的供应
                // 在消耗子件bom
                String key = this.keyPrefix + String.valueOf(subId);
                // BOM child nodes are cached per material under this prefix, separately from
                // on-work nodes.
                CPSRequireStatNode bomStats = statsCache4BOM.get(key);
                if (bomStats == null) {

                    String keyPrefix = this.keyPrefix + llc + "-" + i;

                    // Supply index -1 sends the child straight to its own BOM explosion in
                    // calcUsageStatsImpl.
                    bomStats = new CPSRequireStatNode(keyPrefix,topReqIdx,reqData,getNearestParentIdx(reqData),-1,llc+1,subLogLevel);
                    bomStats.initialize(statsCache4MFT, statsCache4BOM,supplyCache,allUsedSupplys,bomCache,bomChildrenCache,keyBuffer,existKeyPartMap);
                    statsCache4BOM.put(key, bomStats);
                    bomStats.dateUtil = this.dateUtil;
                    // A new node starts its supply date at the requirement's date.
                    bomStats.cpsDate = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.DATE.getName()), 0L);
                }

                // Cached nodes are reused, so the row and the fields below are reset before each
                // use.
                bomStats.reqData = reqData;

                // 缓存的节点需要重新设置状态字段
                bomStats.parentReqIdx = this.parentReqIdx;
                // Reset so that a conflict from a previous use does not carry over.
                bomStats.isConflict = false;
                bomStats.consumes.clear();
                bomStats.consumes.addAll(this.consumes);
                bomStats.llc = this.llc + 1;
                bomStats.mainCycleCount = 0;
                bomStats.bomChildrenCycleCount = 0;
                bomStats.path = this.path;
                bomStats.topReqIdx = this.topReqIdx;
                bomStats.onWorkSupplys = this.onWorkSupplys;
                // A fresh id keeps the child's path piece distinct even when material, quantity
                // and supply repeat.
                bomStats.uuid = ID.genStringId();
                // These merges read the child's flag and date as they stand before the call below.
                this.isWayFullSet = bomStats.isWayFullSet || this.isWayFullSet;
                this.cpsDate = Math.max(bomStats.cpsDate, this.cpsDate);

                // 先折算为基本计量单位再去乘以用量
                if(ctx.isYield()){
                    // 取需求行上的损耗率
                    Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
                    // The requirement row's yield converts the need before the recursion and
                    // converts the remainder back after it.
                    BigDecimal yield = MRPUtil.toBigDecimal(myield);
                    requireQty = MRPUtil.calcYield(yield, reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), requireQty, ctx, false);
                }
                // 走完子件供应后，供应转换需求
                BigDecimal subCompleteQty = bomStats.calcUsageStats(ctx, requireQty, BigDecimal.ZERO, requireTbl.fetchRow(this.parentReqIdx),-1);
                // The child's materials, conflict flag and counters are merged after the
                // recursion.
                this.consumes.addAll(bomStats.consumes);
                if(!this.isConflict) {this.isConflict = bomStats.isConflict;}
                this.mainCycleCount += bomStats.mainCycleCount;
                this.bomChildrenCycleCount += bomStats.bomChildrenCycleCount;
                this.changedStats.add(bomStats);
                this.subChangedStats.add(bomStats);
                // The need left after the child's BOM has been tried.
                requireQty = requireQty.subtract(subCompleteQty);

                //供应可用数量必须跟子件折算到本次需求的级别
                if(ctx.isYield()){
                    Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
                    BigDecimal yield = MRPUtil.toBigDecimal(myield);

                    requireQty = MRPUtil.calcYield(yield, reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), requireQty, ctx, true);
                }
            }
            // Replacement materials can cover part of the remaining need when replacement is
            // enabled.
            requireQty = this.calcReplace(ctx, replaceMap, reqData, targetQty, requireQty, originQty);

            BigDecimal subQty = BigDecimal.ZERO;
            // In the first branch any shortfall stops the parent entirely; in the other branch the
            // parent count is recomputed from the shortfall.
            if ("".equals(qtyType)) {
                if (requireQty.compareTo(BigDecimal.ZERO) > 0) { // 该需求的供应不足，导致父件最终不齐套，则父件的齐套数为0
                    subQty = BigDecimal.ZERO;
                } else {
                    subQty = targetQty;
                }
            } else {
                // 用子件剩余缺口反算父件齐套数
                subQty = MRPUtil.divide(ctx, unit, MRPUtil.multiply2(ctx,unit,targetQty,unitUseQty).subtract(requireQty.subtract(fixScrap)),unitUseQty);
            }
            // The smaller value becomes the target for the following children.
            int cmp = targetQty.compareTo(subQty);
            if( cmp > 0) {
                targetQty = subQty;
            }

            // A material seen earlier at this level, or merged in from a child node, marks a
            // conflict.
            if(!this.isConflict) {
                this.isConflict = this.consumes.contains(String.valueOf(subId));// 实际只要不是第一个，都是冲突的。
            }
            // Recorded after the check, so a material conflicts only with its earlier occurrences.
            this.consumes.add(String.valueOf(subId)); // 把当前层次相同的物料记下
        }
        return targetQty;
    }

    /**
     * Marks which child rows lead to a key part, and marks the parent too if it has no mark yet.
     * Marks go both on the rows and on their BOM rows, and parent-level results are kept in
     * existKeyPartMap for createChildrenStruct. targetQty is accepted but not read.
     */
    public void targetKeyPart(KDCloudCPSEnv ctx, BigDecimal targetQty, List<RequireRowData> tmpBomChildren, RequireRowData parentRow){

        BOMStructDataTable bomTbl = ctx.bomDatas();
        boolean flag = false;
        // Index of the parent's BOM row, or -1 when none was recorded.
        Integer parentBomIdx = MRPUtil.convert(parentRow.getValue(DefaultField.RequireField.__BOM_IDX__.getName()), -1);

        // mark the keypart
        for (RequireRowData childRow : tmpBomChildren) {

            // Rows marked earlier keep their mark and count toward the parent flag without a new
            // search.
            if(childRow.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()) != null) {

                if (!flag) flag = MRPUtil.convert(childRow.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()),Boolean.FALSE);
                continue;
            }

            // findKeyPart may descend the child's whole BOM tree.
            boolean exist = findKeyPart(ctx, bomTbl, childRow);
            if (!flag) flag = exist;

            Integer childBomIdx = MRPUtil.convert(childRow.getValue(DefaultField.RequireField.__BOM_IDX__.getName()), -1);

            // update
            childRow.update(DefaultField.BOMField.__EXIST_KEYPART__.getName(), exist);
            // Children without a BOM row are marked on the row only.
            if (childBomIdx != -1) {
                bomTbl.updateValue(DefaultField.BOMField.__EXIST_KEYPART__.getName(), childBomIdx, exist);
                // When a child sits on the parent's BOM row, the parent-level flag so far is
                // remembered for that BOM index.
                if (parentBomIdx.equals(childBomIdx)) existKeyPartMap.put(childBomIdx, flag);
            }
        }

        // mark the parent is the keypart
        if(parentRow.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()) == null) {

            // An existing parent mark is left as it is.
            parentRow.update(DefaultField.BOMField.__EXIST_KEYPART__.getName(), flag);
            if (parentBomIdx != -1) {
                bomTbl.updateValue(DefaultField.BOMField.__EXIST_KEYPART__.getName(), parentBomIdx, flag);

            }
        }
    }


    // 查看当前物料下的下级是否存在关键件
    private boolean findKeyPart(KDCloudCPSEnv ctx, BOMStructDataTable bomTbl, RequireRowData reqData){

        // The row's own quantity is used for the BOM search and for the date calculation.
        BigDecimal netDemand = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);

        // A purchased part answers from its own key-part flag, with no BOM search.
        if (MaterialAttribute.PURCHASEDPART.getValue() ==
                MRPUtil.convert(reqData.get(DefaultField.RequireField.MATERIALATTR.getName()),
                        MaterialAttribute.OTHER.getValue())) {

            // 如果是采购件，直接取当前的值，不需要往下遍历
            return MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()), Boolean.FALSE);
        }

        // A material without a BOM also answers from its own key-part flag.
        int bomIdx = dateUtil.findBOM(reqData,netDemand); // 单级展开时，这里查到的BOM就是目标BOM了
        // 如果找不到BOM，那么看当前物料是否是关键件
        if (bomIdx < 0) {
            return MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()), Boolean.FALSE);
        }

        // The BOM id selects the children through the shared bomChildrenCache.
        String bomFID = String.valueOf(bomTbl.getValue(DefaultField.BOMField.BOMID.getName(), bomIdx));
        // With no children, the result is the row's existing mark, which counts as false when
        // absent.
        List<Integer> bomIdxs = DataMatchUtils.findBOMChildren(ctx, bomChildrenCache, bomFID);
        if (!bomIdxs.isEmpty()) {

            List<RequireRowData> bomEntrys = new ArrayList<>(5);
            // Dates are calculated before explosion, as initBOMEntrys does.
            dateUtil.calcDate(reqData, netDemand);
            HashMap<Integer, Integer> parentBalancePeriod = new HashMap<>(16);
            HashMap<Integer, BigDecimal> parentQuota = new HashMap<>(16);
            HashMap<Integer, BigDecimal> rQtyMap = new HashMap<>(16);

            boolean flag = false;
            // Each BOM child is exploded on its own and searched recursively; this can traverse
            // the whole BOM tree.
            for (int j = 0; j < bomIdxs.size(); j++) {

                bomChildrenCycleCount++;
                // A fresh replacement map is passed and isReplace is false, so entries are built
                // without replacement structures.
                createChildrenStruct(dateUtil, bomEntrys, ctx, reqData, rQtyMap, parentQuota, parentBalancePeriod, new HashMap<>(), bomIdxs, bomIdxs.get(j), bomFID, j, false, existKeyPartMap);
                // Phantom children are dropped by createChildrenStruct and leave an empty list.
                if (bomEntrys.isEmpty()) continue;

                RequireRowData next = bomEntrys.get(0);
                // Only the first exploded row of this BOM child is searched.
                boolean exist = findKeyPart(ctx, bomTbl, next);
                if (!flag) flag = exist;

                // The head row's result goes to existKeyPartMap; other entries are marked on their
                // BOM rows.
                if (bomIdx == bomIdxs.get(j))
                    existKeyPartMap.put(bomIdx, flag);
                else
                    bomTbl.updateValue(DefaultField.BOMField.__EXIST_KEYPART__.getName(), bomIdxs.get(j), exist);
                bomEntrys.clear();
            }

            // 如果自身就是关键件，那么整个BOM树都应该存在关键件
            if (MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()), Boolean.FALSE))
                flag = true;

            // The row and its BOM row receive the combined result, which the return below reads
            // back.
            reqData.update(DefaultField.BOMField.__EXIST_KEYPART__.getName(), flag);
            bomTbl.updateValue(DefaultField.BOMField.__EXIST_KEYPART__.getName(), bomIdx, flag);
        }

        return MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), Boolean.FALSE);
    }

    /**
     * Evaluates each child against the target and returns the largest parent quantity every child
     * can support. For each child it computes the need, draws on allocated supplies, then ranked
     * supplies including on-work orders, then the child's own BOM, then replacements. The target
     * falls to the tightest child, so later children are computed against the lower target.
     * Key-part mode hands over to calcTargetQty4KeyPart.
     */
    private BigDecimal calcTargetQty(KDCloudCPSEnv ctx, BigDecimal targetQty, List<RequireRowData> tmpBomChildren, BigDecimal min, RequireRowData topRow) {

        // In key-part mode that method runs its own loop instead of this one.
        if (ctx.isKeyPart()) return calcTargetQty4KeyPart(ctx,targetQty,tmpBomChildren,min,topRow);

        RequirementDataTable requireTbl = ctx.requireDatas();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        // Decides which kind of consumption child supplies record further down.
        boolean isNoSupply = this.supplyRowIdx < 0; //true 表示当前需求没有供应，false表示有供应

        // Reset for each evaluation; repeated materials set it again further down.
        isConflict = false;
        //如果存在，则子节点递归
        for (int i = 0; i < tmpBomChildren.size(); i++) {
            // Lets a stopped calculation be noticed between children.
            ctx.testEnvStatus();

            this.mainCycleCount++;

            final RequireRowData reqData = tmpBomChildren.get(i);

            // 无用量，则不用齐套
            BigDecimal unitUseQty = (BigDecimal)reqData.getValue(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName());
            // A zero usage means the child cannot limit the parent; the cast assumes the value is
            // a BigDecimal.
            if(BigDecimal.ZERO.compareTo(unitUseQty) == 0) {
                continue;
            }

            BigDecimal requireQty = BigDecimal.ZERO;

            /*
             * 此处需求数量应该考虑固定损耗 如果有固定损耗，则数量不是简单的乘法 如果是表达式的话，需要再加上固定损耗的部分
             */
            BigDecimal fixScrap = BigDecimal.ZERO;
            // createChildrenStruct takes fixed scrap out of the unit usage under the same flag, so
            // it is added back here once per evaluation rather than once per set.
            if (ctx.isScrapRation()) {
                fixScrap = MRPUtil.convert(reqData.getBigDecimal(DefaultField.RequireField.__CHILDFIXSCRAP__.getName()), BigDecimal.ZERO);
            }

            // 过滤齐套处理异常
            Object excptionNumber = reqData.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName());
            // Children whose exception number contains this code are skipped and do not limit the
            // parent.
            if (MRPUtil.convert(excptionNumber, "").contains("87")) {
                continue;
            }

            //  数量
            // 如果是用量表达式的话，需要另外判断
            String qtyType = reqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName()) == null ? "" : (String) reqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName());
            Object unit = reqData.getValue(DefaultField.RequireField.BASEUNIT.getName());

            // With unit 2 and fixed scrap 1 the first branch needs 3 whatever the target; the
            // other needs multiply2(10, 2) + 1 = 21 for a target of 10, rounded by the child's
            // unit.
            if ("".equals(qtyType)) {// 定量
                requireQty = unitUseQty.add(fixScrap);
            } else {  //（通过unit计算精度，targetQty，子件 物料用量及固定损耗，然后求 unitUseQty） targetQty表示父物料的齐套数
                requireQty = MRPUtil.multiply2(ctx, unit, targetQty, unitUseQty).add(fixScrap);
            }
            // 先消耗需求行已分摊到的供应
            if(reqData.getValue(DefaultField.RequireField.__SUPPLY_IDX__.getName()) != null){
                // __SUPPLY_IDX__ marks a child row that already has an allocated supply; its
                // tracker must already be in the shared map.
                CPSSupplyStatNode node = this.allUsedSupplys.get(reqData.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
                BigDecimal recQty = node.getMaxQty();
                recQty = recQty.subtract(node.getConsumeQty4DepSupply());
                node.doSnap(this.changedNodes);
                node.doSnap(this.subChangedNodes);
                // Example: 5 left and a need of 7 consumes 5 and leaves 2 for the supply search
                // below.
                if(requireQty.compareTo(recQty) <= 0){
                    //满足需求
                    node.setConsumeQty4DepSupply(this.topReqIdx,this.llc+1,requireQty,reqData,this.path);
                    requireQty = BigDecimal.ZERO;
                }else{
                    requireQty = requireQty.subtract(recQty);
                    node.setConsumeQty4DepSupply(this.topReqIdx,this.llc+1,recQty,reqData,this.path);
                }
                // A fully covered child neither lowers the target nor is recorded in consumes.
                if(requireQty.compareTo(BigDecimal.ZERO) <= 0){
                    continue;
                }
            }

            if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,requireQty:%s,reqData:%s",
                        requireQty,reqData));
            }
            // Need after the allocated supply; calcReplace uses it as the quantity the replacement
            // group has to cover.
            final BigDecimal originQty = requireQty;
            Object pId = this.reqData.getValue(DefaultField.RequireField.MATERIAL.getName());
            // 子件id
            Object subId = reqData.getValue(DefaultField.RequireField.MATERIAL.getName());

            // this.llc + "-" + i 这个代表子件属于父件形成到当前的供需链路队列序列
            String cacheKey = this.keyPrefix + this.llc + "-" + i + "-" + subId;
            // Example key: prefix "top-0-3-", level 1, position 2, material M gives
            // "top-0-3-1-2-M", shared by every node through supplyCache.
            List<Integer> supplys = supplyCache.get(cacheKey);
            if (supplys == null) {
                // Matching supplies are handed to isUseEnableOrder, ordered unless fast mode is
                // on, then ordered by reservation; this order decides which supply is drawn first.
                supplys = DataMatchUtils.findSupplysUtil(false, reqData, ctx);
                MRPUtil.isUseEnableOrder(ctx, supplyTbl, supplys, reqData);
                Object strategyId = reqData.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
                // The cast unboxes the setting directly, so the setting has to be present.
                Boolean isFastEnable = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
                if(!isFastEnable) {
                    // 计划策略的供应排序
                    supplys = supplyTbl.sortByPriority(reqData.getString(DefaultField.RequireField.SUPPLYORGUNIT.getName()), supplys, strategyId == null ? null : String.valueOf(strategyId));
                    supplys.sort(new DataMatchUtils.SupplySortComparator(ctx));
                }
                // The reservation ordering is the last one applied, so it wins over the earlier
                // orderings.
                supplys = ctx.supplyDatas().sortSupplyByReserve(ctx, supplys,reqData);

                supplyCache.put(cacheKey, supplys);
            }

            // One log line per child names the top, parent and child rows with the current target
            // and is saved at once.
            ctx.createLogRecorder().updateSubStepLog(subLogLevel, "entrydetailmsg_tag",String.format(ResManager.loadKDString("", "CPSRequireStatNode_0", "mmc-mrp-mservice-calcnode", new Object[0]),
                    this.llc,requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(),topReqIdx),pId,subId,targetQty,
                    requireTbl.getValue(DefaultField.RequireField.BILLNUMBER.getName(),topReqIdx),requireTbl.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName(),topReqIdx),requireTbl.getValue(DefaultField.RequireField.BILL_ENTITY.getName(),topReqIdx),
                    this.reqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()),this.reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()), this.reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName()),
                    reqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()),reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()), reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName())));
            ctx.createLogRecorder().saveStepLog(false);

            // 消耗子件供应
            for (Integer secSupplyRowIdx : supplys){

                ctx.testEnvStatus();
                // Supplies are drawn in list order until the need reaches zero.
                BigDecimal subSupplyQty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), secSupplyRowIdx), BigDecimal.ZERO);

                Boolean isOnWork = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), secSupplyRowIdx), Boolean.FALSE);
                /*获取待齐套物料所用供应的最大日期*/
                this.cpsDate = Math.max(this.cpsDate, MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.DATE.getName(), secSupplyRowIdx), 0L));

                // Entry ids let virtual supplies be matched to their requirement and on-work use
                // be remembered.
                String supplyId = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(),secSupplyRowIdx),"");
                String requireId = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.BILLENTRYID.getName()),"");

                // 判断虚拟供应是否可用
                Boolean isVirtual = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName(), secSupplyRowIdx), Boolean.FALSE);
                // Virtual supplies copy the entry id of the requirement they were built for, so
                // only that requirement may draw on one.
                if (isVirtual && !supplyId.equals(requireId)) {
                    continue;
                }

                // On-work supplies are evaluated through a child node, not by plain subtraction.
                if(isOnWork){
                    // The set is shared along the path: an order already evaluated as a node's own
                    // supply, or already used for this child row, is skipped.
                    if(onWorkSupplys.contains(supplyId) || onWorkSupplys.contains(supplyId+""+requireId)){
                        continue;
                    }

                    // Marked before recursing so deeper levels cannot take the same order again
                    // for this row.
                    onWorkSupplys.add(supplyId + ""+requireId);
                    // 在制的子件
                    String key = this.keyPrefix+String.valueOf(subId);
                    // One cached node per material under this prefix serves every on-work supply
                    // of that material; its state is reset below.
                    CPSRequireStatNode onWorkStats = statsCache4MFT.get(key);
                    if (onWorkStats == null) {

                        // Extending the prefix by this level and position keeps the child's cache
                        // keys apart from its siblings'.
                        String keyPrefix = this.keyPrefix + llc + "-" + i;
                        onWorkStats = new CPSRequireStatNode(keyPrefix,topReqIdx,reqData,getNearestParentIdx(reqData),secSupplyRowIdx,llc+1,subLogLevel);
                        onWorkStats.initialize(statsCache4MFT, statsCache4BOM,supplyCache,allUsedSupplys,bomCache,bomChildrenCache,keyBuffer,existKeyPartMap);
                        statsCache4MFT.put(key, onWorkStats);
                        onWorkStats.bomCache = this.bomCache;
                        onWorkStats.bomChildrenCache = this.bomChildrenCache;
                        onWorkStats.allUsedSupplys = this.allUsedSupplys;
                        onWorkStats.keyBuffer = this.keyBuffer;
                        onWorkStats.dateUtil = this.dateUtil;
                    }

                    // 缓存的节点需要重新设置状态字段
                    onWorkStats.reqData = reqData;
                    // Exploded rows have no row index, so the child falls back to this node's
                    // parent row.
                    onWorkStats.parentReqIdx = this.getNearestParentIdx(reqData);
                    onWorkStats.consumes.clear();
                    onWorkStats.isConflict = false;
                    onWorkStats.consumes.addAll(this.consumes);
                    onWorkStats.llc = this.llc + 1;
                    onWorkStats.mainCycleCount = 0;
                    onWorkStats.mftChildrenCycleCount = 0;
                    onWorkStats.path = this.path;
                    // Shared by reference, so on-work supplies blocked under the child stay
                    // blocked for this path.
                    onWorkStats.onWorkSupplys = this.onWorkSupplys;
                    // Must be set before addCompleteDatas and calcMaxCompleteQty on the child,
                    // which both read it.
                    onWorkStats.supplyRowIdx = secSupplyRowIdx;
                    // The children consumed are those of this supply, not of the supply the node was cached with.
                    onWorkStats.mftChildren = null;
                    // The child records its consumption under the same top requirement.
                    onWorkStats.topReqIdx = this.topReqIdx;

                    // An existing tracker is reused unchanged; otherwise its maximum is the order
                    // quantity.
                    CPSSupplyStatNode node = initOnWorkStatNode(ctx, reqData, secSupplyRowIdx, subSupplyQty, onWorkStats, requireQty);

                    // Registered so finish and doRollback reach the child.
                    changedStats.add(onWorkStats);
                    subChangedStats.add(onWorkStats);
                    List<RequireRowData> children = new ArrayList<>(16);
                    // 子件齐套
                    BigDecimal onWorkQty = calcQtyByChildrenReceive(ctx, children, requireQty, secSupplyRowIdx);
                    // Sets already complete through the order's existing child rows are recorded
                    // as Dep and charged to those rows' supplies.
                    if (onWorkQty.compareTo(BigDecimal.ZERO) > 0) { //在制齐套
                        node.doSnap(this.changedNodes);
                        node.doSnap(this.subChangedNodes);
                        if (onWorkQty.compareTo(requireQty) >= 0) {
                            // 在制的子件齐套了
                            node.setConsumeQty4Dep(this.topReqIdx, llc + 1, requireQty, this.path, reqData);
                            onWorkStats.addCompleteDatas(ctx, requireQty);
                            requireQty = BigDecimal.ZERO;
                        } else { //在制不齐套
                            node.setConsumeQty4Dep(this.topReqIdx, llc + 1, onWorkQty, this.path, reqData);
                            onWorkStats.addCompleteDatas(ctx, onWorkQty);

                            requireQty = requireQty.subtract(onWorkQty);
                        }
                    }

                    // Any remaining need tries to kit more of the order itself.
                    if(requireQty.compareTo(BigDecimal.ZERO) > 0) {
                        // Example: max 20, DepSupply 5, Dep 8 leaves 7 that the order can still
                        // kit.
                        BigDecimal subUnCompleteQty = node.getMaxQty();
                        subUnCompleteQty = subUnCompleteQty.subtract(node.getConsumeQty4DepSupply()).subtract(node.getConsumeQty4Dep()); // 需要计算子件以下在制的符合条件的进度
                        if(subUnCompleteQty.compareTo(BigDecimal.ZERO) > 0 ) { //子件以下在制还没齐套，还有剩下的可用数量
                            node.doSnap(this.changedNodes);
                            node.doSnap(this.subChangedNodes);
                            // The order's child rows need key-part marks before the child node
                            // evaluates them.
                            if(ctx.isKeyPart()) {
                                targetKeyPart(ctx, targetQty, children, reqData);
                            }

                            // Quantities are converted with the supply's yield for the recursion
                            // and converted back after it.
                            if(ctx.isYield()) {// 供应转换需求前，再次折算供应的数量
                                BigDecimal yield = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.YIELD.getName(), secSupplyRowIdx), BigDecimal.ONE);
                                requireQty = MRPUtil.calcYield(yield, supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx), requireQty, ctx, false);  // 跟子件单位做转换
                                subUnCompleteQty = MRPUtil.calcYield(yield, supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx), subUnCompleteQty, ctx, false);  // 跟子件单位做转换
                            }
                            // The child evaluates at most the smaller of need and remaining order
                            // quantity, using the rows from calcQtyByChildrenReceive and this
                            // tracker.
                            subUnCompleteQty = onWorkStats.calcMaxCompleteQty(ctx, CPSUtil.min(requireQty, subUnCompleteQty), children, node, BigDecimal.ZERO, requireTbl.fetchRow(this.getNearestParentIdx(reqData)));
                            this.consumes.addAll(onWorkStats.consumes);
                            if (!this.isConflict) {
                                this.isConflict = onWorkStats.isConflict;
                            }
                            this.mainCycleCount += onWorkStats.mainCycleCount;
                            this.mftChildrenCycleCount += onWorkStats.mftChildrenCycleCount;
                            // The kitted part is recorded as DepSupply on the order's tracker
                            // before the need is reduced.
                            node.setConsumeQty4DepSupply(this.topReqIdx, this.llc+1, subUnCompleteQty,reqData,this.path);
                            if(subUnCompleteQty.compareTo(requireQty) >= 0) {
                                subUnCompleteQty = requireQty;
                                requireQty = BigDecimal.ZERO;
                            }else {
                                requireQty = requireQty.subtract(subUnCompleteQty);
                                if(subUnCompleteQty.compareTo(BigDecimal.ZERO) > 0 && !MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), secSupplyRowIdx), Boolean.FALSE)) this.isWayFullSet = true;
                            }
                            if(ctx.isYield()){ //供应可用数量必须跟子件折算到本次需求的级别
                                BigDecimal yield = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.YIELD.getName(), secSupplyRowIdx), BigDecimal.ONE);
                                requireQty = MRPUtil.calcYield(yield, supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx), requireQty, ctx, true);
                                subUnCompleteQty = MRPUtil.calcYield(yield, supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx), subUnCompleteQty, ctx, true);
                            }
                        }
                    }
                }else {
                    // Plain supply: the tracker is fetched or created with the supply quantity as
                    // its maximum.
                    CPSSupplyStatNode node = initStatNode(ctx, secSupplyRowIdx, subSupplyQty);
                    // 扣除其他需求已消耗的供应量，避免超供
                    subSupplyQty = subSupplyQty.subtract(node.getConsumeQty4BOM());
                    // Only BOM and DepSupply consumption reduce what this supply offers here.
                    subSupplyQty = subSupplyQty.subtract(node.getConsumeQty4DepSupply());
                    node.doSnap(this.changedNodes);
                    node.doSnap(this.subChangedNodes);

                    /*非库存数据时标记在途齐套*/
                    if(subSupplyQty.compareTo(BigDecimal.ZERO) > 0  && !MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), secSupplyRowIdx), Boolean.FALSE)){
                        this.isWayFullSet = true;
                    }

                    // The kind of consumption follows this node: BOM when it has no supply of its
                    // own, DepSupply when it has.
                    if (requireQty.compareTo(subSupplyQty) > 0) {//子件需求大于现存量
                        requireQty = requireQty.subtract(subSupplyQty);

                        // Example: need 12 with 5 left consumes 5 and goes on with 7.
                        if(isNoSupply){
                            node.setConsumeQty4BOM(this.topReqIdx, llc+1, subSupplyQty,this.path,reqData);
                        }
                        else{
                            node.setConsumeQty4DepSupply(this.topReqIdx, llc+1,subSupplyQty,reqData,this.path);
                        }
                    }
                    else{ // 小于现存量
                        if(isNoSupply){
                            node.setConsumeQty4BOM(this.topReqIdx, llc+1, requireQty,this.path,reqData);
                        }
                        else{
                            node.setConsumeQty4DepSupply(this.topReqIdx, llc+1, requireQty,reqData,this.path);
                        }
                        requireQty = BigDecimal.ZERO;
                    }
                }
                if(requireQty.compareTo(BigDecimal.ZERO) == 0){
                    break;
                }
            }

            // Whatever the child's supplies cannot cover is sought in the child's own BOM.
            if(requireQty.compareTo(BigDecimal.ZERO) > 0) {
                // 如果需求剩余，那么走下一级的供应
                // 在消耗子件bom
                String key = this.keyPrefix + String.valueOf(subId);
                // BOM child nodes are cached per material under this prefix, apart from on-work
                // nodes.
                CPSRequireStatNode bomStats = statsCache4BOM.get(key);
                if (bomStats == null) {

                    String keyPrefix = this.keyPrefix + llc + "-" + i;

                    // Supply index -1 makes the child explode its own BOM in calcUsageStatsImpl.
                    bomStats = new CPSRequireStatNode(keyPrefix,topReqIdx,reqData,getNearestParentIdx(reqData),-1,llc+1,subLogLevel);
                    bomStats.initialize(statsCache4MFT, statsCache4BOM,supplyCache,allUsedSupplys,bomCache,bomChildrenCache,keyBuffer,existKeyPartMap);
                    statsCache4BOM.put(key, bomStats);
                    bomStats.dateUtil = this.dateUtil;
                    // A new node starts its supply date at the requirement's date.
                    bomStats.cpsDate = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.DATE.getName()), 0L);
                }

                bomStats.reqData = reqData;

                // 缓存的节点需要重新设置状态字段
                bomStats.parentReqIdx = this.parentReqIdx;
                // A cached node is reused, so its per-call state is reset here.
                bomStats.isConflict = false;
                bomStats.consumes.clear();
                bomStats.consumes.addAll(this.consumes);
                bomStats.llc = this.llc + 1;
                bomStats.mainCycleCount = 0;
                bomStats.bomChildrenCycleCount = 0;
                bomStats.path = this.path;
                bomStats.topReqIdx = this.topReqIdx;
                bomStats.onWorkSupplys = this.onWorkSupplys;
                // A fresh id keeps this call's path piece distinct from earlier calls on the same
                // node.
                bomStats.uuid = ID.genStringId();
                // These merges read the child's flag and date as they stand before the call below.
                this.isWayFullSet = bomStats.isWayFullSet || this.isWayFullSet;
                this.cpsDate = Math.max(bomStats.cpsDate, this.cpsDate);

                // 先折算为基本计量单位再去乘以用量
                if(ctx.isYield()){
                    // 取需求行上的损耗率
                    Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
                    BigDecimal yield = MRPUtil.toBigDecimal(myield);
                    requireQty = MRPUtil.calcYield(yield, reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), requireQty, ctx, false);
                }
                // 走完子件供应后，供应转换需求
                BigDecimal subCompleteQty = bomStats.calcUsageStats(ctx, requireQty, BigDecimal.ZERO, requireTbl.fetchRow(this.parentReqIdx),-1);
                // The child's materials, conflict flag and counters are merged after the
                // recursion.
                this.consumes.addAll(bomStats.consumes);
                if(!this.isConflict) {this.isConflict = bomStats.isConflict;}
                this.mainCycleCount += bomStats.mainCycleCount;
                this.bomChildrenCycleCount += bomStats.bomChildrenCycleCount;
                this.changedStats.add(bomStats);
                this.subChangedStats.add(bomStats);
                // The need left after the child's BOM has been tried.
                requireQty = requireQty.subtract(subCompleteQty);

                //供应可用数量必须跟子件折算到本次需求的级别
                if(ctx.isYield()){
                    Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
                    BigDecimal yield = MRPUtil.toBigDecimal(myield);

                    requireQty = MRPUtil.calcYield(yield, reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), requireQty, ctx, true);
                }
            }
            // Replacement materials can reduce the need when replacement is enabled.
            requireQty = this.calcReplace(ctx, replaceMap, reqData, targetQty, requireQty, originQty);
            BigDecimal subQty = BigDecimal.ZERO;
            // First branch: any shortfall gives zero parent sets. Other branch: target 10, unit 2,
            // fixed scrap 1, shortfall 5 gives (20 - 4) / 2 = 8.
            if ("".equals(qtyType)) {
                if (requireQty.compareTo(BigDecimal.ZERO) > 0) { // 该需求的供应不足，导致父件最终不齐套，则父件的齐套数为0
                    subQty = BigDecimal.ZERO;
                } else {
                    subQty = targetQty;
                }
            } else {
                // 用子件剩余缺口反算父件齐套数
                subQty = MRPUtil.divide(ctx, unit, MRPUtil.multiply2(ctx,unit,targetQty,unitUseQty).subtract(requireQty.subtract(fixScrap)),unitUseQty);
            }
            // The target only falls; children already evaluated keep the consumption they recorded
            // for the higher target.
            int cmp = targetQty.compareTo(subQty);
            if( cmp > 0) {
                targetQty = subQty;
            }

            // A material seen earlier at this level, or merged in from a child node, marks a
            // conflict.
            if(!this.isConflict) {
                this.isConflict = this.consumes.contains(String.valueOf(subId));// 实际只要不是第一个，都是冲突的。
            }
            this.consumes.add(String.valueOf(subId)); // 把当前层次相同的物料记下
        }
        // The lowest supportable parent quantity across all children.
        return targetQty;
    }

    /**
     * 处理待齐套物料的替代关系
     * @param env
     * @param replaceMap
     * @param reqData
     * @param targetQty
     * @param requireQty
     * @param originQty
     * @return
     */
    private BigDecimal calcReplace(KDCloudCPSEnv env, Map<String, ReplaceStruct> replaceMap,
            RequireRowData reqData, BigDecimal targetQty, BigDecimal requireQty, BigDecimal originQty)
    {
        // With replacement switched off the need is returned unchanged.
        if (!env.isReplace()) return requireQty;
        // A missing plan turns into the text "null" and finds no structure.
        String replacePlanId = String.valueOf(reqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
        ReplaceStruct struct = replaceMap.get(replacePlanId);
        // 存在替代方案且是展开生成的需求行时，做替代结构处理
        if (struct != null && reqData.getRowIdx() == -1) {
            // the group's materials are tried more than once: the trials leave the conflict check as it was
            Set<String> consumed = new HashSet<>(this.consumes);
            // Saved before the trials and restored afterwards.
            boolean conflict = this.isConflict;
            requireQty = this.calcReplace4BOM(env, requireQty, originQty, struct);
            // The trials only add to consumes, so retaining the saved entries restores the set to
            // its earlier content.
            this.consumes.retainAll(consumed);
            this.isConflict = conflict;
        }
        return requireQty;
    }

    /**
     * 处理bom下级物料的替代关系，获取替代物料的齐套数。
     * @param env
     * @param requireQty
     * @param originQty
     * @param struct
     * @return
     */
    private BigDecimal calcReplace4BOM(KDCloudCPSEnv env, BigDecimal requireQty, BigDecimal originQty, ReplaceStruct struct){

        // The strategy code picks which replacement routine handles a shortfall.
        String replaceStra = struct.getReplaceStra();
        final ReplaceMaterialStruct mainReplaceM = struct.getMainReplaceM();
        // On the first visit to a main row the need passed in is used as is.
        BigDecimal mainQty = originQty;

        // The main material's original need is stored on its row the first time and reused when
        // the row is reached again.
        if(mainReplaceM.getRequireRowData().getValue(DefaultField.RequireField.__REPLACE_QTY__.getName()) == null) {
            // 记录主物料的原始需求数量
            mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__REPLACE_QTY__.getName(), originQty);
        }
        else {
            // On a later visit, trial changes since the last commit are undone and the main
            // material's own cover is recomputed.
            mainQty = (BigDecimal)mainReplaceM.getRequireRowData().getValue(DefaultField.RequireField.__REPLACE_QTY__.getName());
            this.subChangedNodes.forEach(node -> node.doRollback());
            this.subChangedNodes.clear();
            this.subChangedStats.forEach(stats -> stats.doRollback());
            this.subChangedStats.clear();

            List<RequireRowData> bomEntrys = new ArrayList<>(1);
            bomEntrys.add(mainReplaceM.getRequireRowData());

            // 折算到基本单位的齐套数
            BigDecimal rate = MRPUtil.convert(mainReplaceM.getRequireRowData().get(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ONE);
            // With unit usage 1, the quantity-based branch of calcTargetQty needs exactly the
            // target, so the result is a quantity of the main material rather than of parent sets.
            mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), BigDecimal.ONE);
            // forceChangeReplace(false) brackets every nested calcTargetQty in the replacement
            // routines and is set back to true afterwards.
            env.forceChangeReplace(false);
            // 下级物料可用数量
            requireQty = this.calcTargetQty(env,mainQty,bomEntrys,BigDecimal.ZERO,mainReplaceM.getRequireRowData());
            // 相差的替代物料消耗数量
            requireQty = mainQty.subtract(requireQty);
            // The real unit usage is put back right after the nested evaluation.
            env.forceChangeReplace(true);
            mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), rate);
        }
        // For this strategy a shortfall goes to getBatchReplaceQty; the other strategies use
        // getMixQty. With no shortfall but replacement materials getMainReplaceQty runs, otherwise
        // the need is zero.
        if("1001".equals(replaceStra)){
            if(requireQty.compareTo(BigDecimal.ZERO) > 0){
                List<ReplaceMaterialStruct> replaceMs = struct.getReplaceMs();
                requireQty = this.getBatchReplaceQty(env,originQty,mainReplaceM,replaceMs,struct.getReplaceMethod(),mainQty);
            }else if(!mainReplaceM.getRepMaterials().isEmpty()){
                // 检查当前物料是否还有可更换的替代件
                requireQty = this.getMainReplaceQty(env,originQty,mainReplaceM);
            }else{
                requireQty = BigDecimal.ZERO;
            }
        }else if("1003".equals(replaceStra)){
            if(requireQty.compareTo(BigDecimal.ZERO) > 0) {
                requireQty = this.getMixQty(env, originQty, struct, mainReplaceM, mainQty);
            }else if(!mainReplaceM.getRepMaterials().isEmpty()){
                // 检查当前物料是否还有可更换的替代件
                requireQty = this.getMainReplaceQty(env,originQty,mainReplaceM);
            }else{
                requireQty = BigDecimal.ZERO;
            }
        }else{
            // Same dispatch as the branch above.
            if(requireQty.compareTo(BigDecimal.ZERO) > 0) {
                requireQty = this.getMixQty(env, originQty, struct, mainReplaceM, mainQty);
            }else if(!mainReplaceM.getRepMaterials().isEmpty()){
                // 检查当前物料是否还有可更换的替代件
                requireQty = this.getMainReplaceQty(env,originQty,mainReplaceM);
            }else{
                requireQty = BigDecimal.ZERO;
            }
        }
        // Clearing keeps the chosen outcome; its trackers remain registered in changedNodes for
        // finish or doRollback.
        subChangedNodes.clear();
        subChangedStats.clear();
        return requireQty;
    }

    // 计算主物料连同其替代件的剩余缺口
    private BigDecimal getMainReplaceQty(KDCloudCPSEnv env, BigDecimal originQty, ReplaceMaterialStruct mainReplaceM) {

        // Unit usage 1 makes the nested evaluation count main-material quantity; it is restored
        // before returning.
        BigDecimal rate = MRPUtil.convert(mainReplaceM.getRequireRowData().get(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ONE);
        mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), BigDecimal.ONE);

        // The main material and its direct replacement materials are evaluated together as one
        // child list.
        List<RequireRowData> bomEntrys = new ArrayList<>();
        bomEntrys.add(mainReplaceM.getRequireRowData());
        bomEntrys.addAll(mainReplaceM.getRepMaterials().values());

        // Two passes in calcMaxReplaceQty leave consumption only for what can really be covered.
        BigDecimal requireQty = this.calcMaxReplaceQty(env, originQty, mainReplaceM, bomEntrys);

        mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), rate);
        // Returns the uncovered part; for example 10 needed with 7 covered gives 3.
        return originQty.subtract(requireQty);
    }

    /**
     * Covers the main material's need with a mix of materials and returns what is still uncovered.
     * One strategy first looks for a single replacement able to cover everything; failing that,
     * the main material is drawn first and each replacement group follows in list order until the
     * need is met.
     */
    private BigDecimal getMixQty(KDCloudCPSEnv env, BigDecimal originQty, ReplaceStruct struct, ReplaceMaterialStruct mainReplaceM, BigDecimal mainQty){

        List<RequireRowData> bomEntrys = new ArrayList<>();
        // Trial changes left since the last commit are undone before the new attempt.
        this.subChangedNodes.forEach(node -> node.doRollback());
        this.subChangedNodes.clear();
        this.subChangedStats.forEach(stats -> stats.doRollback());
        this.subChangedStats.clear();

        String replaceStra = struct.getReplaceStra();
        // Only this strategy looks first for a single replacement covering everything.
        if("1003".equals(replaceStra)){
            BigDecimal calcTargetQty;
            ReplaceMaterialStruct rp = null;
            // Each replacement is tried alone against the full main-material need.
            for (ReplaceMaterialStruct rpStruct : struct.getReplaceMs()) {

                bomEntrys.clear();
                bomEntrys.add(rpStruct.getRequireRowData());

                // 找到能满足全部主物料数量的替代物料
                env.forceChangeReplace(false);
                calcTargetQty = this.calcTargetQty(env,mainQty,bomEntrys,BigDecimal.ZERO,mainReplaceM.getRequireRowData());
                env.forceChangeReplace(true);
                // The first replacement that covers everything wins, and its priority is stored as
                // a custom parameter.
                if(calcTargetQty.compareTo(mainQty) >= 0) {

                    String key = String.format("",
                            mainReplaceM.getRequireRowData().getString(DefaultField.RequireField.BILLID.getName()),
                            mainReplaceM.getRequireRowData().getString(DefaultField.RequireField.BILLENTRYID.getName()),
                            mainReplaceM.getRequireRowData().getString(DefaultField.RequireField.REPLACEPLAN.getName()),
                            mainReplaceM.getMaterial(), Integer.valueOf(llc));
                    env.putCustomParams(key, rpStruct.getPriority().toString());
                    rp = rpStruct;
                    break;
                }
                // A failed trial is undone before the next replacement is tried.
                this.subChangedNodes.forEach(node -> node.doRollback());
                this.subChangedNodes.clear();
                this.subChangedStats.forEach(stats -> stats.doRollback());
                this.subChangedStats.clear();
            }

            // The chosen replacement together with its own replacement materials is evaluated in
            // two passes.
            if (rp != null) {

                this.subChangedNodes.forEach(node -> node.doRollback());
                this.subChangedNodes.clear();
                this.subChangedStats.forEach(stats -> stats.doRollback());
                this.subChangedStats.clear();
                bomEntrys.clear();
                bomEntrys.add(rp.getRequireRowData());
                bomEntrys.addAll(rp.getRepMaterials().values());

                env.forceChangeReplace(false);
                // The first pass finds how much can be covered.
                calcTargetQty = this.calcTargetQty(env, mainQty, bomEntrys, BigDecimal.ZERO, mainReplaceM.getRequireRowData());
                env.forceChangeReplace(true);

                // The first pass's consumption is undone so that the second pass draws exactly
                // that amount.
                this.subChangedNodes.forEach(node -> node.doRollback());
                this.subChangedNodes.clear();
                this.subChangedStats.forEach(stats -> stats.doRollback());
                this.subChangedStats.clear();

                env.forceChangeReplace(false);
                calcTargetQty = this.calcTargetQty(env, calcTargetQty, bomEntrys, BigDecimal.ZERO, mainReplaceM.getRequireRowData());
                env.forceChangeReplace(true);
                // Uncovered remainder of the original need.
                return originQty.subtract(calcTargetQty);
            }
        }

        // Mixed path: starts from a clean state.
        this.subChangedNodes.forEach(node -> node.doRollback());
        this.subChangedNodes.clear();
        this.subChangedStats.forEach(stats -> stats.doRollback());
        this.subChangedStats.clear();

        // 优先消耗主物料的供应
        bomEntrys.clear();
        // The main material is drawn first.
        bomEntrys.add(mainReplaceM.getRequireRowData());
        BigDecimal rate = MRPUtil.convert(mainReplaceM.getRequireRowData().get(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ONE);
        // Unit usage 1 makes the evaluation count main-material quantity; the real value is
        // restored once the main step is done.
        mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), BigDecimal.ONE);

        BigDecimal calcMaxReplaceQty;
        BigDecimal calcTargetQty;
        BigDecimal netDemand = originQty;
        env.forceChangeReplace(false);
        // Example: need 10 with 6 covered leaves 4 for the replacements.
        calcTargetQty = this.calcTargetQty(env, mainQty,bomEntrys,BigDecimal.ZERO,mainReplaceM.getRequireRowData());
        env.forceChangeReplace(true);
        mainQty = mainQty.subtract(calcTargetQty);

        // The main material's own replacement materials are added for the cover step.
        bomEntrys.addAll(mainReplaceM.getRepMaterials().values());
        // The covered quantity is redone together with the main material's replacement materials.
        calcMaxReplaceQty = this.calcMaxReplaceQty(env,calcTargetQty, mainReplaceM,bomEntrys);
        mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), rate);
        // netDemand falls by what the main group covered.
        netDemand = netDemand.subtract(calcMaxReplaceQty);

        // Clearing keeps the main group's consumption when later trials roll back.
        this.subChangedNodes.clear();
        this.subChangedStats.clear();

        List<ReplaceMaterialStruct> replaceMs = struct.getReplaceMs();
        // Replacement groups are used in list order on the part the main material could not cover.
        for (ReplaceMaterialStruct rpStruct : replaceMs) {

            bomEntrys.clear();
            bomEntrys.add(rpStruct.getRequireRowData());
            env.forceChangeReplace(false);
            // How much of the remaining need this replacement covers alone.
            calcTargetQty = this.calcTargetQty(env, mainQty, bomEntrys, BigDecimal.ZERO, mainReplaceM.getRequireRowData());
            env.forceChangeReplace(true);
            mainQty = mainQty.subtract(calcTargetQty);

            // The replacement's own replacement materials join for the cover step.
            bomEntrys.addAll(rpStruct.getRepMaterials().values());
            env.forceChangeReplace(false);
            // Both passes run inside calcMaxReplaceQty.
            calcMaxReplaceQty = this.calcMaxReplaceQty(env, calcTargetQty, mainReplaceM,bomEntrys);
            env.forceChangeReplace(true);
            netDemand = netDemand.subtract(calcMaxReplaceQty);

            // Each group's consumption is kept once it is done.
            this.subChangedNodes.clear();
            this.subChangedStats.clear();
            // Stops as soon as the remaining main-material need is exactly zero.
            if (mainQty.compareTo(BigDecimal.ZERO) == 0) break;
        }
        // The part of the original need no group could cover.
        return netDemand;
    }

    /**
     * Looks for one replacement able to cover the whole main-material need and returns what stays
     * uncovered. replaceMethod decides the fallback group when none qualifies, and the last
     * fallback reads the first replacement, so replaceMs needs at least one entry there.
     */
    private BigDecimal getBatchReplaceQty(KDCloudCPSEnv env, BigDecimal originQty, ReplaceMaterialStruct mainReplaceM,
                                          List<ReplaceMaterialStruct> replaceMs, String replaceMethod, BigDecimal mainQty){

        // Trial changes are undone here without clearing the lists.
        this.subChangedNodes.forEach(node -> node.doRollback());
        this.subChangedStats.forEach(stats -> stats.doRollback());
        List<RequireRowData> bomEntrys = new ArrayList<>(16);
        BigDecimal calcTargetQty;
        ReplaceMaterialStruct rp = null;
        // Each replacement is tried alone against the full need.
        for (ReplaceMaterialStruct rpStruct : replaceMs) {

            bomEntrys.clear();
            bomEntrys.add(rpStruct.getRequireRowData());

            // 找到能满足全部主物料数量的替代物料
            env.forceChangeReplace(false);
            calcTargetQty = this.calcTargetQty(env,mainQty,bomEntrys,BigDecimal.ZERO,mainReplaceM.getRequireRowData());
            env.forceChangeReplace(true);
            // The first one that covers everything wins, and its priority is stored as a custom
            // parameter.
            if(calcTargetQty.compareTo(mainQty) >= 0) {

                String key = String.format("",
                        mainReplaceM.getRequireRowData().getString(DefaultField.RequireField.BILLID.getName()),
                        mainReplaceM.getRequireRowData().getString(DefaultField.RequireField.BILLENTRYID.getName()),
                        mainReplaceM.getRequireRowData().getString(DefaultField.RequireField.REPLACEPLAN.getName()),
                        mainReplaceM.getMaterial(), Integer.valueOf(llc));
                env.putCustomParams(key, rpStruct.getPriority().toString());
                rp = rpStruct;
                break;
            }
            this.subChangedNodes.forEach(node -> node.doRollback());
            this.subChangedNodes.clear();
            this.subChangedStats.forEach(stats -> stats.doRollback());
            this.subChangedStats.clear();
        }

        // The winner is evaluated again together with its own replacement materials.
        if (rp != null) {

            this.subChangedNodes.forEach(node -> node.doRollback());
            this.subChangedNodes.clear();
            this.subChangedStats.forEach(stats -> stats.doRollback());
            this.subChangedStats.clear();
            bomEntrys.clear();
            bomEntrys.add(rp.getRequireRowData());
            bomEntrys.addAll(rp.getRepMaterials().values());

            env.forceChangeReplace(false);
            calcTargetQty = this.calcTargetQty(env, mainQty, bomEntrys, BigDecimal.ZERO, mainReplaceM.getRequireRowData());
            env.forceChangeReplace(true);
            // If the group falls short, its consumption is undone and redone for exactly the
            // achieved amount.
            if (calcTargetQty.compareTo(mainQty) < 0) {

                this.subChangedNodes.forEach(node -> node.doRollback());
                this.subChangedNodes.clear();
                this.subChangedStats.forEach(stats -> stats.doRollback());
                this.subChangedStats.clear();

                env.forceChangeReplace(false);
                calcTargetQty = this.calcTargetQty(env, calcTargetQty, bomEntrys, BigDecimal.ZERO, mainReplaceM.getRequireRowData());
                env.forceChangeReplace(true);
                return originQty.subtract(calcTargetQty);
            } else {
                // A full cover leaves nothing outstanding.
                return BigDecimal.ZERO;
            }

        }else if("".equals(replaceMethod)){
            // Fallback group for this method value: the main material with its own replacement
            // materials.
            bomEntrys.clear();
            bomEntrys.add(mainReplaceM.getRequireRowData());
            bomEntrys.addAll(mainReplaceM.getRepMaterials().values());
            calcTargetQty = this.calcMaxReplaceQty(env,originQty,mainReplaceM,bomEntrys);
            return originQty.subtract(calcTargetQty);
        }else{
            // Any other method falls back to the first replacement with its replacement materials.
            bomEntrys.clear();
            bomEntrys.add(replaceMs.get(0).getRequireRowData());
            bomEntrys.addAll(replaceMs.get(0).getRepMaterials().values());
            calcTargetQty = this.calcMaxReplaceQty(env,originQty,mainReplaceM,bomEntrys);
            return originQty.subtract(calcTargetQty);

        }
    }

    /**
     * Runs the child list twice. The first pass finds how much can be covered and is undone; the
     * second draws exactly that amount, so no partial consumption for the larger need remains.
     * Example: 10 needed, first pass covers 6, second pass consumes for 6 and returns 6.
     */
    private BigDecimal calcMaxReplaceQty(KDCloudCPSEnv env,BigDecimal originQty, ReplaceMaterialStruct mainReplaceM,List<RequireRowData> bomEntrys){
        BigDecimal calcTargetQty;
        // Pending trial changes are undone before the first pass.
        this.subChangedNodes.forEach(node -> node.doRollback());
        this.subChangedNodes.clear();
        this.subChangedStats.forEach(stats -> stats.doRollback());
        this.subChangedStats.clear();
        env.forceChangeReplace(false);
        // The first pass may leave consumption for a need it cannot fully cover.
        calcTargetQty = this.calcTargetQty(env, originQty, bomEntrys, BigDecimal.ZERO, mainReplaceM.getRequireRowData());
        env.forceChangeReplace(true);

        // That consumption is undone before the second pass.
        this.subChangedNodes.forEach(node -> node.doRollback());
        this.subChangedNodes.clear();
        this.subChangedStats.forEach(stats -> stats.doRollback());
        this.subChangedStats.clear();
        env.forceChangeReplace(false);
        // The second pass's consumption stays and is kept when the caller clears the lists.
        calcTargetQty = this.calcTargetQty(env, calcTargetQty, bomEntrys, BigDecimal.ZERO, mainReplaceM.getRequireRowData());
        env.forceChangeReplace(true);
        return calcTargetQty;
    }

    /**
     * Gives the row to use as a parent when referring to this child: its own index, or this node's
     * parent row.
     */
    private int getNearestParentIdx(RequireRowData reqData){
        int nearestParentIdx = reqData.getRowIdx();
        // Exploded rows carry index -1 from createChildrenStruct.
        if (nearestParentIdx <= -1) {
            nearestParentIdx = this.parentReqIdx;
        }
        return nearestParentIdx;
    }

    /**
     * Returns the tracker for an on-work supply, creating it with the given maximum on first use.
     * The other parameters are not read.
     */
    private CPSSupplyStatNode initOnWorkStatNode(IMRPEnvProvider ctx, RequireRowData reqData, Integer supplyRowIdx,
                                                 BigDecimal supplyQty, CPSRequireStatNode stats, BigDecimal netDemand) {
        // An existing tracker keeps its maximum whatever supplyQty is passed now.
        CPSSupplyStatNode node = allUsedSupplys.get(supplyRowIdx);
        if (node != null) {
            return node;
        }

        // The new tracker goes into the shared map so every node of the tree sees the same
        // consumption.
        node = new CPSSupplyStatNode(supplyRowIdx);
        node.setMaxQty(supplyQty);
        allUsedSupplys.put(supplyRowIdx, node);
        return node;
    }

    /**
     * Returns the tracker for a supply, creating it on first use; supplyQty becomes the maximum
     * only at creation.
     */
    private CPSSupplyStatNode initStatNode(IMRPEnvProvider ctx, Integer supplyRowIdx,BigDecimal supplyQty) {

        CPSSupplyStatNode node = allUsedSupplys.get(supplyRowIdx);
        // Later callers get the same tracker and their supplyQty is not applied.
        if(node != null) return node;
        node = new CPSSupplyStatNode(supplyRowIdx);
        allUsedSupplys.put(supplyRowIdx, node);
        // For a virtual supply the maximum is the target passed in, not the quantity of the supply
        // row.
        node.setMaxQty(supplyQty);
        return node;
    }

    /**
     * 获取需求行内的BOM结构
     * @param ctx
     * @param reqData
     * @param bomIdx
     * @param qty
     * @param isReplace 是否是替代件
     * @return
     */
    private List<RequireRowData> initBOMEntrys(IMRPEnvProvider ctx, RequireRowData reqData, int bomIdx, BigDecimal qty, boolean isReplace){

        // Explodes one BOM for this requirement and returns its children as requirement rows,
        // adding key-part marks in key-part mode.
        BOMStructDataTable bomTbl = ctx.bomDatas();

        List<RequireRowData> bomEntrys = new ArrayList<RequireRowData>(5);
        // BOM结构缓存
        String bomFID = String.valueOf(bomTbl.getValue(DefaultField.BOMField.BOMID.getName(), bomIdx));
        // Child BOM rows are found through the shared bomChildrenCache.
        List<Integer> bomIdxs = DataMatchUtils.findBOMChildren(ctx, bomChildrenCache, bomFID);
        // With no children the requirement is tagged and an empty list is returned.
        if (bomIdxs.isEmpty()) {
            CPSUtil.tagBOMEntrysNotFound(reqData);
        } else {
            // Dates are calculated before the dependent rows are created.
            dateUtil.calcDate(reqData, qty);

            // These maps are shared by all children of this explosion so that
            // createDependentRequire can carry state between them.
            HashMap<Integer,Integer> parentBalancePeriod = new HashMap<Integer,Integer>(16);
            HashMap<Integer,BigDecimal> parentQuota = new HashMap<Integer, BigDecimal>(16);
            HashMap<Integer,BigDecimal> rQtyMap = new HashMap<Integer,BigDecimal>(16);
            // 得到父件对应的bom
            reqData.update(DefaultField.RequireField.__BOM_IDX__.getName(), bomIdx);
            // The parent's __BOM_IDX__ is set before this loop so createChildrenStruct can compare
            // it with each child's BOM index.
            for (int j = 0; j < bomIdxs.size(); j++) {

                this.bomChildrenCycleCount++;
                createChildrenStruct(this.dateUtil, bomEntrys, ctx, reqData,rQtyMap, parentQuota,parentBalancePeriod,new HashMap<>(), bomIdxs, bomIdxs.get(j), bomFID, j ,isReplace, existKeyPartMap);
            }
        }

        // Key-part marks are added after all children exist.
        if(((KDCloudCPSEnv)ctx).isKeyPart()) {
            targetKeyPart((KDCloudCPSEnv) ctx, qty,bomEntrys, reqData);
        }

        // Phantom parts are not in the list; createChildrenStruct drops them.
        return bomEntrys;
    }

    /*
     * 创建为父级需求的子级需求
     */
    public static void createChildrenStruct(MRPMDependentReqNewStep dateUtil, List<RequireRowData> bomEntrys,
                                            IMRPEnvProvider ctx,RequireRowData rData,HashMap<Integer,BigDecimal> rQtyMap,
                                            HashMap<Integer,BigDecimal> parentQuota, HashMap<Integer, Integer> parentBalancePeriod,
                                            Map<String, ReplaceStruct> repStructs, List<Integer> bomIdxs, int childIdx,
                                            String bomFID, int childrenListIdx, boolean isReplace, Map<Integer, Boolean> existKeyPartMap) {

        // Builds dependent requirement rows for one BOM child of rData and appends them to
        // bomEntrys. It swaps in a temporary requirement table, explodes for a parent quantity of
        // one with a temporarily raised unit precision, then restores the table, the replace
        // setting and the child's replace flag.
        DataBalanceTable.RSMapping mapping = new DataBalanceTable.RSMapping();
        mapping.setChildren(new ArrayList<>(0));
        KDCloudCPSEnv env = (KDCloudCPSEnv)ctx;
        // The current replace setting is saved before being forced, although resetReplace is what
        // ends the change.
        boolean replace = ctx.isReplace();
        // isReplace decides the replace mode during this explosion.
        env.forceChangeReplace(isReplace);
        RequirementDataTable requireTbl = env.requireDatas();
        // Dependent rows are created into this temporary table; the original table is restored at
        // the end.
        RequirementDataTable tmpTbl = env.reInitRequireTbl();

        // The first row carrying this BOM id serves as the BOM head, so at least one has to exist.
        List<Integer> list = ctx.bomDatas().getCol(DefaultField.BOMField.BOMID.getName()).get(bomFID);
        final RowData bomRow = ctx.bomDatas().fetchRow(list.get(0));

        mapping.setBom(bomRow);
        // The child's replace flag is saved so it can be written onto the created rows and
        // restored.
        Boolean rp = MRPUtil.convert(ctx.bomDatas().getValue(DefaultField.BOMField.ISREPLACE.getName(),childIdx), Boolean.FALSE);
        // With replacement enabled the child's flag is cleared for the explosion and restored
        // right after it.
        if(replace){
            ctx.bomDatas().updateValue(DefaultField.BOMField.ISREPLACE.getName(),childIdx,false);
        }

        /*
         * 临时调整子件单位的精度，计算完成后再恢复
         */
        final CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        // The child's unit is looked up to adjust its cached precision.
        RowData bomEntryRow = ctx.bomDatas().fetchRow(childIdx);
        final Map<String, HashMap<String, Object>> id2ObjCache = cacheDatas.getId2ObjCache();
        Object unitId = bomEntryRow.getValue(DefaultField.BOMField.CHILDUNIT.getName());
        // Keys 1 and 2 of the unit map hold the precision and rounding mode restored below.
        HashMap<Integer, String> unit = ctx.getUnit(unitId);
        String precision = unit.get(1);
        String roundingMode = unit.get(2);

        final HashMap<String, Object> unitPrecision = new HashMap<>();
        // The unit's cache entry holds 12 places while createDependentRequire runs for a parent
        // quantity of one.
        unitPrecision.put("precision","12");//精度给到12
        unitPrecision.put("precisionaccount","1");
        id2ObjCache.put(String.valueOf(unitId),unitPrecision);

        // 需求分摊
        dateUtil.createDependentRequire(mapping, rData, BigDecimal.ONE, rQtyMap, parentQuota, parentBalancePeriod, repStructs, bomIdxs, childIdx, bomFID, childrenListIdx);
        // The saved replace flag is restored right after the explosion.
        ctx.bomDatas().updateValue(DefaultField.BOMField.ISREPLACE.getName(),childIdx,rp);

        // The unit's original precision and rounding mode go back into the cache.
        unitPrecision.put("precision",precision);
        unitPrecision.put("precisionaccount",roundingMode);
        id2ObjCache.put(String.valueOf(unitId),unitPrecision);

        // 组织换算
        new MRPCalQty4SupplyOrg(ctx).calQty4SupplyOrg(ctx, tmpTbl);

        // Only rows in the temporary table, all created by this explosion, are read.
        for (int i = 0; i < tmpTbl.size(); i++) {

            RequireRowData reqData = tmpTbl.fetchRow(i);

            // 不加入虚拟件
            if (MaterialAttribute.PHANTOMPART.getValue() ==
                    MRPUtil.convert(reqData.get(DefaultField.RequireField.MATERIALATTR.getName()),
                            MaterialAttribute.OTHER.getValue())) {
                continue;
            }

            // Index -1 marks an exploded row; calcReplace and getNearestParentIdx rely on it.
            reqData.setRowIdx(-1);

            // Because the parent quantity was one, QTY is the usage per parent set and becomes the
            // unit usage calcTargetQty multiplies.
            BigDecimal qty = (BigDecimal)reqData.getValue(DefaultField.RequireField.QTY.getName());
            // The cast assumes QTY is a BigDecimal.
            reqData.update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),qty);
            reqData.update(DefaultField.RequireField.__UNUSED_REC_QTY__.getName(),BigDecimal.ZERO);

            if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,qty:%s,isScrapRation:%s,reqData:%s",
                        qty,ctx.isScrapRation(),reqData));
            }

            // The parent's track number carries over so supply matching uses it.
            reqData.update(DefaultField.RequireField.TRACKNUMBER.getName(),rData.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
            // 单位用量中扣除固定损耗
            if (ctx.isScrapRation()) {
                // Example: quantity 2.5 with fixed scrap 0.5 stores unit usage 2; calcTargetQty
                // adds the 0.5 back once.
                BigDecimal fixScrap = MRPUtil.convert(reqData.getBigDecimal(DefaultField.RequireField.__CHILDFIXSCRAP__.getName()), BigDecimal.ZERO);
                qty = qty.subtract(fixScrap);
                reqData.update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), qty);
            }
            // 关键件齐套校验时，沿用父件BOM的关键件标记
            if(((KDCloudCPSEnv)ctx).isKeyPart()) {
                // A child on its parent's BOM row takes the flag stored for that BOM index, which
                // is null until something records it.
                Integer parentBomIdx = MRPUtil.convert(rData.getValue(DefaultField.RequireField.__BOM_IDX__.getName()), -1);
                Integer childBomIdx = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__BOM_IDX__.getName()), -1);
                if (childBomIdx != -1 && parentBomIdx.equals(childBomIdx)) {
                    reqData.update(DefaultField.BOMField.__EXIST_KEYPART__.getName(), existKeyPartMap.get(parentBomIdx));
                }
            }
            // The saved replace flag from the BOM child goes onto every created row.
            reqData.update(DefaultField.RequireField.ISREPLACE.getName(),rp);
            reqData.update(DefaultField.RequireField.__PARENT_BOMID__.getName(), bomFID);
            // 加载物料扩展属性，供后续供应过滤使用
            ctx.loadRequireMaterialExtProps(reqData);
            bomEntrys.add(reqData);
        }
        // 把既有的需求再放回去
        tmpTbl.clear();
        // The original requirement table is put back after the temporary one is cleared.
        env.restoreRequireTbl(requireTbl);
        // Ends the replace mode forced at the start.
        env.resetReplace();
    }

    /**
     * 扫描所有消耗到了某行供应数据的需求行，然后计算尽可能完成的数量
     * @param ctx
     * @param tmpBomChildren  记录发现了在制时，当前需求下的子需求是哪些
     * @param targetQty
     * @param supplyRowIdx
     * @return
     */
    private BigDecimal calcQtyByChildrenReceive(IMRPEnvProvider ctx,
                                                List<RequireRowData> tmpBomChildren, BigDecimal targetQty, Integer supplyRowIdx) {

        // Starts at the target and can only fall, since each child limits it through min or sets
        // it to zero.
        BigDecimal completeQty = targetQty;
        // Without a real supply index nothing is complete.
        if(supplyRowIdx != null && supplyRowIdx != -1){
            RequirementDataTable requireTbl = ctx.requireDatas();
            SupplymentDataTable supplyTbl = ctx.supplyDatas();

            // The supply's entry id is matched against the SUPPLYBILLID column of the requirement
            // table.
            Long billEntryId = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), supplyRowIdx), 0L);
            //搜索被该供应单消耗后的 子需求数据
            List<Integer> subRows = requireTbl.getCol(DefaultField.RequireField.SUPPLYBILLID.getName()).get(billEntryId);
            if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
                logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,billid:%s,subRows:%s",
                        billEntryId,subRows));
            }
            // In key-part mode children without a key part are ignored and the result is capped at
            // the target.
            boolean isKeyPart = ((KDCloudCPSEnv)ctx).isKeyPart();
            // When no row draws on this supply, nothing is complete yet, and for a made part its
            // BOM is looked up.
            if (subRows.isEmpty()) {
                completeQty = BigDecimal.ZERO;
                // 非采购件继续查找BOM，找不到时给出找不到BOM的信息
                if (MaterialAttribute.PURCHASEDPART.getValue() !=
                        MRPUtil.convert(reqData.get(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue())) {

                    // Uses the target as the quantity for the BOM search.
                    int bomIdx = dateUtil.findBOM(reqData,targetQty); // 单级展开时，这里查到的BOM就是目标BOM了
                    if (bomIdx < 0) {
                        if(!"".equals(((KDCloudCPSEnv)ctx).getCPSType())){
                            CPSUtil.tagBOMNotFound(reqData);
                        }
                    } else {
                        tmpBomChildren = initBOMEntrys(ctx, reqData, bomIdx, targetQty, false);
                        // 加入物料类型排序
                        tmpBomChildren.sort(new MaterialAttrCmp2());
                    }
                }
            } else {
                // The rows drawing on this supply become the children the caller evaluates
                // afterwards.
                tmpBomChildren.addAll(requireTbl.fetchRow(subRows));
                // Marks must exist before the key-part filter below reads them.
                if(((KDCloudCPSEnv)ctx).isKeyPart()) {
                    targetKeyPart(((KDCloudCPSEnv) ctx), targetQty,tmpBomChildren, reqData);
                }
                // Each child caps the complete count at what its remaining supply allows.
                for (RequireRowData row : tmpBomChildren) {
                    // 取得当前需求的预计齐套数
                    BigDecimal qty = MRPUtil.convert(row.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                    BigDecimal unitUseQty = MRPUtil.convert(row.getBigDecimal(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ZERO);
                    // A zero usage is stored as a plain zero and the row is skipped.
                    if(BigDecimal.ZERO.compareTo(unitUseQty) == 0) {
                        row.update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),BigDecimal.ZERO);
                        continue;
                    }

                    // A child without an allocated supply makes the result zero; the loop goes on,
                    // but zero cannot rise again.
                    if (row.getValue(DefaultField.RequireField.__SUPPLY_IDX__.getName()) == null) {
                        // 若当前需求未找到供应则当前齐套数为0
                        completeQty = BigDecimal.ZERO;
                        continue;
                    }

                    // 关键件模式下，不存在关键件的子件不需要管
                    if (isKeyPart && !MRPUtil.convert(row.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), Boolean.FALSE)) {
                        continue;
                    }
                    // The allocated supply's tracker must already be in the shared map.
                    CPSSupplyStatNode node = this.allUsedSupplys.get(row.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
                    // 此处控制齐套剩余可用数量
                    BigDecimal recQty = node.getMaxQty().subtract(node.getConsumeQty4Dep()).subtract(node.getConsumeQty4DepSupply());

                    // An allocated supply that is fully used up gives zero complete sets.
                    if ( recQty.compareTo(BigDecimal.ZERO) <= 0 ) {
                        completeQty = BigDecimal.ZERO;
                        continue;
                    } else {
                        Object unit = row.getValue(DefaultField.RequireField.BASEUNIT.getName());
                        // A child with no positive quantity leaves the count as it is.
                        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                            completeQty = CPSUtil.min(completeQty, targetQty);
                            continue;
                        } else {
                            // Example: target 10, usage 2 with 14 left gives 7; another child with
                            // usage 3 and 12 left gives 4, so 4 is returned.
                            completeQty = CPSUtil.min(completeQty, MRPUtil.divide(ctx, unit, recQty, unitUseQty));
                        }
                    }
                }
            }
            // 如果是关键件，那么完成数量不能超过目标的完成数量
            if (isKeyPart) {
                // A count above the target marks in-transit kitting before the cap applies.
                if (completeQty.compareTo(targetQty) > 0) {
                    this.isWayFullSet = true;
                }
                // In key-part mode the result never exceeds the target.
                completeQty = CPSUtil.min(completeQty, targetQty);
            }

            // The lowest count allowed by the children, or the target when no child limits it.
            return completeQty;
        }else{
            // Null or -1 supply index.
            return BigDecimal.ZERO;
        }
    }

    // 用于在制子件齐套后，增加父件的供给消耗
    private void addCompleteDatas(KDCloudCPSEnv ctx, BigDecimal completeQty){

        // Charges the supplies of the rows drawing on this node's supply for the sets already
        // complete. Example: 5 complete sets with usage 2 records 10 as DepSupply on that row's
        // supply tracker.
        boolean isKeyPart = ctx.isKeyPart();

        // Reads this.supplyRowIdx, so a reused child node has to have it set before this runs.
        Long billEntryId = MRPUtil.convert(ctx.supplyDatas().getValue(DefaultField.SupplyField.BILLENTRYID.getName(), this.supplyRowIdx), 0L);
        // The rows come from the same SUPPLYBILLID lookup that calcQtyByChildrenReceive uses.
        List<Integer> subRows = ctx.requireDatas().getCol(DefaultField.RequireField.SUPPLYBILLID.getName()).get(billEntryId);
        List<RequireRowData> tmpBomChildren = ctx.requireDatas().fetchRow(subRows);
        // Each qualifying row is charged in full; nothing caps the charge at its supply's
        // remaining quantity.
        for (RequireRowData row : tmpBomChildren) {
            // 关键件模式下，不存在关键件的子件不需要管
            if (isKeyPart && !MRPUtil.convert(row.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), Boolean.FALSE)) {
                continue;
            }
            // Rows without an allocated supply have no tracker to charge.
            if (row.getValue(DefaultField.RequireField.__SUPPLY_IDX__.getName()) == null) {
                continue;
            }
            // Zero usage would charge nothing, so the row is skipped.
            BigDecimal unitUseQty = MRPUtil.convert(row.getValue(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ZERO);
            if(BigDecimal.ZERO.compareTo(unitUseQty) == 0) {
                continue;
            }
            Object unit = row.getValue(DefaultField.RequireField.BASEUNIT.getName());
            // The tracker is snapshotted into both lists before the charge so either rollback
            // restores it.
            CPSSupplyStatNode node = this.allUsedSupplys.get(row.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
            node.doSnap(this.changedNodes);
            node.doSnap(this.subChangedNodes);
            // The charge is the complete count times the unit usage, rounded by the row's unit.
            node.setConsumeQty4DepSupply(this.topReqIdx,this.llc+1,MRPUtil.multiply2(ctx,unit,completeQty,unitUseQty),row,this.path);
        }
    }

}
