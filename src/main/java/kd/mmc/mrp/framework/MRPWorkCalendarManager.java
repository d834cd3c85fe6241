package kd.mmc.mrp.framework;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.NavigableSet;

import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/**
 * The work calendars of a run. Every org works on the plan's calendar: every day a work day but the plan's
 * non-working days.
 */
public class MRPWorkCalendarManager {
    private final IMRPEnvProvider ctx;
    private final OrgBasedCalendarModel calendar;

    public MRPWorkCalendarManager(IMRPEnvProvider ctx, NavigableSet<LocalDate> nonWorkDays) {
        this.ctx = ctx;
        // One calendar serves every org pair, so both get methods ignore their org and material
        // arguments.
        this.calendar = new OrgBasedCalendarModel(nonWorkDays);
    }

    /** The calendar a supply org works on for a requiring org. */
    public OrgBasedCalendarModel get(String supplyOrgId, String requireOrgId) {
        return calendar;
    }

    /** The calendar a supply org works on for a requiring org and material. */
    public OrgBasedCalendarModel get(String supplyOrgId, String requireOrgId, String materialId) {
        return calendar;
    }

    /** The work day number of the plan date. */
    public int getPlanDatePeriod(String supplyOrgId, String requireOrgId) {
        return get(supplyOrgId, requireOrgId).getWorkDaySeq(ctx.getPlanDate());
    }

    /** The first date requirements are planned from: the plan date's work day. */
    public Date getBeginDateRequire(String supplyOrgId, String requireOrgId) {
        return get(supplyOrgId, requireOrgId).getDate(ctx.getPlanDate(), false).getTime();
    }

    /** The end of the planning horizon: the plan date plus the outlook in days. */
    public Date getEndDateOutLook(String supplyOrgId, String requireOrgId) {
        LocalDate plan = ctx.getPlanDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // Counts calendar days, non-working days included: a plan date of day 1 with an outlook of
        // 30 ends on day 31 at midnight in the system zone.
        return Date.from(plan.plusDays(ctx.getPlanOutLook()).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
