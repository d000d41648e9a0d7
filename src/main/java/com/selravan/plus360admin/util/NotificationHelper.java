/*
 * Picks an icon drawable for a message from a static table keyed by category, an underscore and
 * status.
 */
package com.selravan.plus360admin.util;

import com.selravan.plus360admin.R;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper
{
	private static final Map<String, Integer> messageIconMap = new HashMap<String, Integer>();
	static
	{
		messageIconMap.put("EFP_U", R.drawable.mail_finance_new);
		messageIconMap.put("EFP_R", R.drawable.mail_finance_open);

		messageIconMap.put("IEP_U", R.drawable.mail_iep_new);
		messageIconMap.put("IEP_R", R.drawable.mail_iep_open);

		messageIconMap.put("PP_U", R.drawable.mail_performance_new);
		messageIconMap.put("PP_R", R.drawable.mail_performance_open);

		messageIconMap.put("ESP_U", R.drawable.mail_school_new);
		messageIconMap.put("ESP_R", R.drawable.mail_school_open);
	}

	public static Integer getNotificationIcon(String category, String status)
	{
		// Only the category is trimmed, so " IEP " with "U" gives key IEP_U; the key must match
		// exactly, including case.
		Integer resourceId = messageIconMap.get(category.trim() + "_" + status);
		if (resourceId == null)
		{
			// Any unknown pair falls back to the opened school mail icon.
			resourceId = R.drawable.mail_school_open;
		}

		return resourceId;
	}
}
