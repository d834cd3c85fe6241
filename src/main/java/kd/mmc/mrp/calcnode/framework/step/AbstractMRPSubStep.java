package kd.mmc.mrp.calcnode.framework.step;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * A calculation step of a balance: it works on the run's context and returns what it produced, or null.
 */
public abstract class AbstractMRPSubStep {
    private static final Log logger = LogFactory.getLog(AbstractMRPSubStep.class);
    protected IMRPEnvProvider ctx;
    /** How many rows the step handled. */
    protected int dataAmount;

    protected AbstractMRPSubStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** Runs the step and returns its result. */
    public IMRPResult execute() {
        // Only executeImpl is timed. If it throws, nothing is logged.
        long start = System.currentTimeMillis();
        IMRPResult result = executeImpl();
        // The log line appears only when the config value is exactly "1". It reads dataAmount
        // after the step, so subclasses must count rows inside executeImpl.
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-step: %s, rows: %s, timecost: %s(ms)", ctx.getMRPContextId(), getDesc(),
                    dataAmount, System.currentTimeMillis() - start));
        }
        return result;
    }

    protected abstract IMRPResult executeImpl();

    /** The step's title. */
    public abstract String getDesc();
}
