package kd.mmc.mrp.calcnode.framework.step.result;

import kd.mmc.mrp.framework.step.IMRPResult;

/**
 * The result of the dependent requirement step, whose requirements stand in the balance mappings.
 */
public class DependentReqResult implements IMRPResult {
}
