/*
 * Calendar decorator that bolds each day falling inside at least one season and not listed as
 * closed in that season. The calendar view asks shouldDecorate for each day, and decorate then
 * applies the bold span to the days it approved.
 */
package com.caldetra.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.caldetra.rest.models.Season;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;
import java.util.List;

public class CaldetraCalendarDayDecorator implements DayViewDecorator {
    private List<Season> seasons;
    Context context;

    public CaldetraCalendarDayDecorator(Context context, List<Season> seasons) {
        this.seasons = seasons;
        this.context = context;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Returns true at the first season that accepts the day, so an empty season list leaves
        // every day plain. A fresh calendar from Utils.getNow is built for each season, so one
        // check never sees another's changes.
        for (Season s : seasons) {
            Calendar cal = Utils.getNow();
            // Set to midnight of the given day, so the checks compare whole days.
            cal.set(
                    day.getCalendar().get(Calendar.YEAR),
                    day.getCalendar().get(Calendar.MONTH),
                    day.getCalendar().get(Calendar.DATE),
                    0, 0, 0);
            // The six-field set call above leaves the current millisecond in place, so it is
            // cleared separately to make the time exactly midnight.
            cal.set(Calendar.MILLISECOND, 0);
            if (s.isInSeason(cal) && !s.isClosedDate(cal.getTime())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new StyleSpan(Typeface.BOLD));
    }
}
