/*
 * Turns a catalog item and the game's order info into a server request for payment methods. It
 * then either returns the single method directly or shows a list dialog and returns the method the
 * player taps. The order id from the server's reply goes back with the chosen method.
 * PaymentListAction first gets onPaymentListResult(true) once the methods load. It then gets
 * onPaymentMethodSelected, or, if the dialog is cancelled, a second onPaymentListResult with
 * false.
 */
package com.branelin.sdk.purchase.func;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.base.util.ResourceUtil;
import com.base.util.ThreadUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.R;
import com.branelin.sdk.commond.task.CmdPurchaseGetPaymentMethods;
import com.branelin.sdk.purchase.BranelinSDKPaymentInfo;
import com.branelin.sdk.purchase.BranelinSDKPaymentItemDetails;
import com.branelin.sdk.purchase.BranelinSDKPaymentMethods;

import java.util.List;
import java.util.Locale;

/**
 * Gets the payment methods for a new game order and lets the player choose one when there are several.
 */
public class PaymentListManager {
    private static final PaymentListManager instance = new PaymentListManager();

    public static PaymentListManager getInstance() {
        return instance;
    }

    /**
     * Nothing is loaded ahead: the methods come with each order.
     */
    public void initPaymentList(Context context) {
    }

    /**
     * Both results come on the main thread. A chooser closed without a choice is a failure (10048).
     */
    public void showPaymentListUI(final Context context, BranelinSDKPaymentItemDetails details,
                                  BranelinSDKPaymentInfo info, final PaymentListAction action) {
        // The first argument is passed as null. The type string is sent as an int, so a
        // non-numeric type throws NumberFormatException before any request is made.
        new CmdPurchaseGetPaymentMethods().getPaymentMethods(new CmdPurchaseGetPaymentMethods.GetPaymentMethodsListener() {
            @Override
            public void onPaymentMethodsLoaded(final String gameOrderId, final List<BranelinSDKPaymentMethods> list) {
                // Posting to the main thread is needed because choose inflates views and shows a
                // dialog.
                ThreadUtil.runOnMainThread(() -> {
                    action.onPaymentListResult(true, null);
                    // Exactly one method skips the dialog; any other count, zero included, opens
                    // it.
                    if (list.size() == 1) {
                        action.onPaymentMethodSelected(gameOrderId, list.get(0));
                    } else {
                        choose(context, gameOrderId, list, action);
                    }
                });
            }

            @Override
            public void onError(final BranelinSDKError error) {
                ThreadUtil.runOnMainThread(() -> action.onPaymentListResult(false, error));
            }
        }, null, info.getCpOrderID(), details.getItemID(), info.getPrice(), info.getCurrency(),
                Integer.parseInt(details.getType()), info.getCharacterName(), info.getCharacterID(),
                info.getServerID(), info.getServerName(), info.getCpExtraData());
    }

    private void choose(Context context, final String gameOrderId, final List<BranelinSDKPaymentMethods> list,
                        final PaymentListAction action) {
        View view = LayoutInflater.from(context).inflate(R.layout.branelin_payment_list, null);
        ListView listView = view.findViewById(R.id.branelin_payment_list);
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            String type = list.get(i).getType();
            // The label comes from the string resource named by branelin_pay_ plus the lowercased
            // type, so type "Card" looks up branelin_pay_card; Locale.US keeps the lowercasing the
            // same in every device locale.
            labels[i] = ResourceUtil.getResourceString(context, "branelin_pay_" + type.toLowerCase(Locale.US), type);
        }
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels));
        // The cancel listener fires on a back press or an outside touch, not on dismiss, so a
        // tapped item never also reports 10048.
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view)
                .setOnCancelListener(d -> action.onPaymentListResult(false, BranelinSDKError.newBuilder(10048)
                        .setReason("paymentMethodNotChosen").setDomain("SDKErrorDomainSDKClient").build()))
                .create();
        listView.setOnItemClickListener((parent, item, position, id) -> {
            dialog.dismiss();
            // Positions line up with labels, which were built in list order.
            action.onPaymentMethodSelected(gameOrderId, list.get(position));
        });
        dialog.show();
    }

    public interface PaymentListAction {
        void onPaymentListResult(boolean isSuc, BranelinSDKError error);

        void onPaymentMethodSelected(String sdkOrderId, BranelinSDKPaymentMethods methods);
    }
}
