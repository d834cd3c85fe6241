package kd.mmc.mrp.model.date;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * A work calendar: every day is a work day but the non-working days it is given. Work days are numbered in
 * sequence, so the distance of two dates in work days is the difference of their numbers.
 */
public class OrgBasedCalendarModel {
    /**
     * Day 0 of the numbering; only differences of numbers carry meaning.
     */
    private static final LocalDate BASE = LocalDate.of(2000, 1, 1);
    private final NavigableSet<LocalDate> nonWorkDays;

    public OrgBasedCalendarModel(NavigableSet<LocalDate> nonWorkDays) {
        // The set is copied, so later changes to the caller's set do not alter this calendar.
        this.nonWorkDays = new TreeSet<>(nonWorkDays);
    }

    /** The nearest work day: the date itself when it is one, else the one before (backward) or after it. */
    public Calendar getDate(Date date, boolean backward) {
        return getDate(date, backward, 0);
    }

    /** The work day the given number of work days before (backward) or after the nearest work day of the date. */
    public Calendar getDate(Date date, boolean backward, int workDays) {
        int step = backward ? -1 : 1;
        LocalDate day = toLocalDate(date);
        // The date first moves, in the step direction, to the nearest work day.
        while (nonWorkDays.contains(day)) {
            day = day.plusDays(step);
        }
        // A zero or negative count gives that nearest work day.
        for (int i = 0; i < workDays; i++) {
            do {
                day = day.plusDays(step);
            } while (nonWorkDays.contains(day));
        }
        Calendar cal = Calendar.getInstance();
        // The result is midnight in the system default zone, the same zone toLocalDate reads in.
        cal.setTime(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        return cal;
    }

    /** The number of the date's work day (of the work day before it, when it is none). */
    public int getWorkDaySeq(Date date) {
        LocalDate day = toLocalDate(date);
        long days = ChronoUnit.DAYS.between(BASE, day);
        // Non-work days between the base and the date are subtracted. For example, with 1 and 2
        // Jan 2000 off, 5 Jan gives 4 − 2 = 2 and 3 Jan gives 0. A non-work day gets its previous
        // work day's number: 2 Jan gives 1 − 2 = −1, the number of 31 Dec 1999.
        long off = day.isBefore(BASE) ? -nonWorkDays.subSet(day, false, BASE, false).size()
                : nonWorkDays.subSet(BASE, true, day, true).size();
        return (int) (days - off);
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
