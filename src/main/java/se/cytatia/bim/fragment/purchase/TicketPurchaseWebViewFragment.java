/*
 * Shows a web payment page whose URL comes from the fragment arguments. A background request first
 * checks the URL's HTTP status; only a 2xx status loads the URL into a JavaScript-enabled WebView,
 * while 301–499 and 500 and above each show their own error dialog. When a finished page URL
 * contains "PaymentProcessed", the host activity is told once to finish with FinishMsgId.DEFAULT.
 * Web load errors and failed status checks go through showError, whose OK button finishes with
 * FinishMsgId.ON_ERROR. The host must implement OnFragmentActivityListener, which is resolved in
 * onAttach and used from onCreateView on.
 */
package se.cytatia.bim.fragment.purchase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.SuperFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketPurchaseWebViewFragment extends SuperFragment
{
   private View rootView;
   private WebView webView;
   private OnFragmentActivityListener activityListener;
   /**
    * Makes sure the success finish is sent only once, even if several loaded pages contain the
    * marker.
    */
   private boolean paymentCompleted = false;

   /**
    * The fragment must be made here; getTicketTypeUrl reads the URL back from these arguments and
    * would fail if none were set.
    */
   public static TicketPurchaseWebViewFragment newInstance(String url)
   {
      TicketPurchaseWebViewFragment fargment = new TicketPurchaseWebViewFragment();
      Bundle args = new Bundle();
      args.putSerializable("TicketPurchaseWebViewFragment-url", url);
      fargment.setArguments(args);
      return fargment;
   }

   public String getTicketTypeUrl()
   {
      return (String) getArguments().getSerializable("TicketPurchaseWebViewFragment-url");
   }

   @SuppressLint("SetJavaScriptEnabled")
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
   {
      rootView = inflater.inflate(R.layout.ticket_purchase_vebview_fragment,
         container, false);

      webView = (WebView) rootView.findViewById(R.id.ticket_purchase_webview);
      webView.getSettings().setJavaScriptEnabled(true);
      // The host's progress bar stays on until onPageFinished turns it off.
      activityListener.enableProgressBar(true);

      webView.getSettings().setSupportZoom(true);
      webView.getSettings().setUseWideViewPort(true);
      // Starts zoomed fully out; with wide viewport support, the page then fits the screen width.
      webView.setInitialScale(1);
      webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

      webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
         webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      }

      try
      {
         // Looks up a declared static method by name through reflection and calls it with true.
         // Any Throwable is swallowed and printed only in debug builds, so setup goes on either
         // way.
         Method m = Class.forName("android.webkit.CacheManager").getDeclaredMethod("setCacheDisabled\u200c\u200b",
            boolean.class);
         m.setAccessible(true);
         m.invoke(null, true);
      }
      catch (Throwable e)
      {
         if (BimConstants.ALLOW_DEBUG)
         {
            e.printStackTrace();
         }
      }

      webView.setWebViewClient(new WebViewClient()
      {
         @Override
         public void onPageFinished(WebView view, String url)
         {
            Log.i("spxx", "Page loaded...");
            activityListener.enableProgressBar(false);

            // Checked on every finished page; the flag stops a second finish for later pages with
            // the same marker.
            if (url.contains("PaymentProcessed") && !paymentCompleted)
            {
               activityListener.onFinish(FinishMsgId.DEFAULT);
               paymentCompleted = true;
            }

         }

         @Override
         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
         {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Blanks the current document before the error dialog is shown.
            webView.loadUrl("javascript:document.open();document.close();");

            SHError error = new SHError(Localizer.getDefaultCommunicationErrorTitle(), Localizer.getDefaultErrorBody()
               + getString(R.string.ticket_purchase_additional_error_information));
            showError(error);
         }
      });
      webView.requestFocus(View.FOCUS_DOWN);
      webView.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            switch (event.getAction())
            {
               case MotionEvent.ACTION_DOWN:
               case MotionEvent.ACTION_UP:
                  // Focuses the WebView on press or release if it lacks focus; returning false
                  // lets the WebView still handle the touch itself.
                  if (!v.hasFocus())
                  {
                     v.requestFocus();
                  }
                  break;
            }
            return false;
         }
      });

      // Requests the URL once with HttpClient just to read its status; on 2xx the WebView then
      // loads the same URL again.
      new AsyncTask<Integer, Integer, Integer>()
      {
         @Override
         protected Integer doInBackground(Integer... params)
         {
            try
            {
               HttpClient client = new DefaultHttpClient();
               HttpGet get = new HttpGet(getTicketTypeUrl());

               HttpResponse response = client.execute(get);
               return response.getStatusLine().getStatusCode();
            }
            catch (UnsupportedEncodingException e)
            {
               e.printStackTrace();
            }
            catch (ClientProtocolException e)
            {
               e.printStackTrace();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }

            // -1 marks any exception; onStatusReceived then returns without a dialog and without
            // loading the page.
            return -1;
         }

         @Override
         protected void onPostExecute(Integer result)
         {
            onStatusReceived(result);
         }

         @Override
         protected void onPreExecute()
         {
            super.onPreExecute();
            rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
         }

         protected void onStatusReceived(Integer result)
         {
            super.onPostExecute(result);

            rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            // Statuses below 200 are also ignored silently, leaving the WebView empty.
            if (result == -1 || result < 200)
            {
               return;
            }

            if (result >= 200 && result < 300)
            {
               Log.i("spxx", "Start loading...");
               webView.loadUrl(getTicketTypeUrl());
            }
            else if (result > 300 && result < 500)
            {
               SHError error = new SHError(getString(R.string.default_internal_error_title),
                  getString(R.string.default_internal_error_message));
               showError(error);
            }
            else if (result >= 500)
            {
               SHError error = new SHError(getString(R.string.invalid_response_from_server_title),
                  getString(R.string.invalid_repsonse_server_failure));
               showError(error);
            }
         }

      }.execute();

      return rootView;
   }

   /**
    * The positive button closes the dialog and finishes the flow with ON_ERROR; the negative
    * button only closes it. Failures, such as a null activity after detach, are reported to
    * analytics.
    */
   private void showError(SHError errorType)
   {
      try
      {

         final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(errorType.getLabel(),
            errorType.getDetailLabel(), R.string.dialog_default_ok, 0);
         dialog.setCallback(new BimDialogFragmentListener()
         {
            @Override
            public void onPositiveButton()
            {
               dialog.dismiss();
               activityListener.onFinish(FinishMsgId.ON_ERROR);
            }

            @Override
            public void onNegativeButton()
            {
               dialog.dismiss();
            }

            @Override
            public void onDismiss()
            {

            }
         });
         dialog.show(getActivity().getSupportFragmentManager(), "");
      }
      catch (Exception e)
      {
         AnalyticsTracker.getInstance().reportException(e);
      }
   }

   @Override
   public void onAttach(Context activity)
   {
      super.onAttach(activity);
      try
      {
         // A host that does not implement the listener fails here with a clear message instead of
         // later in onCreateView.
         activityListener = (OnFragmentActivityListener) activity;
      }
      catch (ClassCastException e)
      {
         throw new ClassCastException(activity.toString() + " must implement OnFragmentActivityListener");
      }
   }
}
