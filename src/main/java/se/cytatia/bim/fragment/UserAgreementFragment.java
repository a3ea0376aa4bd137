/*
 * Shows a user agreement in a WebView. The HTML is fetched by GetAgreementControl, using the URL
 * from the arguments and a bundled keystore, and the results come back through onData, onError and
 * onMessage. The host's progress bar is turned on when the view is created and off when the page
 * finishes loading or an error is handled. Link taps inside the page open in an external app. An
 * optional accept button reports confirmation to the host through onFinish. Every load failure
 * goes through handleLoadError, which blanks the page and shows an error dialog whose OK button
 * finishes with ON_ERROR.
 */
package se.cytatia.bim.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.GetAgreementControl;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class UserAgreementFragment extends SuperFragment implements OnHttpModelControlListener
{
    private WebView webView;

    private OnFragmentActivityListener activityListener;

    /**
     * The URL and the acceptable flag are stored in the arguments Bundle; getUserAgreementUrl and
     * isAcceptable read them back.
     */
    public static UserAgreementFragment newInstance(String userAgreementURL, boolean acceptable)
    {
        UserAgreementFragment fragment = new UserAgreementFragment();

        Bundle args = new Bundle();
        args.putBoolean("Acceptable", acceptable);
        args.putSerializable("UserAgreementFragment-url", userAgreementURL);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Public and non-private so subclasses can supply the URL from their own argument key;
     * onCreateView calls this to start the fetch.
     */
    public String getUserAgreementUrl()
    {
        return (String) getArguments().getSerializable("UserAgreementFragment-url");
    }

    private boolean isAcceptable()
    {
        // When the key is missing, the default is true. Instances built without this flag
        // therefore show the accept button.
        return getArguments().getBoolean("Acceptable", true);
    }

    private void showErrorDialog(SHError error)
    {
        // The error's label and detail become the dialog title and body.
        final BimErrorDialogFragment fragment = BimErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(), R.string.dialog_default_ok, 0);

        fragment.setCallback(new BimDialogFragmentListener()
        {
            @Override
            public void onPositiveButton()
            {
                fragment.dismiss();

                // Only the positive button ends the flow with ON_ERROR; the negative button just
                // closes the dialog.
                activityListener.onFinish(FinishMsgId.ON_ERROR);
            }

            @Override
            public void onNegativeButton()
            {
                fragment.dismiss();
            }

            @Override
            public void onDismiss()
            {
            }
        });

        fragment.show(getActivity().getSupportFragmentManager(), "");
    }

    public UserAgreementFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.user_agreement_vebview_fragment, container, false);

        webView = (WebView) v.findViewById(R.id.user_agreement_webview);

        webView.setWebViewClient(new WebViewClient());

        // activityListener is already set here, because onAttach runs before onCreateView in the
        // fragment lifecycle.
        activityListener.enableProgressBar(true);

        webView.getSettings().setSupportZoom(true);

        webView.setWebChromeClient(new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
                // Reaching 100 percent progress reports the page as displayed. onPageFinished
                // below does the same, so the host can receive this finish message from either
                // callback.
                if (newProgress == 100)
                {
                    activityListener.enableProgressBar(false);
                    
                    activityListener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                activityListener.enableProgressBar(false);

                activityListener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                try
                {
                    // Each link is handed to an external ACTION_VIEW handler, and returning true
                    // stops the WebView from navigating itself; if no app handles the link, the
                    // exception is only reported.
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch (ActivityNotFoundException e)
                {
                    AnalyticsTracker.getInstance().reportException(e);
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // WebView load errors use the generic communication error texts, not the
                // agreement-specific ones.
                handleLoadError(new SHError(Localizer.getDefaultCommunicationErrorTitle(),
                        Localizer.getDefaultErrorBody()));
            }
        });

        webView.requestFocus(View.FOCUS_DOWN);

        webView.setOnTouchListener(new View.OnTouchListener()
        {
            // Gives the WebView focus on touch down or up. Returning false leaves the event to the
            // WebView for scrolling and clicks.
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus())
                        {
                            v.requestFocus();
                        }
                        break;
                }

                return false;
            }
        });

        // Starts the fetch; the bundled keystore resource is passed as a stream for the
        // connection, and the result arrives later through onData or onError.
        new GetAgreementControl(getUserAgreementUrl(), this, getResources()
                .openRawResource(R.raw.keystore)).execute();

        Button buttonView = (Button) v.findViewById(R.id.accept_agreement_button);

        if (!isAcceptable())
        {
            // GONE removes the button from the layout, so a read-only agreement takes up the full
            // space.
            buttonView.setVisibility(View.GONE);
        }
        else
        {
            buttonView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activityListener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK);
                }
            });
        }

        return v;
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            activityListener = (OnFragmentActivityListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
        }
    }

    @Override
    public void onMessage(int messageCode)
    {
        // Only message code 2 is acted on and ends the flow with REGISTER_ON_BACK; other codes are
        // ignored.
        if (messageCode == 2)
        {
            activityListener.onFinish(FinishMsgId.REGISTER_ON_BACK);
        }
    }

    @Override
    public void onData(Object responseData, Object extra)
    {
        try
        {
            // The response is cast to String; a non-String response fails the cast and is only
            // reported, leaving the page blank.
            loadAgreementHtml("/", (String) responseData);
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    @Override
    public void onError(SHError error)
    {
        try
        {
            // Server errors are replaced with the agreement-specific error texts; the incoming
            // error's own texts are not shown.
            showAgreementError();
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    private void showAgreementError()
    {
        handleLoadError(new SHError(getString(R.string.register_screen_dialog_agreement_error_title_str),
                getString(R.string.register_screen_dialog_agreement_error_boody_str)));
    }

    /**
     * The steps run in order: stop the progress bar, blank the page, then show the dialog. Any
     * exception along the way is reported and skips the steps after it.
     */
    private void handleLoadError(SHError error)
    {
        try
        {
            // kill the progress bar
            activityListener.enableProgressBar(false);

            // clear the web view content
            webView.loadUrl("javascript:document.open();document.close();");

            showErrorDialog(error);
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    private void loadAgreementHtml(String path, String html)
    {
        // Null, empty, or whitespace-only HTML (for example "  \n") counts as a failed load and
        // shows the agreement error.
        if (!TextUtils.isEmpty(html) && html.trim().length() > 0)
        {
            // The base URL "/" is used to resolve relative references in the loaded HTML.
            webView.loadDataWithBaseURL(path, html, "text/html", "utf8", null);
        }
        else
        {
            showAgreementError();
        }
    }

    @Override
    public void onCancel()
    {
    }
}
