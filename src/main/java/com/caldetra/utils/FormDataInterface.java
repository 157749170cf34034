/*
 * Bridge exposed to WebView JavaScript that receives a page URL and its URL-encoded form data. For
 * URLs starting with CaldetraClient.TDS_CALLBACK_URL, it turns the data into a TDSMPIInput and
 * posts it on the default EventBus.
 */
package com.caldetra.utils;

import android.webkit.JavascriptInterface;

import com.caldetra.events.TDSMPIEvent;
import com.caldetra.rest.CaldetraClient;
import com.caldetra.rest.models.TDSMPIInput;

import org.greenrobot.eventbus.EventBus;

public class FormDataInterface {

    @JavascriptInterface
    public void processFormData(String url, String formData) {
        if (url.startsWith(CaldetraClient.TDS_CALLBACK_URL)) {
            TDSMPIInput tdsmpiInput = new TDSMPIInput();
            tdsmpiInput.success = url.contains(CaldetraClient.TDS_CALLBACK_SUCCESS);
            String[] postData = formData.split("&");
            for (String s : postData) {
                String[] keyValue = s.split("=", 2);
                if (keyValue.length == 2) {
                    tdsmpiInput.setData(keyValue[0], keyValue[1]);
                }
            }
            EventBus.getDefault().post(new TDSMPIEvent(tdsmpiInput));
        }
    }
}
