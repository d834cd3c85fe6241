package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;

public class MRPDataBalanceResolver implements IEventResolver {

    // Builds a readable detail label for a supply row, prefixed by a code for its source bill type.
    private static String buildSupplyDetail(RowData supply) {
        // String.valueOf turns a null bill entity into "null", which matches no case and so falls
        // through to the default branch.
        String billType = String.valueOf((Object) supply.getValue(SupplyField.BILL_ENTITY.getName()));
        StringBuilder detailFormat = new StringBuilder();
        if ("pm_purapplybill".equals(billType)) {
            detailFormat.append("PR");
            appendValue(supply, SupplyField.BILLNUMBER, detailFormat);
            appendValue(supply, SupplyField.BILLENTRYSEQ, detailFormat);
        } else if ("pm_purorderbill".equals(billType)) {
            detailFormat.append("PO");
            appendValue(supply, SupplyField.BILLNUMBER, detailFormat);
            appendValue(supply, SupplyField.BILLENTRYSEQ, detailFormat);
        } else if ("im_inv_realbalance".equals(billType)) {
            // On-hand balances are labelled by warehouse and location rather than by bill number
            // and entry sequence.
            detailFormat.append("OH");
            appendValue(supply, SupplyField.WAREHOUSENAME, detailFormat);
            appendValue(supply, SupplyField.LOCATIONNAME, detailFormat);
        } else if ("pom_mftorder".equals(billType)) {
            detailFormat.append("WIP");
            appendValue(supply, SupplyField.BILLNUMBER, detailFormat);
            appendValue(supply, SupplyField.BILLENTRYSEQ, detailFormat);
        } else if ("pom_mftstock".equals(billType)) {
            detailFormat.append("WIP_R");
            appendValue(supply, SupplyField.BILLNUMBER, detailFormat);
            appendValue(supply, SupplyField.BILLENTRYSEQ, detailFormat);
        } else {
            // The default label has no prefix, so the bill number starts the string with no
            // leading separator; a null number is appended as "null", not as the placeholder.
            detailFormat.append((Object) supply.getValue(SupplyField.BILLNUMBER.getName()));
            appendValue(supply, SupplyField.BILLENTRYSEQ, detailFormat);
        }

        return detailFormat.toString();
    }

    /**
     * Always writes the '_' separator first, so a purchase order row reads PO_<number>_<seq>; a
     * missing field becomes the localized placeholder rather than being dropped.
     */
    private static void appendValue(RowData supply, SupplyField field, StringBuilder stringBuilder) {
        stringBuilder.append('_');
        if (supply.getValue(field.getName()) != null) {
            stringBuilder.append((Object) supply.getValue(field.getName()));
        } else {
            stringBuilder.append(ResManager.loadKDString("未设置", "MRPDataBalanceResolver_4",
                    "mmc-mrp-mservice-calcnode", new Object[0]));
        }
    }
}
