package kd.mmc.mrp.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * A business error of an MRP run.
 */
public class MRPBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    /**
     * The args fill the placeholders of the error code's message, in order.
     */
    public MRPBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
