package kd.mmc.mrp.framework.step;

/**
 * What a calculation step produced, for the caller to read; a step that only changes the run's tables has none.
 */
public interface IMRPResult {
}
