/*
 * Reuses UserAgreementFragment's WebView flow but reads its URL from its own argument key through
 * an overridden getUserAgreementUrl, which the parent's onCreateView calls. newInstance sets no
 * "Acceptable" flag, so the parent's default of true applies and the accept button is shown. The
 * subclass keeps its own reference to the host for its onMessage override.
 */
package se.cytatia.bim.fragment;

import android.content.Context;
import android.os.Bundle;

import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.constants.FinishMsgId;

public class UserAgreementPurchaseFragment extends UserAgreementFragment
{
    private OnFragmentActivityListener activityListener2;

    public static UserAgreementPurchaseFragment newInstance(String url)
    {
        UserAgreementPurchaseFragment f = new UserAgreementPurchaseFragment();

        Bundle args = new Bundle();
        args.putSerializable("UserAgreementPurchaseFragment-url", url);
        f.setArguments(args);

        return f;
    }

    @Override
    public String getUserAgreementUrl()
    {
        // Overrides the parent's lookup; the parent's URL key is never set on instances built by
        // this newInstance.
        return (String) getArguments().getSerializable("UserAgreementPurchaseFragment-url");
    }

    @Override
    public void onAttach(Context activity)
    {
        // The parent's onAttach runs first and sets its own listener, which the parent's callbacks
        // still use.
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            activityListener2 = (OnFragmentActivityListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
        }
    }

    @Override
    public void onMessage(int messageCode)
    {
        // Mirrors the parent: only message code 2 finishes with REGISTER_ON_BACK, here through
        // activityListener2.
        if (messageCode == 2)
        {
            activityListener2.onFinish(FinishMsgId.REGISTER_ON_BACK);
        }
    }
}
