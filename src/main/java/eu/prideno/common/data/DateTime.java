/*
 * Represents a local calendar date and time as seven plain integer fields with a 1-based month,
 * plus static helpers that format java.util.Date values and measure spans. Instances come from
 * fields, calendars, Dates, epoch milliseconds or text, and every change such as add, trimTime or
 * setTime returns a new instance. Conversions to and from Date and GregorianCalendar use the
 * default time zone. Comparison goes field by field in after, by getFloat in between and by the
 * seconds-precision text in equals.
 */
package eu.prideno.common.data;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateTime {

    /**
     * These are GregorianCalendar field numbers, so they pass straight to add and nextMinimum; DAY
     * is the day-of-year field and HOUR the 24-hour one, and adding to either carries into larger
     * fields.
     */
    public static final int DAY         = GregorianCalendar.DAY_OF_YEAR;
    public static final int MONTH       = GregorianCalendar.MONTH;
    public static final int YEAR        = GregorianCalendar.YEAR;
    public static final int HOUR        = GregorianCalendar.HOUR_OF_DAY;
    public static final int MINUTE      = GregorianCalendar.MINUTE;
    public static final int SECOND      = GregorianCalendar.SECOND;
    public static final int MILLISECOND = GregorianCalendar.MILLISECOND;


    /**
     * Fixed midnight dates far before and far after any ordinary value.
     */
    public static final DateTime PAST   = new DateTime(1800,1,1);
    public static final DateTime FUTURE = new DateTime(9999,1,1);


    /**
     * 86,400,000; the span helpers divide by it, treating every day as exactly this long.
     */
    public static final int MSEC_PER_DAY = (1000*60*60*24);

    /**
     * Fields hold values exactly as given, with no range checks; month runs 1 to 12, and hour 0 to
     * 23 when read from a calendar.
     */
    final int year;
    final int month;
    final int day;
    final int hour;
    final int minute;
    final int second;
    final int millisecond;

    /**
     * Compares calendar days in the default zone by packing each as year*10000 + month*100 + day
     * and subtracting; the calendar month stays below 12 and the day below 32, so the difference
     * is zero only when all three match. For example, 2012-01-25 packs as 20120025 since January
     * is 0. Two nulls count as the same day, one null as different.
     */
    public static boolean sameDate(Date a, Date b)
    {
        int x = 0;
        if (a==null && b==null) return true;
        if (a==null || b==null) return false;

        GregorianCalendar tmpgc = new GregorianCalendar();
        tmpgc.setTime(a);
        x += tmpgc.get(GregorianCalendar.YEAR)*10000;
        x += tmpgc.get(GregorianCalendar.MONTH)*100;
        x += tmpgc.get(GregorianCalendar.DAY_OF_MONTH);
        tmpgc.setTime(b);
        x -= tmpgc.get(GregorianCalendar.YEAR)*10000;
        x -= tmpgc.get(GregorianCalendar.MONTH)*100;
        x -= tmpgc.get(GregorianCalendar.DAY_OF_MONTH);

        return x==0;
    }

    /**
     * Creates ./temp/ if needed and names the file after the current time with milliseconds,
     * separators removed: 2012-01-25 15:34:11.042 with ext csv gives ./temp/20120125153411042.csv.
     */
    public static String getTimeBasedUniqueFileName(String ext) {
        String x="./temp/";
        File dir=new File(x);
        dir.mkdirs();
        x=x+getDateTimeToString(true).replace(" ", "").replace("-", "").replace(":", "").replace(".", "").replace(",", "")+"."+ext;

        return(x);
    }

    /**
     * The same timestamp kept readable: 2012-01-25 15:34:11.042 becomes 2012-01-25-153411-042.
     */
    public static String makeFileName() {
        return(getDateTimeToString(true).replace(" ", "-").replace(":", "").replace(",", "-").replace(".", "-"));
    }


	/**
	 * Absolute span in whole days, truncated, plus one, so the count includes both ends:
	 * 2012-01-01 to 2012-01-03 differs by 2 days and gives 3, and equal values give 1. Argument
	 * order does not matter.
	 */
	public static int daysBetween(DateTime start, DateTime until) {
        GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(start.getDate());
		long a = gc.getTimeInMillis();
		gc.setTime(until.getDate());
		long b = gc.getTimeInMillis();
		return (int)(Math.abs(b-a)/MSEC_PER_DAY)+1;
	}

	/**
	 * Same rule in seconds: equal values give 1 and 10:00:00 to 10:00:02 gives 3.
	 */
	public static int secondsBetween(DateTime start, DateTime until) {
        GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(start.getDate());
		long a = gc.getTimeInMillis();
		gc.setTime(until.getDate());
		long b = gc.getTimeInMillis();
		return (int)(Math.abs(b-a)/1000)+1;
	}

    /**
     * Same rule in milliseconds, so equal values give 1.
     */
    public static int millisecondsBetween(DateTime start, DateTime until) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(start.getDate());
        long a = gc.getTimeInMillis();
        gc.setTime(until.getDate());
        long b = gc.getTimeInMillis();
        return (int)(Math.abs(b-a))+1;
    }


    /**
     * Month is 1-based here, unlike GregorianCalendar; nothing is normalized, so 2012-02-30 is
     * stored as given and only rolls over once it passes through a calendar in add or getDate.
     */
    public DateTime(int year, int month, int day, int hour, int minute, int second, int millisecond)
    {
        this.year=year;
        this.month=month;
        this.day=day;
        this.hour=hour;
        this.minute=minute;
        this.second=second;
        this.millisecond=millisecond;
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second)
    {
        this.year=year;
        this.month=month;
        this.day=day;
        this.hour=hour;
        this.minute=minute;
        this.second=second;
        this.millisecond=0;
    }

    public DateTime(int year, int month, int day)
    {
        this.year=year;
        this.month=month;
        this.day=day;
        this.hour=0;
        this.minute=0;
        this.second=0;
        this.millisecond=0;
    }

    /**
     * Midnight today plus one day of year, carried into the next year when needed.
     */
    public static DateTime tomorrow() {
        return new DateTime().trimTime().add(DAY, 1);
    }

    public static DateTime today() {
        return new DateTime().trimTime();
    }

    public static DateTime yesterday() {
        return new DateTime().trimTime().add(DAY,-1);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses the seconds-precision text, so values differing only in milliseconds are
        // equal, and a String in the same yyyy-MM-dd HH:mm:ss form also compares equal.
        if (obj instanceof String) {
            return ((String)obj).equals(toString());
        } else if (obj instanceof DateTime) {
            return ((DateTime)obj).toString().equals(toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Leaves out milliseconds, matching equals, so equal values hash alike.
        int hash = 3;
        hash = 73 * hash + this.year;
        hash = 73 * hash + this.month;
        hash = 73 * hash + this.day;
        hash = 73 * hash + this.hour;
        hash = 73 * hash + this.minute;
        hash = 73 * hash + this.second;
        return hash;
    }





    /**
     * Returns midnight of the same day in the default zone as a new Date; the argument is not
     * changed.
     */
    public static Date trimDate(Date x) {
        GregorianCalendar tmpgc = new GregorianCalendar();
        tmpgc.setTime(x);
        tmpgc.set(GregorianCalendar.MILLISECOND, 0);
        tmpgc.set(GregorianCalendar.SECOND, 0);
        tmpgc.set(GregorianCalendar.MINUTE, 0);
        tmpgc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        return tmpgc.getTime();
    }

    /**
     * Zero-pads each part to a fixed width, giving yyyy-MM-dd HH:mm:ss, or with milis a
     * three-digit fraction, so 7 ms shows as .007.
     */
    public static String getDateTimeToString(GregorianCalendar gc, boolean milis) {

        int h = gc.get(GregorianCalendar.HOUR_OF_DAY);
        int m = gc.get(GregorianCalendar.MINUTE);
        int s = gc.get(GregorianCalendar.SECOND);

        String sh=String.valueOf(h);
        String sm=String.valueOf(m);
        String ss=String.valueOf(s);

        while (sh.length() < 2) sh = "0" + sh;
        while (sm.length() < 2) sm = "0" + sm;
        while (ss.length() < 2) ss = "0" + ss;

        if (milis) {
            int ms = gc.get(GregorianCalendar.MILLISECOND);
            String sms = String.valueOf(ms);
            while (sms.length() < 3) sms = "0" + sms;
            return getDateToString(gc) + " " + sh + ":" + sm + ":" + ss + "." + sms;
        } else {
            return getDateToString(gc) + " " + sh + ":" + sm + ":" + ss;
        }
    }

    public static String getDateToString(GregorianCalendar gc) {
        int y = gc.get(GregorianCalendar.YEAR);
        int m = gc.get(GregorianCalendar.MONTH);
        // Calendar months count from 0, so January becomes 01.
        m++;
        int d = gc.get(GregorianCalendar.DAY_OF_MONTH);

        String sy=String.valueOf(y);
        String sm=String.valueOf(m);
        String sd=String.valueOf(d);

        while (sy.length() < 4) sy = "0" + sy;
        while (sm.length() < 2) sm = "0" + sm;
        while (sd.length() < 2) sd = "0" + sd;
        return sy + "-" + sm + "-" + sd;

    }


    /**
     * A null Date makes the overloads below format the current time.
     */
    public static String getDateToString() {
        return getDateToString((Date)null);
    }

    public static String getDateTimeToString(boolean milis) {
        return getDateTimeToString((Date)null,milis);
    }

    public static String getDateToString(Date dt) {
        GregorianCalendar tmpgc = new GregorianCalendar();
        if (dt==null) tmpgc.setTime(new Date());
                        else tmpgc.setTime(dt);
        return getDateToString(tmpgc);
    }

    public static String getDateTimeToString(Date dt, boolean milis) {
        GregorianCalendar tmpgc = new GregorianCalendar();
        if (dt==null) tmpgc.setTime(new Date());
                        else tmpgc.setTime(dt);
        return getDateTimeToString(tmpgc,milis);
    }




    /**
     * Converts the calendar's 0-based month to 1-based and reads the 24-hour field through HOUR.
     */
    public DateTime(GregorianCalendar gc)
    {
        this.year=gc.get(GregorianCalendar.YEAR);
        this.month=gc.get(GregorianCalendar.MONTH)+1;
        this.day=gc.get(GregorianCalendar.DAY_OF_MONTH);
        this.hour=gc.get(HOUR);
        this.minute=gc.get(MINUTE);
        this.second=gc.get(SECOND);
        this.millisecond=gc.get(MILLISECOND);
    }


	private static GregorianCalendar getCalendarOfDate(Date date) {
		GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        return gc;
	}


    /**
     * @param date INPUT ONLY!
     */
    public DateTime(Date date)
    {
        // The helper builds the calendar inside the this(...) call, which must be the
        // constructor's first statement.
        this(getCalendarOfDate(date));
    }

    public DateTime()
    {
		this(new Date());
    }

    /**
     * Its 14-digit output matches the compact form the String constructor reads.
     */
    static SimpleDateFormat convertDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    public DateTime(long fileDate)
    {
		// fileDate is epoch milliseconds. It is formatted in the default time zone and parsed by
		// the string constructor, so its milliseconds are dropped. SimpleDateFormat is not
		// thread-safe, so each call formats with a copy.
		this(((SimpleDateFormat)convertDateFormat.clone()).format(fileDate));
    }


    public static DateTime now()
    {
        return new DateTime();
    }

    public DateTime(DateTime source)
    {
        this.year=source.year;
        this.month=source.month;
        this.day=source.day;
        this.hour=source.hour;
        this.minute=source.minute;
        this.second=source.second;
        this.millisecond=source.millisecond;
    }

    /**
     * @param value Allowed formats: 2012-01-25 15:34:11 2012-01-25T15:34:11 20120125153411 20120125T153411
     */
    public DateTime(String value)
    {
        // A time-zone offset after the seconds or their fraction ("+01", "-05:30", as PostgreSQL
        // writes timestamptz) is dropped, not applied. Then separators are stripped and the fields
        // are read by position from the digits, the milliseconds from the fraction's digits alone.
        // Missing trailing fields become 0, e.g. "2012-01-25" gives midnight of that day. Any other
        // non-digit in the first 17 characters makes Integer.valueOf throw NumberFormatException.
        value=value.replaceFirst("(:\\d{2}(\\.\\d*)?)[+-]\\d{2}(:?\\d{2}){0,2}$", "$1");
        value=value.replace("-","");
        value=value.replace(" ","");
        value=value.replace("T","");
        value=value.replace("Z","");
        value=value.replace(":","");
        value = value.replace(".","");
        // Each field is read only when the stripped text reaches its end position, so 2012 alone
        // gives month 0 and day 0. For example, 2012-01-25T15:34:11.5+01 loses its offset, strips
        // to 201201251534115 and reads 500 ms.
        if (value.length()>=4) {
            this.year = Integer.valueOf(value.substring(0, 4));
        } else {
            this.year = 0;
        }
        if (value.length()>=6) {
            this.month=Integer.valueOf(value.substring(4,6));
        } else {
            this.month = 0;
        }
        if (value.length()>=8) {
            this.day=Integer.valueOf(value.substring(6,8));
        } else {
            this.day = 0;
        }
        if (value.length()>=10) {
            this.hour=Integer.valueOf(value.substring(8,10));
        } else {
            this.hour = 0;
        }
        if (value.length()>=12) {
            this.minute=Integer.valueOf(value.substring(10,12));
        } else {
            this.minute = 0;
        }
        if (value.length()>=14) {
            this.second=Integer.valueOf(value.substring(12,14));
        } else {
            this.second = 0;
        }
        if (value.length()>=15) {
            // Up to three fraction digits, as thousandths: ".042" gives 42 and ".04" gives 40.
            this.millisecond=Integer.valueOf((value.substring(14,Math.min(17,value.length()))+"00").substring(0,3));
        } else {
            this.millisecond = 0;
        }
    }


    /**
     * Builds a calendar from all fields, so overflow rolls into larger fields. For example,
     * adding 1 DAY to 2012-12-31 gives 2013-01-01. This returns a new instance.
     */
    public DateTime add(int part, int value) {
        // Milliseconds are set separately because this calendar constructor takes fields only down
        // to seconds.
        GregorianCalendar gc = new GregorianCalendar(year,month-1,day,hour,minute,second);
        gc.set(MILLISECOND, millisecond);
        gc.add(part,value);
        return new DateTime(gc);
    }

    @Override
    public String toString()
    {
        return toString(false);
    }


    public String toString(boolean includeMilisecconds)
    {
        return (toDateString())+" "+toTimeString(includeMilisecconds);
    }

    public double getFloat()
    {
        // Ordering key, not a real time: every time part becomes a fraction of a day, a month
        // weighs 32 days and a year 400. For example, 2012-01-25 12:00:00 gives 0.5 + 25 + 32 +
        // 112*400 = 44857.5. A double keeps the seconds apart, which a float near 45000 cannot.
        return (double)second/86400+(double)minute/1440+(double)hour/24+day+month*32.0+(year-1900)*400.0;
    }

    /**
     * Inclusive at both ends and compared through getFloat, so milliseconds are ignored; if a is
     * later than b, no value lies between them.
     */
    public boolean between(DateTime a, DateTime b)
    {
        return (getFloat()>=a.getFloat() && getFloat()<=b.getFloat());
    }

    /**
     * Compares the stored date fields only, ignoring the time of day.
     */
    public boolean sameday(DateTime a)
    {
        return year==a.year && month==a.month && day==a.day;
    }

    /**
     * Hours since midnight as a fraction, 13:30:00 giving 13.5, without milliseconds; setTime
     * accepts this form.
     */
    public float getTimeOffset()
    {
        return (float)hour+(float)minute/60+(float)second/3600;
    }

    /**
     * Copies through the copy constructor rather than super.clone.
     */
    @Override
    public DateTime clone()
    {
        return new DateTime(this);
    }

    /**
     * Keeps the date, sets the given hour and zeroes minutes, seconds and milliseconds.
     */
    public DateTime trimTime(int hour)
    {
        return new DateTime(year,month,day,hour,0,0);
    }

    public DateTime trimTime()
    {
        // Returning this itself needs no copy because every field is final.
        if (hour==0 && minute==0 && second==0 && millisecond==0) return this;
        else return new DateTime(year,month,day);
    }

    /**
     * Splits fractional hours by taking the floor and scaling the remainder by 60, 60 and 1000 in
     * turn: 13.5 gives 13:30:00.000.
     */
    public DateTime setTime(float hours)
    {
        int newHour = (int)Math.floor(hours);
        hours-=newHour;
        hours*=60f;
        int newMinute = (int)Math.floor(hours);
        hours-= newMinute;
        hours*=60f;
        int newSecond = (int)Math.floor(hours);
        hours-=newSecond;
        hours*=1000f;
        int newMillisecond = (int)Math.floor(hours);

        return new DateTime(year,month,day,newHour,newMinute,newSecond, newMillisecond);
    }

    /**
     * Starts from the current time and overwrites every field, milliseconds included, so nothing
     * of now remains; the lenient calendar rolls out-of-range fields over in the default zone.
     */
    public Date getDate()
    {
        GregorianCalendar tmpgc = new GregorianCalendar();
        tmpgc.set(GregorianCalendar.YEAR,year);
        tmpgc.set(GregorianCalendar.MONTH,month-1);
        tmpgc.set(GregorianCalendar.DAY_OF_MONTH, day);
        tmpgc.set(GregorianCalendar.HOUR_OF_DAY, hour);
        tmpgc.set(GregorianCalendar.MINUTE, minute);
        tmpgc.set(GregorianCalendar.SECOND, second);
        tmpgc.set(GregorianCalendar.MILLISECOND, millisecond);
        return tmpgc.getTime();
    }

    /**
     * Strictly later, compared field by field from year down to millisecond; equal values give
     * false and a null argument counts as earlier.
     */
    public boolean after(DateTime dateTime)
    {
        if (dateTime==null) return true;

        if (year>dateTime.year) return true;
        else if (year==dateTime.year)
        {
            if (month>dateTime.month) return true;
            else if (month==dateTime.month)
            {
                if (day>dateTime.day) return true;
                else if (day==dateTime.day)
                {
                    if (hour>dateTime.hour) return true;
                    else if (hour==dateTime.hour)
                    {
                        if (minute>dateTime.minute) return true;
                        else if (minute==dateTime.minute)
                        {
                            if (second>dateTime.second) return true;
                            else if (second==dateTime.second)
                            {
                                if (millisecond>dateTime.millisecond) return true;
                            }
                        }
                    }
                }
            }

        }
        return false;
    }


    


    /**
     *
     * @return January = 1, December = 12
     */
    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public int getDayOfMonth() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public int getMillisecond() {
        return millisecond;
    }


    /**
     * Pads to yyyy-MM-dd from the stored 1-based month, so out-of-range fields show as stored,
     * such as month 0 as 00.
     */
    public String toDateString() {
        String y=String.valueOf(year);
        String m=String.valueOf(month);
        String d=String.valueOf(day);
        while (y.length()<4) y="0"+y;
        while (m.length()<2) m="0"+m;
        while (d.length()<2) d="0"+d;
        return(y+"-"+m+"-"+d);
    }

    public String toTimeString(boolean includeMilliseconds)
    {
        // Pads hour, minute and second once, enough for values 0 to 99; milliseconds pad to three
        // digits.
        String h=String.valueOf(hour);
        String n=String.valueOf(minute);
        String s=String.valueOf(second);
        if (h.length()<2) h="0"+h;
        if (n.length()<2) n="0"+n;
        if (s.length()<2) s="0"+s;
        if (includeMilliseconds)
        {
            String ms=String.valueOf(millisecond);
            while (ms.length()<3) ms="0"+ms;
            return h+":"+n+":"+s+"."+ms;
        }
        else
            return h+":"+n+":"+s;
    }

    /**
     * English name for months 1 to 12, and an empty string for anything else, such as the 0 a
     * short string gives.
     */
    public String getMonthText() {
        switch (month) {
            case 1:
                return "January";
            case 2:
                return "February";
            case 3:
                return "March";
            case 4:
                return "April";
            case 5:
                return "May";
            case 6:
                return "June";
            case 7:
                return "July";
            case 8:
                return "August";
            case 9:
                return "September";
            case 10:
                return "October";
            case 11:
                return "November";
            case 12:
                return "December";
        }
        return("");
    }


    /*
      Returns first minimum date of next specified date part with 'value' as offset.
     */
    public DateTime nextMinimum(int part, int value) {
        // Only the date moves to the start of the period; hour, minute and second carry over and
        // milliseconds become 0. For example, 2012-05-17 10:20:00 with YEAR and 1 gives 2013-01-01
        // 10:20:00.
        GregorianCalendar gc = new GregorianCalendar(year,month-1,day,hour,minute,second);

        switch (part) {
            case YEAR: {
                gc.set(GregorianCalendar.MONTH, 0);
                gc.set(GregorianCalendar.DAY_OF_MONTH, 1);
                gc.add(part, value);
                break;
            }
            case MONTH: {
                gc.set(GregorianCalendar.DAY_OF_MONTH, 1);
                gc.add(part, value);
                break;
            }
            case GregorianCalendar.WEEK_OF_YEAR:
            case GregorianCalendar.WEEK_OF_MONTH: { // Sunday = 1, Monday = 2, etc.
                // Adding 7*value minus this weekday plus one lands on a Sunday: Wednesday
                // 2012-01-25 (4) with value 1 adds 4 days, giving 2012-01-29, and value 0
                // subtracts 3, giving 2012-01-22.
                int toSub = gc.get(GregorianCalendar.DAY_OF_WEEK);
                gc.add(GregorianCalendar.DAY_OF_MONTH, 7 * value - toSub + 1);
                gc.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.SUNDAY);
                break;
            }
            // DAY and the time parts fall here and throw.
            default: {
                throw new UnsupportedOperationException("Date part not supported for 'nextMinimum'");
            }
        }

        return new DateTime(gc);
    }

    /**
     * Last day of the period value steps ahead, found as the following period's start minus one
     * day: MONTH with 0 on 2012-01-25 gives 2012-01-31, keeping the time of day.
     */
    public DateTime nextMaximum(int part, int value) {
        DateTime nextMinimum = nextMinimum(part, value + 1);
        return nextMinimum.add(GregorianCalendar.DAY_OF_MONTH, -1);
    }


    /**
     * True only when this lies strictly before the current time, to the millisecond.
     */
    public boolean isInThePast() {
        return new DateTime().after(this);
    }


}
