// Stand-in for the Play Store's in-app billing service (a billing service, not rebuilt here).
// Stub is the store's side: the host binds it for the BIND intent. It answers unpaid: nothing is
// owned until the host's own call to markOwned, and a buy intent starts the store's purchase
// screen, which answers the caller with its result.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
        private static final int RESULT_OK = 0;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;

        private final Context context;
        private final ArrayList<String> owned = new ArrayList<>();

        public Stub(Context context) {
            this.context = context;
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }

        /** The host's record of a finished purchase. */
        public void markOwned(String sku) {
            if (!owned.contains(sku)) owned.add(sku);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            if (owned.contains(sku)) {
                bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return bundle;
            }
            Intent purchase = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                    .putExtra("ITEM_ID", sku).putExtra("PACKAGE_NAME", packageName);
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), purchase, PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }
    }
}
