/*
 * Static helpers for hashing strings to uppercase hex (MD5, SHA-1 and HMAC-SHA1), converting dp to
 * pixels with a context's display metrics, and turning Unix-second timestamps into Chinese
 * relative-time labels. The three hash methods share the same byte-to-hex loop. They return an
 * empty string when hashing throws.
 */
package com.brinono.swutils;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DataUtils {

	public static final String md5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset, so the digest of non-ASCII text depends
	        // on it.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	            // Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives "ff". The
	            // loop below pads single digits, so byte 10 gives "0a" and every byte adds exactly
	            // two characters.
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        // The result is 32 uppercase hex characters.
	        return hexString.toString().toUpperCase();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	public static final String sha1(final String s) {
	    try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			
	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        // The result is 40 uppercase hex characters.
	        return hexString.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	    return "";
	}
	
	public static final String hash_hmac(final String s, final String key) {
		final String HASH_NAME = "HmacSHA1";
	    try {
		    // The key bytes are used directly as the HmacSHA1 key. Any exception, not just a
		    // missing algorithm, falls through to the empty-string return.
		    SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HASH_NAME);
		    Mac mac = Mac.getInstance(HASH_NAME);
		    mac.init(signingKey);
		    byte[] rawHmac = mac.doFinal(s.getBytes());
	        StringBuilder hexString = new StringBuilder();
	        for (byte aRawHmac : rawHmac) {
	            String h = Integer.toHexString(0xFF & aRawHmac);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString().toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return "";
	}
	
	public static int DP2Pixel(Context c, int dp){
		// The cast truncates, so 3 dp at density 1.5 gives 4.5 and returns 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
	}
	
	public static float DP2Pixel(Context c, float dp){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
	}
	
	public static float DP2Pixel(Context c, double dp){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, c.getResources().getDisplayMetrics());
	}

	public static String dateStringFromTimestamp(int timestamp){
		// The long literal keeps the multiplication in long; int seconds times 1000 would
		// overflow.
		Date date = new Date(timestamp * 1000l);
		Date now = new Date(System.currentTimeMillis());
		// Elapsed seconds; this is negative for a future timestamp.
		long timeInterval = (now.getTime() - date.getTime()) / 1000;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Fallback label used for dates in another year, or if parsing below throws.
		String dateString = sdf.format(date);
		try {
			// Same calendar day: under 60 s gives "just now", under an hour gives minutes (150 s
			// gives "2分钟前"), and anything else gives "today HH:mm".
			if(sdf.format(date).equals(sdf.format(now))){
				if (timeInterval < 60){
					dateString = "刚刚";
				}else if (timeInterval < 3600){
					dateString = String.format("%d分钟前", timeInterval / 60);
				}else{
					sdf.applyPattern("HH:mm");
					dateString = "今天" + sdf.format(date);
				}
			}else {	
				// midnight of today
				sdf.applyPattern("yyyy--MM-dd 00:00");
				// The pattern prints literal "00:00", so formatting now and parsing it back with
				// the same pattern yields today's midnight.
				Date tempdate = sdf.parse(sdf.format(now));
				// The timestamp falls within the 24 hours before today's midnight, so it is
				// labelled yesterday.
				if((tempdate.getTime() - date.getTime()) / 1000 < 24 * 3600){
					sdf.applyPattern("HH:mm");
					dateString = "昨天" + sdf.format(date);
				}else {
					// The same year drops the year from the label; other years keep yyyy-MM-dd.
					sdf.applyPattern("yyyy");
					if(sdf.format(date).equals(sdf.format(now))){
						sdf.applyPattern("MM-dd HH:mm");
						dateString = sdf.format(date);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateString;
	}

	public static String intervalStringFromTimestamp(int timestamp){
		// Default label; it is also the result if no branch below overrides it.
		String dateString = "刚刚";
		Date d = new Date(timestamp * 1000l);
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Boolean isToday = false;
		Boolean isYesterday = false;
		Boolean isCurrentMonth = false;
		long currentMonthInterval = 0;
		try {
			sdf.applyPattern("yyyy-MM-dd");
			isToday = sdf.format(now).equals(sdf.format(d));
			// Yesterday means the calendar date of exactly 24 hours before now.
			isYesterday = sdf.format(d).equals(sdf.format(new Date(now.getTime() - 24*60*60*1000)));
			sdf.applyPattern("yyyy-MM");
			isCurrentMonth = sdf.format(now).equals(sdf.format(d));
		} catch (Exception e) {
			e.printStackTrace();
		}
        Log.e("CURRENT_MONTH", currentMonthInterval + "");
        long interval = (now.getTime() - d.getTime()) / 1000;
        if (isToday){
            if (interval < 60){
                dateString = "刚刚";
            }else if (interval < 60 * 60){
                dateString = String.format("%d分钟前", interval / 60);
            }else {
                // Today but an hour or more ago shows whole hours, so 7300 s gives "2小时前".
                dateString = String.format("%d小时前", interval / (60 * 60));
            }
        }else if (isYesterday){
            sdf.applyPattern("HH:mm");
            dateString = "昨天" + sdf.format(d);
        }else if (isCurrentMonth){
            // Earlier in the current month shows whole 86400-second days.
            dateString = String.format("%d天前", interval / (60 * 60 * 24));
        }else {
			// Months are counted as 30 days and years as 365. For example, 40 days gives month 1
			// and year 0, so the label is "1个月前". Under 30 days in an earlier month still shows
			// days.
			long month = interval / (60 * 60 * 24 * 30);
			long year = interval / (60 * 60 * 24 * 365);
            if (0 == month){
                dateString = String.format("%d天前", interval / (60 * 60 * 24));
            }else if (0 == year){
                dateString = String.format("%d个月前", interval / (60 * 60 * 24 * 30));
            }else {
				dateString = String.format("%d年前", interval / (60 * 60 * 24 * 365));
			}
        }
		return dateString;
	}
}
