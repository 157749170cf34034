/*
 * Dialog that hosts a WebView and loads a URL, or raw HTML when no URL is given. When the page
 * requests anything starting with CaldetraClient.TDS_CALLBACK_URL, the dialog stops loading and
 * injects JavaScript. That script reads every form on the page and passes each form's action and
 * field string to the FormDataInterface bridge, exposed as FORMOUT. The dialog subscribes to
 * EventBus only between onStart and onStop. While subscribed, a TDSMPIEvent is tracked and its
 * input serialised to JSON with Gson. That JSON goes to the listener together with the dialog, so
 * the listener can close it.
 */
package com.caldetra.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.caldetra.R;
import com.caldetra.events.TDSMPIEvent;
import com.caldetra.rest.CaldetraClient;
import com.caldetra.rest.models.TDSMPIInput;
import com.caldetra.utils.FormDataInterface;
import com.caldetra.utils.TrackingHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewDialog extends Dialog {

    private WebView webView;
    private String mUrl;
    private String mHtml;
    private WebViewDialogListener mListener;

    public interface WebViewDialogListener{
        void onFinished(String result, WebViewDialog dialog);
    }

    public WebViewDialog(@NonNull Context context, String url, String html, WebViewDialogListener listener) {
        super(context);
        // Window features must be requested before content is set, and the constructor runs before
        // setContentView in onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Resizes the window for the soft keyboard, so page fields stay visible while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mUrl = url;
        mHtml = html;
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        setContentView(R.layout.webview_dialog);
        webView = findViewById(R.id.webview_dialog_wv);
        // JavaScript is required for the injected form-reading script and the FORMOUT bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The name "FORMOUT" must match the window.FORMOUT call inside the injected script.
        webView.addJavascriptInterface(new FormDataInterface(), "FORMOUT");

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
                if (request.getUrl().toString().startsWith(CaldetraClient.TDS_CALLBACK_URL)){
                    // shouldInterceptRequest runs off the main thread, and WebView calls must be
                    // made on the main thread, so the work is posted there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            view.stopLoading();
                            // For each form, the script builds name=value pairs each ending in
                            // "&". For example, fields a=1 and b=2 give "a=1&b=2&", with values
                            // passed as they are. It then makes one processFormData call per form,
                            // with that form's action as the URL.
                            view.loadUrl("javascript:(function() { "+
                                    "function parseForm(form){" +
                                    "var values='';" +
                                    "for(var i=0 ; i< form.elements.length; i++){ " +
                                    "  values+=form.elements[i].name+'='+form.elements[i].value+'&'" +
                                    "}" +
                                    "var url=form.action;" +
                                    "console.log('parse form fired');" +
                                    "window.FORMOUT.processFormData(url,values);" +
                                    "   }" +
                                    "for(var i=0 ; i< document.forms.length ; i++){" +
                                    "   parseForm(document.forms[i]);" +
                                    "};"+
                                    "})()");
                        }
                    });
                }
                // The callback request itself still goes to default handling; the posted
                // stopLoading is what halts the page.
                return super.shouldInterceptRequest(view, request);
            }
        });

        // A URL takes priority when both are given. With neither, nothing is loaded.
        if (mUrl != null){
            webView.loadUrl(mUrl);
        }else if (mHtml != null){
            webView.loadData(mHtml,"text/html","UTF-8");
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTDSParsed(TDSMPIEvent event){
        // With no listener, the event is ignored entirely, tracking included.
        if (mListener != null){
            TrackingHelper.getInstance().
                    trackTDSResponseEvent(event.input.success, event.input.mdStatus, event.input.mdErrorMsg,
                            event.input.xid);
            Gson gson = new Gson();
            // Serialised using TDSMPIInput as the declared type, so the JSON carries that class's
            // fields.
            String jsonInput = gson.toJson(event.input,TDSMPIInput.class);
            mListener.onFinished(jsonInput,this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events posted after onStop do not reach this dialog.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistered before the superclass stops, so no event is delivered mid-teardown.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

}
