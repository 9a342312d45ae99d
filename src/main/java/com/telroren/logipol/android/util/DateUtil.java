/*
 * Converts between Date, text and calendar fields, and does calendar arithmetic through static
 * helpers that all work in the device's default time zone via Calendar.getInstance(). Three
 * formatters are kept in static fields and are created together on first use by init(), which
 * every method using them calls first. Parse failures are printed and turned into null. Most
 * helpers that take a Date use it without a null check.
 */
package com.telroren.logipol.android.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtil {
	/**
	 * Created lazily by init(); sdtf reads and writes "yyyy/MM/dd HH:mm:ss", rfc3339 carries a
	 * zone offset and rfc3339_1 has none.
	 */
	static SimpleDateFormat sdtf;
	static SimpleDateFormat rfc3339;
	static SimpleDateFormat rfc3339_1;

	private static void init() {
		// Only rfc3339 is tested because all three formatters are assigned in the same block.
		if (rfc3339 == null) {
			sdtf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
			rfc3339_1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		}
	}

	public static long getDateDiff(long date1, long date2, TimeUnit timeUnit) {
		// Positive when date1 is later; convert truncates toward zero, so 90,000 ms asked for in
		// MINUTES gives 1.
		long diffInMillies = date1 - date2;
		return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);

	}

	public static int getMinutesForTime(String hour) {
		// "08:30" gives 8 * 60 + 30 = 510; fields after the second are ignored, and a missing
		// colon or a non-number throws.
		String[] tab = hour.split(":");
		int minutes = 0;
		minutes += Integer.parseInt(tab[0]) * 60;
		minutes += Integer.parseInt(tab[1]);
		return minutes;
	}

	public static Date getDate(final String formattedDate) {
		init();
		// Null or empty text yields null without attempting a parse.
		if (formattedDate == null || "".equals(formattedDate))
			return null;
		try {
			return rfc3339.parse(formattedDate);
		} catch (ParseException p) {
			p.printStackTrace();
			return null;
		}
	}

	public static String toStringDate(Date d) {
		init();
		if (d == null)
			return null;
		return rfc3339.format(d);
	}

	public static String toStringDateMif(Date d) {
		init();
		if (d == null)
			return null;
		// Same layout as toStringDate but with no zone offset.
		return rfc3339_1.format(d);
	}

	public static Date toDate(String d) {
		init();
		if (d == null)
			return null;
		try {
			// An empty string fails to parse and so also ends in null.
			Date result = sdtf.parse(d);
			return result;
		} catch (ParseException p) {
			p.printStackTrace();
		}
		return null;
	}

	public static boolean isDateDifferent(Date dateAconserver) {
		Date maintenant = new Date();
		int jourA = getDay(dateAconserver);
		int moisA = getMonth(dateAconserver);
		int anA = getYear(dateAconserver);
		int jourM = getDay(maintenant);
		int moisM = getMonth(maintenant);
		int anM = getYear(maintenant);
		// Compares only year, month and day in the default zone, so any earlier time on the
		// current day counts as the same date.
		return (anA != anM || moisA != moisM || jourA != jourM);
	}

	public static int getNbMoisDifferent(Date dateAconserver,
			Date date_plus_recente) {
		Calendar calV = Calendar.getInstance();
		calV.setTime(dateAconserver);
		Calendar calAlim = Calendar.getInstance();
		calAlim.setTime(date_plus_recente);
		// Counts the month in progress. A day of month in the recent date at or past the older one
		// adds 1 and an earlier day adds 0. It adds -1 when even the recent month's length cannot
		// reach the older day. In one year: 15 Jan to 20 Mar gives 1 + 2 = 3; 20 Jan to 15 Mar
		// gives 0 + 2 = 2 because 15 + 31 - 20 > 0; 30 Jan to 1 Feb in a 28-day February gives -1
		// + 1 = 0.
		int resultat = 0;
		if (calAlim.get(Calendar.DAY_OF_MONTH)
				- calV.get(Calendar.DAY_OF_MONTH) < 0) {
			int maxAlim = calAlim.getActualMaximum(Calendar.DAY_OF_MONTH);
			if ((calAlim.get(Calendar.DAY_OF_MONTH) + maxAlim)
					- calV.get(Calendar.DAY_OF_MONTH) > 0) {
				resultat = 0;
			} else
				resultat = -1;
		} else
			resultat = 1;
		resultat += calAlim.get(Calendar.MONTH) - calV.get(Calendar.MONTH);
		resultat += (calAlim.get(Calendar.YEAR) - calV.get(Calendar.YEAR)) * 12;
		return resultat;
	}

	public static String getTimeDifference(Date debut, Date fin) {
		long diff = fin.getTime() - debut.getTime();

		// 125,000 ms gives "02 minutes, 05 secondes": whole minutes, then total seconds minus
		// those minutes; %02d is only a minimum width, so 100 minutes prints as 100.
		return String
				.format("%02d minutes, %02d secondes",
						TimeUnit.MILLISECONDS.toMinutes(diff),
						TimeUnit.MILLISECONDS.toSeconds(diff)
								- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
										.toMinutes(diff)));
	}

	public static int compareTo(Date date1, Date date2) {
		// Null sorts after any date, and two nulls are equal.
		if (date1 == null && date2 == null)
			return 0;
		if (date1 == null)
			return 1;
		else if (date2 == null)
			return -1;
		return date1.compareTo(date2);
	}

	public static long getDaysDifference(Date date1, Date date2) {
		if (date1 == null || date2 == null)
			return -1;
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(date1.getTime());
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(date2.getTime());
		cal1.set(Calendar.HOUR_OF_DAY, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);
		cal2.set(Calendar.HOUR_OF_DAY, 0);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.SECOND, 0);
		cal2.set(Calendar.MILLISECOND, 0);
		// Both days are cut to local midnight and the gap is rounded rather than truncated, so a
		// 23- or 25-hour day across a daylight-saving change still counts as one day.
		return Math.round(Math.abs(cal2.getTimeInMillis()
				- cal1.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
	}

	public static Date getDateAvecFormat(String date, String c) {
		// Builds a new formatter per call with the caller's pattern; unparsable text gives null.
		DateFormat df = new SimpleDateFormat(c);
		try {
			return df.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isDate(String d, String format) {
		SimpleDateFormat sdfrmt = new SimpleDateFormat(format);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
		// the next year.
		sdfrmt.setLenient(false);
		try {
			sdfrmt.parse(d.trim());
		} catch (ParseException e) {
			return false;
		}
		return true;
	}

	public static int getDate() {
		Calendar calendar = Calendar.getInstance();
		int annee = calendar.get(Calendar.YEAR);
		int jourdanee = calendar.get(Calendar.DAY_OF_YEAR);
		// Packs year and day of year into one int as year * 1000 + day, so day 45 ends in "045".
		return (annee * 1000) + jourdanee;
	}

	public static int getYear(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.YEAR);

	}

	public static int getMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Zero-based: January is 0.
		return c.get(Calendar.MONTH);
	}

	public static int getDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.DAY_OF_MONTH);
	}

	public static int getAge(Date birth) {
		Calendar today = Calendar.getInstance();
		Calendar birthDate = Calendar.getInstance();
		birthDate.setTime(birth);
		int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
		// One year is taken off when this year's birthday, by month and then by day, has not yet
		// come.
		if (today.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH)
				|| (today.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH) && today
						.get(Calendar.DAY_OF_MONTH) < birthDate
						.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	public static Date getDateFromTs(long ts) {
		// More than 10 digits is read as milliseconds, otherwise as seconds: 1,000,000,000 has 10
		// digits and is multiplied by 1000.
		if (String.valueOf(ts).length() > 10)
			return new Date(ts);
		return new Date(ts * 1000);
	}

	public static Date ajouteAnnees(Date date, int annees, boolean supprJour) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar.add clamps the day, so 29 February plus one year lands on 28 February;
		// supprJour then steps back one day, giving the day before the anniversary.
		c.add(Calendar.YEAR, annees);
		if (supprJour)
			c.add(Calendar.DATE, -1);
		return c.getTime();
	}

	public static Date ajouteMois(Date date, int mois) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// A day past the end of the target month is clamped, so 31 January plus one month gives
		// the last day of February.
		c.add(Calendar.MONTH, mois);
		return c.getTime();
	}

	public static Date ajouteMinutes(Date date, int minutes) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.MINUTE, minutes);
		return c.getTime();
	}

	public static Date ajouteJours(Date date, int jours) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, jours);
		return c.getTime();
	}

	public static Date effaceHeure(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Moves the time to local midnight and keeps the day.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static boolean isTimeDifferent(Date dateAconserver,
			Date dateEquivalente) {
		Calendar calV = Calendar.getInstance();
		calV.setTime(dateAconserver);
		Calendar calAlim = Calendar.getInstance();
		calAlim.setTime(dateEquivalente);
		// HOUR is the 12-hour field, so 09:30 and 21:30 compare as the same time; seconds are not
		// compared.
		return (calV.get(Calendar.HOUR) != calAlim.get(Calendar.HOUR) || calV
				.get(Calendar.MINUTE) != calAlim.get(Calendar.MINUTE));
	}
}
