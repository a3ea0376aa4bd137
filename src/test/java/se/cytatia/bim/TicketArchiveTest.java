package se.cytatia.bim;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.quarozo.Karlstadsbuss.Registration;
import com.quarozo.Karlstadsbuss.Screens;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketArchiveTest {

    @Before
    public void backEnd() throws Exception {
        Screens.backEnd();
    }

    @Test
    public void explore() throws Exception {
        TicketArchiveActivity archive = (TicketArchiveActivity) Registration.register(4, "0702000001");
        Screens.png(archive, new File("/tmp/archive/a0.png"));
        archive.onMenuItemClick(3);
        Screens.settle(1500);
        Activity purchase = Screens.current(archive);
        System.out.println("PURCHASE " + purchase + Screens.texts(purchase.getWindow().getDecorView()));
        ListView list = purchase.findViewById(R.id.ticket_purchase_ticket_type_list);
        list.getChildAt(0).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        purchase.findViewById(R.id.ticket_purchase_buy_button).performClick();
        Screens.settle(500);
        Dialog d = ShadowDialog.getLatestDialog();
        Screens.tapRow((ListView) d.findViewById(R.id.dialogListView), 0);
        Screens.settle(1500);
        Activity psp = Screens.current(purchase);
        String url = psp.getIntent().getStringExtra(psp.getString(R.string.bundle_psp_url_key));
        System.out.println("PSP " + psp + " " + url);
        Screens.backEnd().markPaid(Uri.parse(url).getQueryParameter("t"));
        Activity again = Registration.start(3);
        Screens.settle(2000);
        System.out.println("AGAIN " + again);
        Activity arch = Registration.start(4);
        Screens.settle(2000);
        System.out.println("ARCH " + arch + Screens.texts(arch.getWindow().getDecorView()));
        Screens.png(arch, new File("/tmp/archive/a1.png"));
    }
}
