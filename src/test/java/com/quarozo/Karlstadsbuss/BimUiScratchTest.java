package com.quarozo.Karlstadsbuss;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

import se.cytatia.bim.BimGlobalDialogActivity;
import se.cytatia.bim.CardListActivity;
import se.cytatia.bim.R;
import se.cytatia.bim.TicketArchiveActivity;
import se.cytatia.bim.TicketPurchaseActivity;
import se.cytatia.bim.domain.model.Period;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.util.EncPrefUtil;
import se.cytatia.bim.util.PrefUtil;

// Scratch check by the bim UI helper; deleted after use.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BimUiScratchTest {

    static void dump(Activity a, String name) throws Exception {
        System.out.println("=== " + name + ": " + a.getClass().getSimpleName());
        for (String t : Screens.texts(a.getWindow().getDecorView())) System.out.println("  " + t);
        Screens.png(a, new File("/tmp/bimui-scratch/" + name + ".png"));
    }

    static TicketType type(int id, String name, double price, int icon) {
        TicketType t = new TicketType();
        t.setId(id); t.setName(name); t.setPrice(price); t.setIconId(icon); t.setPeriods(new ArrayList<Period>());
        return t;
    }

    @Test
    public void screens() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        PrefUtil.setIsApplicationRegistredAndConfirmedPref(app, true);
        PrefUtil.setApplicationAppidPref(app, "41001");
        PrefUtil.setApplicationGuidPref(app, "0123456789abcdef");
        PrefUtil.setRegistredPhoneNumber(app, "0701234567");
        PrefUtil.setApplicationLangPref(app, "en");
        TicketTypesContainer c = new TicketTypesContainer();
        ArrayList<TicketType> list = new ArrayList<>();
        list.add(type(1, "Vuxen", 30, 1));
        list.add(type(2, "Ung/Stu/Sen", 20, 6));
        c.setTicketTypeList(list);
        c.setCustomerInformation("Info text");
        EncPrefUtil.encryptAndSavePref(app, R.string.pref_key_ticket_types, new Gson().toJson(c));
        TicketTypesContainer p = new TicketTypesContainer();
        ArrayList<TicketType> plist = new ArrayList<>();
        TicketType pt = type(5, "Vuxen", 0, 1);
        ArrayList<Period> periods = new ArrayList<>();
        for (String[] hp : new String[][] {{"24", "90"}, {"72", "200"}, {"720", "700"}}) { Period pe = new Period(); pe.setNumberOfHours(hp[0]); pe.setPrice(hp[1]); periods.add(pe); }
        pt.setPeriods(periods);
        plist.add(pt);
        TicketType pt2 = type(6, "Skolungdom", 0, 5);
        pt2.setPeriods(new ArrayList<>(periods));
        plist.add(pt2);
        p.setTicketTypeList(plist);
        EncPrefUtil.encryptAndSavePref(app, R.string.pref_key_ticket_types_period, new Gson().toJson(p));

        Intent intent = new Intent(app, TicketPurchaseActivity.class);
        intent.putExtra("viewId", 3);
        intent.putExtra("backArrow", false);
        TicketPurchaseActivity purchase = Robolectric.buildActivity(TicketPurchaseActivity.class, intent).setup().get();
        Screens.settle(2500);
        dump(purchase, "10-ordinary");
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null) { for (String t : Screens.texts(d.getWindow().getDecorView())) System.out.println("  dlg " + t); d.dismiss(); }
        ListView lv = (ListView) purchase.findViewById(R.id.ticket_purchase_ticket_type_list);
        lv.getChildAt(0).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        Screens.settle(300);
        lv.getChildAt(1).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        Screens.settle(300);
        dump(purchase, "11-ordinary-two");
        purchase.findViewById(R.id.ticket_purchase_buy_button).performClick();
        Screens.settle(500);
        d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (String t : Screens.texts(d.getWindow().getDecorView())) System.out.println("  paydlg " + t);
        d.dismiss();
        purchase.onFinish(7);
        Screens.settle(500);
        dump(purchase, "12-pin");
        purchase.onBackPressed();
        Screens.settle(500);
        dump(purchase, "13-after-pin-back");
        PreparePayment pp = new PreparePayment();
        pp.setUserAgreementID(3);
        purchase.onPurchaseWithOutdatedUserAgreement(pp);
        Screens.settle(1500);
        dump(purchase, "14-agreement");
        purchase.onBackPressed();
        Screens.settle(500);
        dump(purchase, "15-after-agreement-back");
        purchase.getMenuDrawerController().toggleDrawerLayout();
        Screens.settle(800);
        dump(purchase, "16-drawer");
        purchase.onBackPressed();
        Screens.settle(500);
        purchase.onBackPressed();
        Screens.settle(500);
        System.out.println("finishing=" + purchase.isFinishing() + " clicked=" + PrefUtil.getClickedPosition(app));

        intent = new Intent(app, TicketPurchaseActivity.class);
        intent.putExtra("viewId", 9);
        intent.putExtra("backArrow", true);
        Activity period = Robolectric.buildActivity(TicketPurchaseActivity.class, intent).setup().get();
        Screens.settle(2500);
        d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.dismiss();
        dump(period, "20-period");

        Activity cards = Robolectric.buildActivity(CardListActivity.class).setup().get();
        Screens.settle(500);
        dump(cards, "30-cards");

        Intent gi = new Intent(BimGlobalDialogActivity.ACTION_SHOW_DIALOG);
        gi.setClass(app, BimGlobalDialogActivity.class);
        gi.putExtra("title", "Ticket removed");
        gi.putExtra("message", "The ticket could not be activated.");
        Activity g = Robolectric.buildActivity(BimGlobalDialogActivity.class, gi).setup().get();
        Screens.settle(300);
        dump(g, "40-global");
        g.findViewById(R.id.bim_global_dialog_ok_button).performClick();
        System.out.println("global finishing=" + g.isFinishing());

        Intent ai = new Intent(app, TicketArchiveActivity.class);
        ai.setAction("se.cytatia.intent.action.ticketarchive");
        Activity archive = Robolectric.buildActivity(TicketArchiveActivity.class, ai).setup().get();
        Screens.settle(1500);
        dump(archive, "50-archive");

        try {
            org.robolectric.android.controller.ActivityController<se.cytatia.bim.preferences.PrefsActivity> pc = Robolectric.buildActivity(se.cytatia.bim.preferences.PrefsActivity.class);
            pc.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
            Activity prefs = pc.setup().get();
            Screens.settle(300);
            dump(prefs, "60-prefs");
        } catch (Throwable t) {
            System.out.println("prefs: " + t);
        }
    }
}
