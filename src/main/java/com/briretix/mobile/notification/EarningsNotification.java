/*
 * Holds earnings entries parsed from a payload's "earning" array and renders one localized line
 * per entry for the notification body. create must run before getMessage, and each call appends to
 * the same list. A missing numeric field becomes 0 and a missing symbol null. A missing or unknown
 * report time becomes OTHER.
 */
package com.briretix.mobile.notification;

import android.content.Context;
import android.content.res.Resources;

import com.briretix.mobile.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification message that contains earnings information for stocks.
 * 
 */
class EarningsNotification implements NotificationItem {

	/**
	 * create appends to this list and getMessage reads it; nothing clears it.
	 */
	private List<Earning> earnings = new ArrayList<Earning>();
	
	@Override
	public String getTitle(final Context context) {
		return context.getResources().getString(R.string.notification_earning_report_title);
	}

	@Override 
	public Date getTime(Context context) {
		return null;
	}

	@Override
	public String[] getMessage(Context context) {
		// Quantity shows no decimals and the estimate exactly two, both with the default locale's
		// grouping. In an English locale 1234 becomes "1,234" and 1.5 becomes "1.50".
		NumberFormat qtyFormat = NumberFormat.getInstance();
		qtyFormat.setMaximumFractionDigits(0);
		qtyFormat.setMinimumFractionDigits(0);
		NumberFormat estimateFormat = NumberFormat.getInstance();
		estimateFormat.setMaximumFractionDigits(2);
		estimateFormat.setMinimumFractionDigits(2);
		NumberFormat costFormat = DecimalFormat.getInstance();
		costFormat.setMaximumFractionDigits(5);
		costFormat.setMinimumFractionDigits(2);
		
		Resources resources = context.getResources();
		String[] messages = new String[earnings.size()];
		for (int i = 0; i < earnings.size(); i++) {
			Earning earning = earnings.get(i);
			String reportTime = "";
			// OTHER matches no case, so the report time stays empty.
			switch (earnings.get(i).getReportTime()) {
			case PRIOR_OPEN :
				reportTime = resources.getString(R.string.notification_before_open); 
				break;
			case AFTER_CLOSE :
				reportTime = resources.getString(R.string.notification_after_close);  
				break;
			}
			
			// A zero estimate omits the expecting segment entirely, so a missing estimate and a
			// real zero print the same.
			messages[i] = resources.getString(R.string.notification_earning_report_message,
		            earning.getSymbol(), 
		            reportTime, 
		            earning.getEstimate() == 0 ? "" : ( resources.getString(R.string.notification_expecting) + estimateFormat.format(earning.getEstimate()) + ";" ),
		            (qtyFormat.format(earning.getQuantity())
		            		));
			// Removes all whitespace from the formatted line, including spaces that come from the
			// template and the resource strings.
			messages[i] = messages[i].replaceAll("\\s+", "");
		}
		
		return messages;
	}

	@Override
	public void create(final JSONObject notficationObject) throws JSONException {
		
		// getJSONArray throws JSONException when the key is missing; DisplayNotification logs that
		// and shows nothing.
		JSONArray earningsArray = notficationObject.getJSONArray("earning");
		for (int i = 0; i < earningsArray.length(); i++) {
			Earning earning = new Earning();
			JSONObject earningObject = earningsArray.getJSONObject(i);
			earning.setSymbol(earningObject.has("symbol") ? earningObject.getString("symbol") : null);
			earning.setEstimate(earningObject.has("estimate") ? earningObject.getDouble("estimate") : 0);
			earning.setQuantity(earningObject.has("quantity") ? earningObject.getLong("quantity") : 0);
			earning.setCost(earningObject.has("cost") ? earningObject.getDouble("cost") : 0);
			// Any failure reading or matching the report time, such as a name not in ReportTime,
			// falls back to OTHER.
			try {
				earning.setReportTime(earningObject.has("reportTime") ? Earning.ReportTime.valueOf(earningObject.getString("reportTime")) : Earning.ReportTime.OTHER);
			} catch (Throwable t) {
				earning.setReportTime(Earning.ReportTime.OTHER);
			}
			earnings.add(earning);
		}
	}
}
