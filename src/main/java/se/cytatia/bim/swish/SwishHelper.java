/*
 * Connects the app to the external Swish payment app. It checks whether the Swish package is
 * installed, starts a payment-request URI that carries a callback scheme read from a string
 * resource, and can open the app's store listing. It also builds a placeholder CreditCardInfo so
 * Swish can be offered as a payment method. A boolean default-preference records whether the last
 * payment went through Swish. Every method is static, and that preference is the only state shared
 * between calls.
 */
package se.cytatia.bim.swish;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.CreditCardInfo;

public class SwishHelper {

  /**
   * Looks up the Swish package in the package manager. Only NameNotFoundException is caught and
   * turned into false; any other exception propagates to the caller.
   */
  public static boolean isSwishAppInstalled(Context context) {
    boolean result = true;
    try {
      context.getPackageManager().getApplicationInfo("se.bankgirot.swish", 0);
    } catch (PackageManager.NameNotFoundException e) {
      result = false;
    }
    return result;
  }

  /**
   * Returns an inactive entry with an empty transaction id. Its masked number, name and type come
   * from string resources, so Swish can be listed next to real stored cards.
   */
  public static CreditCardInfo getSwishCreditCardInfo(Context context) {
    CreditCardInfo creditCardInfo = new CreditCardInfo();
    creditCardInfo.setTransactionId("");
    creditCardInfo.setActive(false);
    creditCardInfo.setCreditCardMaskedNumber(context.getString(R.string.ticket_purchase_swish_number));
    creditCardInfo.setName(context.getString(R.string.ticket_purchase_swish_name));
    creditCardInfo.setCreditCardType(context.getString(R.string.swish));
    
    return creditCardInfo;
  }

  /**
   * Returns false without starting anything when the token is null or empty, or when the fragment
   * is null. The result of the Swish activity comes back to the fragment's onActivityResult under
   * requestCode.
   */
  public static boolean startSwish(android.support.v4.app.Fragment fragment, String token, int requestCode) {
    if (token == null || token.length() == 0 || fragment == null) {
      return false;
    }
    String uriString = "swish://paymentrequest?token="+token+"&callbackurl="+Uri.encode(getScheme(fragment.getActivity()));
    Uri uri = Uri.parse(uriString);
    Intent swishIntent = new Intent(Intent.ACTION_VIEW,uri);
    // Binding the intent to the Swish package means no other app can handle it. If Swish is
    // absent, startActivityForResult throws and the method returns false.
    swishIntent.setPackage("se.bankgirot.swish");
    boolean result = true;
    try {
      fragment.startActivityForResult(swishIntent, requestCode);
    } catch (Exception ex) {
      result = false;
    }

    return result;
  }
  
  public static String getScheme(Context context) {
    return context.getString(R.string.swishUri)+"://";
  }

  public static void setWasLastPaymentSwish(Context context, boolean b) {
    // commit writes synchronously and blocks until the value is stored, so a read right after this
    // call sees it.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("keyLastPaymentSwish", b).commit();
    
  }
  
  public static boolean wasLastPaymentSwish(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyLastPaymentSwish", false);
  }

  public static void redirectToGooglePlay(Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("market://details?id=se.bankgirot.swish"));
    context.startActivity(intent);
  }
  
  
}
