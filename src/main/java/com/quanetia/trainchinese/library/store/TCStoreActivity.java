/*
 * Presents one in-app product for sale through Google Play billing via IabHelper, and keeps the
 * shared user's list of purchased product IDs in step with the billing inventory. onCreate reads
 * product IDs from the launching intent and starts helper setup behind a progress dialog. On
 * success it calls fetchProducts, which queries SKU details and fills the name, description and
 * priced purchase button. The button hands its stored product ID to purchaseProduct, which
 * launches the purchase flow. Play returns through onActivityResult to the helper, which calls
 * onIabPurchaseFinished to record the purchase and close with RESULT_OK; every failure alert
 * instead finishes with RESULT_CANCELED.
 */
package com.quanetia.trainchinese.library.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.controller.AccountActivity;
import com.quanetia.trainchinese.library.store.util.IabHelper;
import com.quanetia.trainchinese.library.store.util.IabResult;
import com.quanetia.trainchinese.library.store.util.Inventory;
import com.quanetia.trainchinese.library.store.util.Purchase;
import com.quanetia.trainchinese.library.store.util.SkuDetails;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDialogs;
import com.quanetia.trainchinese.shared.model.TCUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Acts as its own TCPlatformContext and purchase listener, so purchase results from mHelper arrive
 * back in this activity.
 */
public class TCStoreActivity extends Activity implements TCPlatformContext, IabHelper.OnIabPurchaseFinishedListener {
    /**
     * Request code used for the in-app purchase flow
     */
    public static final int REQUEST_FOR_PURCHASE = 1591;
    public static final String PRODUCT_ID_FEATURE_OCR = "com.quanetia.trainchinese.features.ocr";
    /**
     * The only IDs the silent inventory sync checks; a purchase of any other SKU is not picked up
     * there.
     */
    private static final String[] ALL_PRODUCT_IDS = {PRODUCT_ID_FEATURE_OCR};

    /**
     * The caller must put a non-empty String array under this key; only its first element is ever
     * offered for sale.
     */
    public static final String EXTRA_PRODUCT_IDS_ARRAY = "com.quanetia.trainchinese.library.store.EXTRA_PRODUCT_IDS_ARRAY";
    /**
     * Given to every IabHelper this class creates, which uses it to verify purchase signatures.
     */
    private static final String BILLING_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Created in onCreate only when product IDs are present; set to null after a setup-failure
     * alert or in onDestroy.
     */
    private IabHelper mHelper;
    private Button purchaseButton;
    private Button accountOnlineButton;
    private TextView productDescriptionTextView;
    private TextView productNameTextView;
    private TextView purchaseHintTextView;
    /**
     * Kept as a field because the dialog shown in purchaseProduct is hidden later in a separate
     * callback, onIabPurchaseFinished.
     */
    private TCPlatformDialogs.Showable purchaseProgressDialog;
    private String[] productIDs;
    /**
     * Reset to 0 by every fetch that is not a retry; compared against 3 when the helper reports
     * another async operation in progress.
     */
    private int fetchRetryCount = 0;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Refreshes purchases with no UI and no error report: a failed setup or any exception just
     * returns. The helper gets the application context, so it never holds this activity.
     */
    public static final void updateUserPurchasesFailingSilently(final TCPlatformContext context) {
        final IabHelper helper = new IabHelper(context.getAndroidContext().getApplicationContext(), BILLING_PUBLIC_KEY);

        try {
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                                  @Override
                                  public void onIabSetupFinished(IabResult result) {
                                      if (!result.isSuccess()) {
                                          return;
                                      }
                                      try {
                                          IabHelper.QueryInventoryFinishedListener filterListener = new IabHelper.QueryInventoryFinishedListener() {
                                              @Override
                                              public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                                  // Starts empty, so a null inventory leads to an
                                                  // empty array being stored for the user.
                                                  String[] purchasedProductIDs = {};

                                                  if (inv != null) {
                                                      for (String productID : ALL_PRODUCT_IDS) {
                                                          if (inv.hasPurchase(productID)) {
                                                              // ArrayUtils.add returns a new array one element
                                                              // longer, e.g. {} plus the OCR ID gives a
                                                              // one-element array.
                                                              purchasedProductIDs = ArrayUtils.add(purchasedProductIDs, productID);
                                                          }
                                                      }
                                                  }
                                                  TCUser.getShared(context).setPurchasedProductIDs(purchasedProductIDs, true);


                                                  try {
                                                      // The query is the helper's last use, so it is
                                                      // disposed in this callback; dispose is wrapped
                                                      // because it can throw.
                                                      helper.dispose();
                                                  } catch (Exception e) {
                                                      e.printStackTrace();
                                                  }
                                              }
                                          };
                                          // Issued only from the success branch, since querying
                                          // needs a finished setup.
                                          helper.queryInventoryAsync(filterListener);
                                      } catch (Exception e) {
                                          e.printStackTrace();
                                      }
                                  }
                              }
            );
        } catch (Exception e) {


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be ready before setup starts because the setup callback logs product_viewed.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_store);

        purchaseButton = (Button) findViewById(R.id.button_purchase);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds a product ID only after fetchProducts succeeds; before that it is
                // null and purchaseProduct returns at once.
                purchaseProduct((String) purchaseButton.getTag(R.id.tag_product_id));
            }
        });
        purchaseButton.setText(R.string.common_store_purchase);

        accountOnlineButton = (Button) findViewById(R.id.button_account_online);
        accountOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TCStoreActivity.this, AccountActivity.class));
            }
        });

        purchaseHintTextView = (TextView) findViewById(R.id.text_purchase_hint);
        purchaseHintTextView.setText(R.string.google_store_purchase_hint);

        productDescriptionTextView = (TextView) findViewById(R.id.text_product_description);
        productNameTextView = (TextView) findViewById(R.id.text_product_name);
        // Cleared and disabled until fetchProducts fills them, so nothing can be bought before
        // price details arrive.
        productDescriptionTextView.setText("");
        productNameTextView.setText("");
        purchaseButton.setEnabled(false);

        Intent intent = getIntent();
        productIDs = intent.getStringArrayExtra(EXTRA_PRODUCT_IDS_ARRAY);

        // With no IDs there is nothing to show; onCreate returns before creating mHelper, so
        // onDestroy finds it null.
        if (productIDs.length == 0) {
            android.app.AlertDialog alert = TCPlatformDialogs.alert(this, R.string.common_store_no_product, new TCPlatformDialogs.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            alert.show();
            return;
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, BILLING_PUBLIC_KEY);
        // Hidden first thing in the setup callback, whatever the result.
        final TCPlatformDialogs.Showable progressDialog = TCPlatformDialogs.progress(this, getString(R.string.common_wait), true);
        progressDialog.show();
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                progressDialog.hide();

                Bundle params = new Bundle();
                // Logged on both outcomes, so views are counted even when billing is unavailable.
                params.putString("billing_available", result.isSuccess() ? "yes" : "no");
                firebaseAnalytics.logEvent("product_viewed", params);

                // The isFinishing and mHelper checks keep an alert from appearing on an activity
                // that is closing or already destroyed.
                if (!result.isSuccess() && !TCStoreActivity.this.isFinishing() && mHelper != null) {

                    android.app.AlertDialog alert = TCPlatformDialogs.alert(TCStoreActivity.this, R.string.google_store_setup_failed, new TCPlatformDialogs.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Set to null here so onDestroy skips disposing a helper whose setup
                            // failed.
                            mHelper = null;
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                    alert.show();
                } else {
                    fetchProducts(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mHelper = null;
    }

    /**
     * Asks for details on every ID in productIDs, with the first argument true requesting SKU
     * details, but displays only the first. retrying is false for a fresh fetch, which resets the
     * counter, and true for the delayed re-attempts below.
     */
    private void fetchProducts(boolean retrying) {
        if (!retrying) {
            fetchRetryCount = 0;
        }

        productNameTextView.setText("");
        purchaseButton.setEnabled(false);


        List<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.addAll(Arrays.asList(productIDs));


        final TCPlatformDialogs.Showable progressDialog = TCPlatformDialogs.progress(this, getString(R.string.common_wait), true);
        progressDialog.show();

        try {
            mHelper.queryInventoryAsync(true, additionalSkuList, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    progressDialog.hide();
                    // Only the first requested ID is offered, whatever else the inventory
                    // returned.
                    String productID = productIDs[0];

                    SkuDetails product = null;
                    // A failed query and a missing SKU both fall through to the same fetch-failed
                    // alert.
                    if (result.isFailure() || inv == null) {
                        product = null;
                    } else {
                        product = inv.getSkuDetails(productID);
                    }

                    if (product == null) {
                        android.app.AlertDialog alert = TCPlatformDialogs.alert(TCStoreActivity.this, R.string.google_store_fetch_failed, new TCPlatformDialogs.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                        alert.show();
                    } else {

                        String productName = product.getTitle();

                        if (productName.contains("(")) {
                            // Greedy match removes from the first "(" to the last ")", e.g.
                            // "Feature (App)" becomes "Feature " with the trailing space kept.
                            productName = productName.replaceAll("\\(.*\\)", "");
                        }

                        productNameTextView.setText(productName);
                        productDescriptionTextView.setText(product.getDescription());

                        purchaseButton.setText(getString(R.string.common_store_purchase_with_price_format, product.getPrice()));
                        purchaseButton.setEnabled(true);
                        // Read back by the purchase button's click listener.
                        purchaseButton.setTag(R.id.tag_product_id, productID);
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            // Above 3 it gives up with the fetch-failed alert; otherwise it schedules another
            // attempt.
            if (fetchRetryCount > 3) {
                progressDialog.hide();
                android.app.AlertDialog alert = TCPlatformDialogs.alert(this, R.string.google_store_fetch_failed, new TCPlatformDialogs.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                alert.show();
            } else {
                // Another async operation is running; try again shortly
                purchaseButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.hide();
                        fetchProducts(true);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Sends the username as developer payload, using an empty string when the user has none.
     */
    private void purchaseProduct(String productID) {
        if (productID == null) {
            return;
        }

        String devPayload = TCUser.getShared(this).getUsername();

        if (devPayload == null) {
            devPayload = "";
        }

        // Disabled so a second tap cannot start another flow; it is re-enabled only when the
        // purchase fails.
        purchaseButton.setEnabled(false);
        purchaseProgressDialog = TCPlatformDialogs.progress(this, getString(R.string.common_wait), true);
        purchaseProgressDialog.show();
        try {
            mHelper.launchPurchaseFlow(this, productID, REQUEST_FOR_PURCHASE, this, devPayload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            purchaseProgressDialog.hide();
            // Shown when another billing operation is still running; the button stays disabled in
            // this case.
            android.app.AlertDialog alert = TCPlatformDialogs.alert(this, R.string.google_store_synchronising);
            alert.show();
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // Relies on purchaseProduct having set this field before launching the flow that leads
        // here.
        purchaseProgressDialog.hide();
        if (result.isFailure()) {
            purchaseButton.setEnabled(true);
            android.app.AlertDialog alert = TCPlatformDialogs.alert(this, R.string.common_store_purchase_failed);
            alert.show();
        } else {
            // Records the SKU reported by the purchase, not the button's tag.
            TCUser.getShared(this).addPurchasedProductID(info.getSku(), true);

            Bundle params = new Bundle();
            // Always "yes" in this branch, because the result succeeded.
            params.putString("billing_available", result.isSuccess() ? "yes" : "no");
            params.putString("sku", info.getSku());
            firebaseAnalytics.logEvent("product_purchased", params);

            android.app.AlertDialog alert = TCPlatformDialogs.alert(this, R.string.common_store_thank_you, new TCPlatformDialogs.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setResult(RESULT_OK);
                    finish();
                }
            });
            alert.show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase request code is offered to the helper, and super is skipped when the
        // helper consumes the result.
        if (requestCode == REQUEST_FOR_PURCHASE) {
            if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getLanguageCode() {
        // Read from string resources, so the value follows Android's locale-based resource
        // selection.
        return getString(R.string.language_code);
    }

    @Override
    public Context getAndroidContext() {
        // The activity itself serves as the Android context.
        return this;
    }
}
