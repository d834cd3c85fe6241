/*
 * Builds the error codes of an MRP run: each call returns a new ErrorCode that pairs a fixed code
 * with a message loaded by its key from the calcnode resource project, where the messages with %s
 * placeholders take values when formatted.
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * The error codes of an MRP run.
 */
public class Errors {
    public static ErrorCode getOverflowMaxLlc() {
        return new ErrorCode("mrp.overflowMaxLlc", ResManager.loadKDString("The BOM has more than 99 levels.",
                "Errors_0", "mmc-mrp-mservice-calcnode", new Object[0]));
    }

    public static ErrorCode getRequireMergeError() {
        return new ErrorCode("mrp.requireMergeError", ResManager.loadKDString("Requirement merge failed: %s",
                "Errors_2", "mmc-mrp-mservice-calcnode", new Object[0]));
    }

    /**
     * The message takes four values in this order: the material, the bill, the entry and the
     * quantity.
     */
    public static ErrorCode getDetailExceededQtyError() {
        return new ErrorCode("mrp.detailExceededQty", ResManager.loadKDString(
                "The quantity of a detail of material %s (bill %s, entry %s) is beyond the limit: %s",
                "Errors_3", "mmc-mrp-mservice-calcnode", new Object[0]));
    }
}
