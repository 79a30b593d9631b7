/*
 * Builds the localized text shown for medication schemes: dose amounts, repeat, duration, food
 * dependency, recurrence and daily timing phrases, plus progress summaries with accepted, missed
 * and remaining counts. Each builder reads its words from string arrays in the context's
 * resources. It then picks one entry for the count through the getWordsFormat family. That family
 * uses a two-form rule when the default locale's language is English and a last-digit rule
 * otherwise. The progress builders pick the current or next activity period of a scheme, fetch
 * status counts through Session.DataAccessor and fill a SchemeInfo. In several builders a count of
 * 1000 prints as ???, and any text containing ??? gets a trailing "...".
 */
package com.soldarel.pill.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.RemoteException;
import android.text.format.DateUtils;

import com.soldarel.pill.Session;
import com.soldarel.pill.model.DurationType;
import com.soldarel.pill.model.IDailyEvents;
import com.soldarel.pill.model.IDependency;
import com.soldarel.pill.model.IDoseEvent;
import com.soldarel.pill.model.IDuration;
import com.soldarel.pill.model.IRecurrence;
import com.soldarel.pill.model.IRepeat;
import com.soldarel.pill.model.Period;
import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeItemActivity;
import com.soldarel.pill.model.SchemeState;
import com.soldarel.pill.model.WeekDays;
import com.soldarel.pill.model.alarm.PillStatus;
import com.soldarel.pill.trial.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * DefaultLocale lint is silenced for the whole class, which formats text and uppercases titles
 * with the device's default locale.
 */
@SuppressLint("DefaultLocale")
public class StringUtils {
    /**
     * Source of every string and string array used here; the choice of noun form itself reads
     * Locale.getDefault(), not this context's configuration.
     */
    private final Context context;
    
    public StringUtils(Context ctx) {
        context = ctx;
    }

/**
 * Fills a SchemeInfo for a scheme: an Always scheme gets only schemeDescription, any other gets
 * the period counts and remaining amounts below. Passing true for isActiveInPastAsAccepted
 * replaces the stored accepted count with the number of pills the item schedules from the period
 * start until now.
 */
public SchemeInfo stringDescriptionBuilder(SchemeItem item, boolean isActiveInPastAsAccepted){
        SchemeInfo result = new SchemeInfo();
        if (item.getDurationType() == DurationType.Always){
	        result.schemeDescription = stringDailyEventsBuilder(item) + ", " +
	        							context.getResources().getString(R.string.sb_always);
        }else{
	        SchemeItemActivity activityNow;
	        // A completed or deleted scheme looks up the period around its origin instead of the
	        // current time, so its summary stays on that period.
	        if (item.state == SchemeState.Completed || item.state == SchemeState.Deleted) {
	                activityNow = item.getSchemeMap().getSchemePeriodOrNext(item.getTheOrigin().getTimeInMillis());
	        } else{
	                activityNow = item.getSchemeMap().getSchemePeriodOrNext(new GregorianCalendar().getTimeInMillis());
	        }
	        // With no period found, every field keeps its empty default.
	        if (activityNow != null){
				int countPillsAccepted = 0, countPillsMissed = 0;
				// Total events of the period, narrowed from long; it feeds both the remaining
				// count and the summary text.
				int countTotal = (int) activityNow.getCountEvents();
				// MEDIUM style in the default locale, used for the period end date.
				DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
				try {
					// An id of 0 skips both database lookups, so missed and accepted stay 0 unless
					// the flag below sets accepted.
					if (item.id != 0){
					    countPillsMissed = (int) Session.DataAccessor.getCountPillTimeByStatusPeriod(item.id, PillStatus.Missed.getId(), activityNow.getBegin(), activityNow.getEnd());
					    countPillsAccepted = (int) Session.DataAccessor.getCountPillTimeByStatusPeriod(item.id, PillStatus.Accepted.getId(), activityNow.getBegin(), activityNow.getEnd());
					}
					// This overwrites the stored accepted count, counting each pill the item
					// schedules from the period begin up to now, recorded or not.
					if (isActiveInPastAsAccepted){
						GregorianCalendar stDate = new GregorianCalendar();
						stDate.setTimeInMillis(activityNow.getBegin());
						countPillsAccepted = item.getPillsByPeriod(stDate, new GregorianCalendar()).size();
					}
				} catch (RemoteException remoteException) {
					// On a RemoteException the counts keep the values assigned before the failing
					// call, and the text is still built from them.
					remoteException.printStackTrace();
				}
				// For example 10 events with 4 accepted and 1 missed leaves 5.
				int countRest = countTotal - countPillsAccepted - countPillsMissed;
				// A zero rest is written as the bare digit with no noun and no dose total.
				if (countRest == 0){
					result.restDescription = "0";
				}else{
					result.restDescription = countRest + " " +  stringRestEventsBuilder(countRest, item.markerImage, Padej.VinPad);
					// The total remaining dose is only computed for fractional doses, where the
					// dosage value is 0 and a denominator exists, which also keeps the division
					// below from dividing by zero.
					if (item.getDosageValue() == 0 && item.getDoseDenominator() != 0)
					{
						// Whole units times the rest plus the whole part of the fraction times the
						// rest; e.g. a dose of 1 and 1/2 with 3 left gives 3 + 3/2 = 4.
						int rest = item.getDoseWhole()*countRest + ((item.getDoseNumerator()*countRest)/item.getDoseDenominator());
						int remainder = (item.getDoseNumerator()*countRest) % item.getDoseDenominator();
						// Any leftover fraction rounds the total up and marks it with ~: the
						// example's remainder of 1 makes it ~5.
						rest = remainder > 0 ? rest + 1 : rest;
						result.doseRestDescription = String.format(context.getResources().getString(R.string.sb_rest_dose_total),
								(remainder > 0 ? "~" : "") +  rest + " " + stringEventsBuilder(rest, item.markerImage, Padej.VinPad));
					}
				}
				// Counts are stored as plain decimal text.
				result.acceptedDescription = countPillsAccepted + "";
				result.missedDescription = countPillsMissed + "";
				// The summary combines the period's total events, with the general events noun,
				// and the period end date.
				result.schemeDescription = String.format(context.getResources().getString(R.string.sb_decsription),
						countTotal + " " + stringEventsBuilder(countTotal, "", Padej.Default), dateFormat.format(activityNow.getEndCalendar().getTime()));
			}
        }
        return result;
}

/**
 * Variant of the scheme summary that puts the end date next to the remaining count and, for Always
 * schemes, counts only up to now. Fields not reached keep their empty defaults.
 */
public SchemeInfo stringRestWithDateDescriptionBuilder(SchemeItem item){
    SchemeInfo result = new SchemeInfo();
	if (item.getDurationType() == DurationType.Always){
		result.schemeDescription = stringDailyEventsBuilder(item) + ", " +
				context.getResources().getString(R.string.sb_always);
        SchemeItemActivity activityNow;
        if (item.state == SchemeState.Completed || item.state == SchemeState.Deleted) {
                activityNow = item.getSchemeMap().getSchemePeriodOrNext(item.getTheOrigin().getTimeInMillis());
        } else{
                activityNow = item.getSchemeMap().getSchemePeriodOrNext(new GregorianCalendar().getTimeInMillis());
        }
			// Deleted Always schemes get only the description; counts here run from the period
			// start to the current time rather than to the period end.
			if (activityNow != null && item.state != SchemeState.Deleted){
				int countPillsAccepted = 0, countPillsMissed = 0;
				try {
					countPillsAccepted = (int)Session.DataAccessor.getCountPillTimeByStatusPeriod(item.id, PillStatus.Accepted.getId(), activityNow.getBegin(), new GregorianCalendar().getTimeInMillis());
					countPillsMissed = (int)Session.DataAccessor.getCountPillTimeByStatusPeriod(item.id, PillStatus.Missed.getId(), activityNow.getBegin(), new GregorianCalendar().getTimeInMillis());
				} catch (RemoteException remoteException) {
					// If the accepted lookup fails both counts stay 0; if only the missed lookup
					// fails, accepted keeps its value.
					remoteException.printStackTrace();
				}
				result.acceptedDescription = countPillsAccepted + "";
				result.missedDescription = countPillsMissed + "";
			}
	}else{
		DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
		try {
			SchemeItemActivity activityNow;
			if (item.state == SchemeState.Completed || item.state == SchemeState.Deleted) {
					activityNow = item.getSchemeMap().getSchemePeriodOrNext(item.getTheOrigin().getTimeInMillis());
			} else{
					activityNow = item.getSchemeMap().getSchemePeriodOrNext(new GregorianCalendar().getTimeInMillis());
			}
			// No period: return with every field empty.
			if (activityNow == null)
				return result;
			// A running scheme shows what is left; completed and deleted schemes get the finished
			// text instead.
			if(item.state != SchemeState.Completed && item.state != SchemeState.Deleted)
			{
				int countRest = (int) activityNow.getCountEvents();
				int countPillsAccepted = (int)Session.DataAccessor.getCountPillTimeByStatusPeriod(item.id, PillStatus.Accepted.getId(), activityNow.getBegin(), activityNow.getEnd());
				int countPillsMissed = (int)Session.DataAccessor.getCountPillTimeByStatusPeriod(item.id, PillStatus.Missed.getId(), activityNow.getBegin(), activityNow.getEnd());
				result.acceptedDescription = countPillsAccepted + "";
				result.missedDescription = countPillsMissed + "";
				// e.g. 10 events, 6 accepted and 3 missed gives 1, which takes the single-event
				// wording below.
				countRest =  countRest - countPillsAccepted - countPillsMissed;
				// Exactly one left uses the last-event phrase with the end date; any other value,
				// including 0, goes through the formatted rest text.
				if (countRest == 1){
					result.schemeDescription = stringLastEventBuilder(item.markerImage) + " " + dateFormat.format(activityNow.getEndCalendar().getTime());
				}else{
    				result.schemeDescription = String.format(context.getResources().getString(R.string.sb_rest_decsription_date),
    						countRest + " " + stringRestEventsBuilder(countRest, item.markerImage, Padej.Default), dateFormat.format(activityNow.getEndCalendar().getTime()));
				}
			}
			else
			{
				int countPillsAccepted = (int)Session.DataAccessor.getCountPillTimeByStatusPeriod(item.id, PillStatus.Accepted.getId(), activityNow.getBegin(), activityNow.getEnd());
				int countPillsMissed = (int)Session.DataAccessor.getCountPillTimeByStatusPeriod(item.id, PillStatus.Missed.getId(), activityNow.getBegin(), activityNow.getEnd());
				result.acceptedDescription = countPillsAccepted + "";
				result.missedDescription = countPillsMissed + "";
				// The finish date is added only when the item has an end of course, in the same
				// MEDIUM date style as the period end.
				if (item.getEndOfCourse() != null)
				{
				    DateFormat dateFormatTime = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    result.schemeDescription = context.getString(R.string.ui_scheme_finished) + " " + dateFormatTime.format(item.getEndOfCourse().getTime());
				}
				else
				{
    				result.schemeDescription = context.getString(R.string.ui_scheme_finished);
				}
			}
		} catch (RemoteException remoteException) {
			// A RemoteException from any lookup in the try returns the fields set before it, e.g.
			// an empty schemeDescription for a running scheme whose accepted lookup fails.
			remoteException.printStackTrace();
		}
	}
    return result;
}

/**
 * Builds the dose text for one event from either a decimal dosage with its unit or a
 * whole-plus-fraction count followed by a noun chosen from the marker image. The result is
 * trimmed, so the trailing spaces added below never reach the caller.
 */
public String stringDoseContentBuilder(IDoseEvent item, String markerImage, boolean addBy){
        String doseDescription;
        int rawCount;
        // All four parts zero means no dose is set; this check precedes the addBy prefix, so the
        // empty-dose text never gets it.
        if (item.getDoseDenominator() == 0 && item.getDoseNumerator() == 0 && item.getDoseWhole() == 0 && item.getDosageValue() == 0){
                doseDescription = context.getString(R.string.empty_dose);
        }else {
                doseDescription = addBy?context.getString(R.string.ui_predlog_by) + " ": "";
                if (item.getDosageValue() != 0){
                    // Up to four decimals with no trailing zeros: 2.0 prints as 2 and 0.25 as
                    // 0.25.
                    DecimalFormat df = new DecimalFormat("0.####");
                        doseDescription += df.format(item.getDosageValue()) + " " + item.getDosageUnit();
                }else{
                        // A zero or negative whole part is not printed.
                        if (item.getDoseWhole() > 0){
                                doseDescription += item.getDoseWhole() + " ";
                        }
                        if (item.getDoseNumerator() != 0){
                                // A half after a whole number is written as the ½ character joined
                                // to it: whole 1 with 1/2 gives "1½ ". A half alone, or any other
                                // fraction, prints as numerator/denominator.
                                if (item.getDoseWhole() != 0 && item.getDoseNumerator() == 1 && item.getDoseDenominator() == 2){
                                        doseDescription = doseDescription.trim() + "\u00BD ";
                                }else{
                                        doseDescription += item.getDoseNumerator() + "/" + item.getDoseDenominator() + " ";
                                }
                        }
                        // The noun form follows the whole part, or 1 when it is 0, so a bare 1/2
                        // takes the form for a count of 1.
                        rawCount = item.getDoseWhole() != 0?item.getDoseWhole():1;
                        // Without a fraction the noun uses DatPad after the prefix and Default
                        // otherwise; with a fraction it uses Default in English and RodPad in
                        // other languages.
                        doseDescription += stringEventsBuilder(rawCount, markerImage, item.getDoseNumerator() == 0?(addBy?Padej.DatPad : Padej.Default):(Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())?Padej.Default:Padej.RodPad));
                }
        }
        return doseDescription.trim();
}

/**
 * Returns the noun for a count of periods; callers write the number themselves. The array defaults
 * to days, which also covers any Period not listed.
 */
String stringPeriodBuilder(int interval, Period period, Padej pad){
    String[] periodArray = context.getResources().getStringArray(R.array.sb_array_days);
    String result = "" +  (interval != 1000?interval:"???") + " ";
    switch (period){
        case Day: periodArray = context.getResources().getStringArray(R.array.sb_array_days); break;
        case Week: periodArray = context.getResources().getStringArray(R.array.sb_array_weeks); break;
        case Month: periodArray = context.getResources().getStringArray(R.array.sb_array_months); break;
        case Year: periodArray = context.getResources().getStringArray(R.array.sb_array_years); break;
        default: break;
    }
    // Each Padej value maps to the matching getWordsFormat variant for the chosen array.
    switch (pad){
        case Default: result = getWordsFormat(interval, periodArray);  break;
        case RodPad: result = getWordsFormatRodPad(interval, periodArray);  break;
        case VinPad: result = getWordsFormatVinPad(interval, periodArray);  break;
        default: break;
    }
    // A ??? marker in the text gets a trailing "..."; intern returns the pooled copy of the
    // string.
    if (result.contains("???"))
    	result +="...";
    return result.intern();
}

/**
 * Picks the events noun array from the marker image name by prefix, then the form for the count.
 * Each prefix test overwrites the previous choice, so when several prefixes match, the later test
 * wins. A marker matching no prefix keeps the general events array.
 */
public String stringEventsBuilder(int interval, String res, Padej pad){
	String[] periodArray = context.getResources().getStringArray(R.array.sb_array_events);
	String result = "";
	if (res != "")
	{
		if (res.startsWith(context.getResources().getString(R.string.pills_drops))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_drops);
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_injection))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_inject);
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_mixture))){
			// Mixture markers map back to the general events array.
			periodArray = context.getResources().getStringArray(R.array.sb_array_events);
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_pill))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_pills_caps);
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_procedures))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_procedure);
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_spray))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_spray);
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_tablet))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_pills);
		}
		// Tube markers share the procedure array.
		if (res.startsWith(context.getResources().getString(R.string.pills_tube))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_procedure);
		}
	}
    // Unlike stringPeriodBuilder, DatPad is handled here, which stringDoseContentBuilder relies
    // on.
    switch (pad){
        case Default: result = getWordsFormat(interval, periodArray);  break;
        case RodPad: result = getWordsFormatRodPad(interval, periodArray);  break;
        case VinPad: result = getWordsFormatVinPad(interval, periodArray);  break;
        case DatPad: result = getWordsFormatDatPad(interval, periodArray);  break;
        default: break;
    }
    return result.intern();
}

/**
 * Noun for remaining events: only injection, procedure and tube markers switch to the procedure
 * array, so every other marker uses the general events nouns rather than the marker-specific ones
 * chosen by stringEventsBuilder.
 */
public String stringRestEventsBuilder(int interval, String res, Padej pad){
	String[] periodArray = context.getResources().getStringArray(R.array.sb_array_events);
	String result = "";
	if (res != "")
	{
		if (res.startsWith(context.getResources().getString(R.string.pills_injection))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_procedure);
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_procedures))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_procedure);
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_tube))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_procedure);
		}
	}
    switch (pad){
        case Default: result = getWordsFormat(interval, periodArray);  break;
        case RodPad: result = getWordsFormatRodPad(interval, periodArray);  break;
        case VinPad: result = getWordsFormatVinPad(interval, periodArray);  break;
        case DatPad: result = getWordsFormatDatPad(interval, periodArray);  break;
        default: break;
    }
    return result.intern();
}
    
/**
 * Builds the phrase for a single remaining event: a lead word from the last-event array, index 1
 * for injection, procedure and tube markers and index 0 for the others, followed by the singular
 * noun. A marker matching no prefix gives an empty lead word, so the text starts with a space.
 */
String stringLastEventBuilder(String res) {
	String[] periodArray = context.getResources().getStringArray(R.array.sb_array_events);
	String result =  "";
	if (res != "")
	{
		if (res.startsWith(context.getResources().getString(R.string.pills_drops))){
			result = context.getResources().getStringArray(R.array.sb_array_events_last_event)[0];
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_injection))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_procedure);
			result = context.getResources().getStringArray(R.array.sb_array_events_last_event)[1];
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_mixture))){
			result = context.getResources().getStringArray(R.array.sb_array_events_last_event)[0];
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_pill))){
			result = context.getResources().getStringArray(R.array.sb_array_events_last_event)[0];
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_procedures))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_procedure);
			result = context.getResources().getStringArray(R.array.sb_array_events_last_event)[1];
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_spray))){
			result = context.getResources().getStringArray(R.array.sb_array_events_last_event)[0];
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_tablet))){
			result = context.getResources().getStringArray(R.array.sb_array_events_last_event)[0];
		}
		if (res.startsWith(context.getResources().getString(R.string.pills_tube))){
			periodArray = context.getResources().getStringArray(R.array.sb_array_events_procedure);
			result = context.getResources().getStringArray(R.array.sb_array_events_last_event)[1];
		}
	}
    // getWordsFormat with a count of 1 returns entry 0 of the array in both language branches.
    return result + " " + getWordsFormat(1, periodArray);
}

/**
 * Builds the repeat phrase; an interval of 1000 or more is replaced by the generic other label,
 * dropping the sb_repeat prefix.
 */
public String stringRepeatBuilder(IRepeat item) {
	String delim = " ";
	String result = context.getString(R.string.sb_repeat);
	// When the one-time label is empty the separator is dropped, so interval 1 does not leave a
	// double space before the period noun.
	if(item.getRepeatDimensionInterval() == 1){
		String oneTime = context.getString(R.string.sb_one_time);
		if(oneTime.length() == 0)
			delim = "";
	}
    switch (item.getRepeatType()){
        case Every: 
        	if(item.getRepeatDimensionInterval() >= 1000)
        	{
        	   result = context.getString(R.string.ui_wizard_other);
        	}
        	else
        	{
    			// Example: interval 3 with Week gives sb_repeat, sb_repeat_ever, "3", then the
    			// VinPad week noun for 3; interval 1 puts the one-time label in place of the
    			// number.
    			result +=  " " + context.getString(R.string.sb_repeat_ever) + " " + (item.getRepeatDimensionInterval() != 1000?(item.getRepeatDimensionInterval() == 1? context.getString(R.string.sb_one_time) : item.getRepeatDimensionInterval()):"???")+ delim + stringPeriodBuilder(item.getRepeatDimensionInterval(), item.getRepeatDimension(), Padej.VinPad);
        	}
        break;
        case In: 
        	if(item.getRepeatDimensionInterval() >= 1000)
        	{
        	   result = context.getString(R.string.ui_wizard_other);
        	}
        	else
        	{
        	   result +=  " " + context.getString(R.string.sb_repeat_in) + " " + (item.getRepeatDimensionInterval() != 1000?(item.getRepeatDimensionInterval() == 1? context.getString(R.string.sb_one_time) : item.getRepeatDimensionInterval()):"???") + delim + stringPeriodBuilder(item.getRepeatDimensionInterval(), item.getRepeatDimension(), Padej.VinPad);
        	}
        	break;
        // Never ignores the interval entirely.
        case Never: result = context.getString(R.string.sb_repeat_never);  break;
        default: break;
    }
	if (result.contains("???"))
	    result +="...";
	return result;
}

/**
 * Builds the duration phrase. The number prefix built first is used only by the Period case;
 * EventsCount writes its own number and Always a fixed label.
 */
public String stringDurationBuilder(IDuration item, String resImage, Padej pad){
    String result =  "" + (item.getDurationCount() != 1000?item.getDurationCount():"???") + " ";
	// With RodPad a count of 1 gets "a " in English and no number otherwise, and 1000 becomes ???.
	if(pad == Padej.RodPad)
	{
		switch(item.getDurationCount())
		{
		case 1:
		    {
    			if(Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()))
    				result = "a ";
    			else
    				result = "";
		      break;
		    }
		case 1000: result = "??? "; break;
		default: result = item.getDurationCount() + " "; break;
		}
	}
    switch (item.getDurationType()){
        case EventsCount: 
        	// The events noun here always uses the Default form and the general array, whatever
        	// pad and resImage are.
        	result =  "" + (item.getDurationCount() != 1000?item.getDurationCount():"???") + " " + stringEventsBuilder(item.getDurationCount(), "", Padej.Default); break;
        case Period:
        	// As in stringRepeatBuilder, 1000 or more shows the generic other label.
        	if(item.getDurationCount() >= 1000)
        	{
        	   result =  context.getString(R.string.ui_wizard_other);
        	}
        	else
        	{
        	   // Only RodPad adds the sb_duration lead word; other pads start the text with a
        	   // space, e.g. 5 with Day and Default gives " 5 " plus the Default day noun for 5.
        	   result = (pad == Padej.RodPad?context.getString(R.string.sb_duration):"") + " " + result + stringPeriodBuilder (item.getDurationCount(), item.getDurationDimension(), pad);
        	}
        break;
        case Always:  result = context.getString(R.string.sb_always); break;
        default: break;
    }
	if (result.contains("???"))
	    result +="...";
    return result;
}

/**
 * Builds the food dependency phrase from the reminder delta, converted to whole minutes by
 * truncating division; e.g. a delta of 90 seconds gives 1 minute.
 */
public String stringDependencyBuilder(IDependency item){
    // delta is stored in milliseconds, shown in minutes
    int interval = (int) (item.getFoodReminderDelta() != 0? item.getFoodReminderDelta()/DateUtils.MINUTE_IN_MILLIS:0);
    String result = "";
    String[] periodArray = context.getResources().getStringArray(R.array.sb_array_minutes);
    // From 60 minutes on, the delta is shown in whole hours, truncated: 150 minutes gives 2 hours.
    if (interval >= 60){
    	periodArray = context.getResources().getStringArray(R.array.sb_array_hours);
    	
    	// Exactly 90 minutes is the one value shown with a fraction, "1.5" plus the hour noun form
    	// for 2.
    	if (interval == 90){
    		result = "1.5 " +  getWordsFormat(2, periodArray) + " ";
    	}else{
    		interval = interval/60;
        	if (interval == 0){
        		result = "";
        	}else
        		result = "" + interval + " " +  getWordsFormat(interval, periodArray) + " ";
    	}
    }else{
    	if (interval == 0){
        	result = "";
    	}else
    		result = "" + interval + " " +  getWordsFormat(interval, periodArray)+ " ";
    }
    
    // Independent and WithFood ignore the interval; BeforeFood and AfterFood use their short
    // phrase when it is 0 and wrap the amount text otherwise.
    switch (item.getDependencyType()){
        case Independent:  result = context.getString(R.string.sb_independent); break;
        case BeforeFood:  
        	if (interval == 0){
        		result = context.getString(R.string.sb_dependence_before_food);
        	}else
        		result = context.getString(R.string.sb_dependence_before) + " " + result + context.getString(R.string.sb_before_food);
        break;
        case AfterFood: 
        	if (interval == 0)
        		result = context.getString(R.string.sb_after_food);
        	else{
        		// English puts the amount straight before the after-food phrase; other languages
        		// also add the sb_repeat_in word in front.
        		if(Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()))
    				result += context.getString(R.string.sb_after_food);
        		else
        			result = context.getString(R.string.sb_repeat_in) + " " + result + context.getString(R.string.sb_after_food);
        	}
        break;
        case WithFood: result = context.getString(R.string.sb_with_food); break;
        default: break;
    }
    // trim drops the trailing space left by the amount text.
    return result.trim();
}

/**
 * Builds the recurrence phrase from its type; any type not handled returns an empty string.
 */
public String stringRecurrenceBuilder(IRecurrence item) {
	String result = "";
	Locale current = Locale.getDefault();
    switch (item.getRecurrenceType()){
        case Everyday:result = context.getString(R.string.sb_everyday); break;
        case Through: 
            // An interval of 1000 shows the generic other label instead.
            if (item.getRecurrenceInterval() != 1000){
    		if(current.getLanguage().equals(Locale.ENGLISH.getLanguage()))
            {
          // In English an interval of 1 prints "other" for days and nothing for other periods, and
          // the noun uses the VinPad form for 1, which in English is array entry 0.
          result = context.getString(R.string.sb_repeat_ever) + " " + (item.getRecurrenceInterval() == 1?(item.getRecurrenceDimension() == Period.Day ? "other":""):item.getRecurrenceInterval()) + " " + stringPeriodBuilder (item.getRecurrenceInterval(), item.getRecurrenceDimension(), Padej.VinPad);
            }
            else
            {
                result = context.getString(R.string.sb_repeat_in) + " " + item.getRecurrenceInterval() + " " + stringPeriodBuilder (item.getRecurrenceInterval(), item.getRecurrenceDimension(), Padej.VinPad);
            }
            }else
            	result = context.getString(R.string.ui_wizard_other);
        break;
        case ByWeekDays:
            // This flag becomes true after the first day is written, so every
            // later day is preceded by a comma.
            boolean dayWritten = false;
            // Days are listed from the calendar's first day of the week. Day numbers follow the
            // Calendar constants 1 to 7, which are also the indices getShortWeekdays uses.
            int calendarOffsetWeekDayFirst = Calendar.getInstance().getFirstDayOfWeek();
            DateFormatSymbols symbols = new DateFormatSymbols();
            String[] dayNames = symbols.getShortWeekdays();
            for (int i = calendarOffsetWeekDayFirst;i < (calendarOffsetWeekDayFirst + 7);i++){
                    // Wraps indices past Saturday: with Monday (2) first, i runs 2 to 8 and 8 maps
                    // to 1, so Sunday is listed last.
                    int weekDayIndex = i < 8 ?i:i - 7;
                    if (isSetInWeekDays(item, weekDayIndex)){
                            if (dayWritten){
                                    result += ", ";
                            }
                            // Short names come from the default locale and get their first letter
                            // capitalised.
                            result += asUpperCaseFirstChar(dayNames[weekDayIndex].trim());
                            dayWritten = true;
                    }
            }
        break;
        default: break;
    }
    return result;
}

/**
 * Returns true when any WeekDays entry has this Calendar day number; a null list counts as no
 * days.
 */
private boolean isSetInWeekDays(IRecurrence item, int number){
    if (item.getRecurrenceWeekDays() != null ){
            for (WeekDays weekDay: item.getRecurrenceWeekDays()){
                    if (weekDay.getDayNumber() == number){
                            return true;
                    }
            }
    }
    return false;
}

/**
 * Builds the daily timing phrase. A negative count or period selects the bare title for the type,
 * counts of 1000 or more print ???, and any ??? gets a trailing "...".
 */
public String stringDailyEventsBuilder(IDailyEvents item) {
        String result = "";
	String[] periodArray = context.getResources().getStringArray(R.array.sb_array_hours);
	String[] timeArray = context.getResources().getStringArray(R.array.sb_array_times);
        switch (item.getTypeOfdayTime()){
                case DayLight: 
                	if (item.getDailyEventsCount() < 0)
                		result = context.getString(R.string.sb_day_light_title).toUpperCase();
                	else
                	{
                		// Once and twice use the fixed words from array_repeat_count instead of a
                		// number and noun.
                		if (item.getDailyEventsCount() == 1)
                		{
                			result = context.getResources().getStringArray(R.array.array_repeat_count)[0] + " " + context.getString(R.string.sb_day_light);
                		}
                                else if (item.getDailyEventsCount() == 2)
                                {
                                	result = context.getResources().getStringArray(R.array.array_repeat_count)[1] + " " + context.getString(R.string.sb_day_light);
                                }
                                else
                                	result = (item.getDailyEventsCount() < 1000?item.getDailyEventsCount():"???") + " " + getWordsFormat(item.getDailyEventsCount(), timeArray) + " " + context.getString(R.string.sb_day_light);
                	}
                        break;
                case FullTime:
                	// FullTime has no special wording for 1 or 2 and always writes the number.
                	if (item.getDailyEventsCount() < 0)
                		result = context.getString(R.string.sb_full_time).toUpperCase();
                	else
                		result = (item.getDailyEventsCount() < 1000?item.getDailyEventsCount():"???") + " " + getWordsFormat(item.getDailyEventsCount(), timeArray) + " " + context.getString(R.string.sb_full_time); break;
                case Hourly: 
                {
                    // A period of 1 leaves out the number, so the text is the every word and the
                    // hour noun for 1; other periods put the number between them.
                    if (item.getHourlyEventsPeriod() < 0)
            			result = context.getString(R.string.sb_by_hours);
            		else if (item.getHourlyEventsPeriod() == 1)
        			{
        				result = getWordsFormatVinPad(item.getHourlyEventsPeriod(), context.getResources().getStringArray(R.array.sb_array_every)) + " " + getWordsFormat(item.getHourlyEventsPeriod(), periodArray);
        			}
            		else
                    result = getWordsFormatVinPad(item.getHourlyEventsPeriod(), context.getResources().getStringArray(R.array.sb_array_every)) + " " + (item.getHourlyEventsPeriod() < 1000?item.getHourlyEventsPeriod():"???") + " " + getWordsFormat(item.getHourlyEventsPeriod(), periodArray);
                }
                break;
                default: break;
        }
	if (result.contains("???"))
	    result +="...";
        return result;
}

/**
 * Chooses a noun form for count k from an array of at least three forms. English uses entry 0 for
 * 1 and entry 1 for anything else. Other languages use entry 2 when k modulo 100 is 11 to 19, and
 * otherwise the last digit: 1 gives entry 0, 2 to 4 entry 1, and 0 or 5 to 9 entry 2; e.g. 21
 * gives 0, 112 gives 2, 34 gives 1.
 */
public static String getWordsFormat(int k, String[] periodArray) {
    String result = periodArray[2];
	Locale current = Locale.getDefault();
	if(current.getLanguage().equals(Locale.ENGLISH.getLanguage()))
	{
		result = (k == 1 ? periodArray[0] : periodArray[1]);
    }
	else
	{
		if (k%100 > 10 && k%100 < 20) {
	        result = periodArray[2];
	    }
	    else {
	        // A negative k has a negative last digit, matches no case and keeps entry 2.
	        switch (k % 10) {
	            case 0:
	            case 5: case 6: case 7: case 8: case 9: result = periodArray[2]; break;
	            case 1: result = periodArray[0]; break;
	            case 2: case 3: case 4: result = periodArray[1]; break;
	        }
	    }
	}
	return result;
}

/**
 * Same rule as getWordsFormat except that a last digit of 1 selects entry 3, so outside English
 * the array needs four entries; e.g. 1 and 31 give entry 3, 11 gives entry 2.
 */
public static String getWordsFormatVinPad(int k, String[] periodArray) {
    String result = periodArray[2];
    Locale current = Locale.getDefault();
	if(current.getLanguage().equals(Locale.ENGLISH.getLanguage()))
	{
		result = (k == 1 ? periodArray[0] : periodArray[1]);
    }
	else{
	    if (k%100 > 10 && k%100 < 20) {
	        result = periodArray[2];
	    }
	    else {
	        switch (k % 10) {
	            case 1: result = periodArray[3]; break;
	            case 2: case 3: case 4: result = periodArray[1]; break;
	            case 0: case 5: case 6: case 7: case 8: case 9: result = periodArray[2]; break;
	        }
	    }
	}
    return result;
}

/**
 * Outside English only two entries are used: a last digit of 1 gives entry 1 and everything else,
 * including 11 to 19, entry 2; e.g. 21 gives 1, 22 gives 2.
 */
public static String getWordsFormatRodPad(int k, String[] periodArray) {
    String result = periodArray[2];
    Locale current = Locale.getDefault();
	if(current.getLanguage().equals(Locale.ENGLISH.getLanguage()))
	{
		result = (k == 1 ? periodArray[0] : periodArray[1]);
    }
	else{
	    if (k%100 > 10 && k%100 < 20) {
	        result = periodArray[2];
	    }
	    else {
	        switch (k % 10) {
	            case 1: result = periodArray[1]; break;
	            case 2: case 3: case 4: case 0: case 5: case 6: case 7: case 8: case 9: result = periodArray[2]; break;
	        }
	    }
	}
    return result;
}

/**
 * Outside English exactly 1 takes entry 4, so the array needs five entries; other counts ending in
 * 1, such as 21, take entry 0, and the rest follow getWordsFormat.
 */
public static String getWordsFormatDatPad(int k, String[] periodArray) {
    String result = periodArray[2];
	Locale current = Locale.getDefault();
	if(current.getLanguage().equals(Locale.ENGLISH.getLanguage()))
	{
		result = (k == 1 ? periodArray[0] : periodArray[1]);
    }
	else{
	    if (k == 1) {
	        result = periodArray[4];
	    }
	    else if (k%100 > 10 && k%100 < 20) {
	        result = periodArray[2];
	    }
	    else
	    {
	        switch (k % 10) {
	            case 1: result = periodArray[0]; break;
	            case 2: case 3: case 4:  result = periodArray[1]; break;
	            case 0: case 5: case 6: case 7: case 8: case 9: result = periodArray[2]; break;
	        }
	    }
	}
    return result;
}

/**
 * Null and empty strings come back unchanged; only the first character is lowercased.
 */
public static String asLowerCaseFirstChar(final String target){ 
        if (target == null || target.length() == 0)
        	return target;
                return Character.toLowerCase(target.charAt(0)) + 
                (target.length() > 1 ?  
                                target.substring(1): 
                                ""); 
} 

/**
 * Used for weekday names; null and empty input come back unchanged, and only the first character
 * is uppercased.
 */
public static String asUpperCaseFirstChar(final String target){ 
	 if (target == null || target.length() == 0)
     	return target;
        return Character.toUpperCase(target.charAt(0)) +( 
                target.length() > 1 ? target.substring(1) : ""); 
} 


/**
 * Selects the getWordsFormat variant that picks the array entry: Default, RodPad, DatPad and
 * VinPad map to getWordsFormat, getWordsFormatRodPad, getWordsFormatDatPad and
 * getWordsFormatVinPad.
 */
public enum Padej {Default, RodPad, DatPad, VinPad}

/**
 * Result holder for the scheme summary builders. Every field starts as an empty string, so a field
 * a builder does not reach reads as empty rather than null, and the count fields hold decimal
 * text. As an inner class, each instance belongs to a StringUtils.
 */
public class SchemeInfo {
public String schemeDescription = "";
public String acceptedDescription = "";
public String missedDescription = "";
public String restDescription = "";
public String doseRestDescription = "";
}

}
