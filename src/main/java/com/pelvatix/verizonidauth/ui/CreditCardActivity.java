/*
 * Lists the user's stored credit cards in a swipe-to-reveal list, with a remove action and a
 * make-primary action on each row, and lets the user scan a new card. Cards are reloaded from
 * KeyChainService on every resume and after each successful helper operation, with duplicates
 * dropped. Card changes go through CreditCardHelper, which reports back through
 * creditCardHelperInterface. That callback hides the progress dialog, shows the result and, on
 * success, reloads the list. When no cards remain the activity closes, and the back path reports
 * "isCreditCardPresent" false and clears the "isCreditCardEnrolled" preference.
 */
package com.pelvatix.verizonidauth.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.ixdevik.blockid.totp.testability.DependencyInjector;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.adapter.CreditCardAdapter;
import com.pelvatix.verizonidauth.helper.CreditCardHelper;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.model.CCardModel;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class CreditCardActivity extends AppCompatActivity {
    View rootView;
    CreditCardHelper creditCardHelper;
    private TextView txt_credit_card_title;
    private Button btn_add_card;
    private Button btn_back;
    private CreditCardAdapter adapter;
    private SwipeMenuListView mListView;
    private ArrayList<CCardModel> creditCardsArray;
    Boolean isNewCard;
    Boolean isPrimary;
    ProgressDialog progressDialog;
    /**
     * Row chosen for removal, held until the user confirms the alert; -1 until a row is chosen.
     */
    private int removePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBarGradiant(this);
        setContentView(R.layout.fragment_credit_card_list);
        rootView = findViewById(android.R.id.content);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        creditCardHelper = new CreditCardHelper(rootView, getApplicationContext(), this, true);
        setView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the store holds no cards, loadCreditCards already calls finish. The empty check below
        // then also runs onBackPressed to set the no-card result and preference.
        loadCreditCards();
        
        if (creditCardsArray.size() == 0) {
            onBackPressed();
        }

        // onActivityResult runs before onResume when returning from a scan, so the dialog it shows
        // is dismissed here.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void setView() {
        txt_credit_card_title = findViewById(R.id.txt_credit_card_title);
        Typeface custom_font = Typeface.createFromAsset(getAssets(),  "font/NHaasGroteskTXStd-75Bd.ttf");
        txt_credit_card_title.setTypeface(custom_font);
        setButton();
        ImageView img_setting = rootView.findViewById(R.id.img_user_setting);
        img_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InternetNetworkUtil.isInternetConnected(CreditCardActivity.this)) {
                    Intent intent = new Intent(CreditCardActivity.this, SettingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                        overridePendingTransition(R.anim.slide_up, R.anim.stay);
                    }
                } else
                    InternetNetworkUtil.showInternetMessage(CreditCardActivity.this);
                InternetNetworkUtil.openSettings(CreditCardActivity.this);
            }
        });
    }

    private void setButton() {
        btn_add_card = findViewById(R.id.btn_add_card);
        btn_add_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InternetNetworkUtil.isInternetConnected(CreditCardActivity.this))
                    scanCCard();
                else
                    InternetNetworkUtil.showInternetMessage(CreditCardActivity.this);
                InternetNetworkUtil.openSettings(CreditCardActivity.this);
            }
        });

        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void scanCCard() {
        creditCardHelper.scanCCard();
    }

    /**
     * Rebuilds the adapter and reattaches every list listener on each call, so it is safe to call
     * after any change to the stored cards.
     */
    private void loadCreditCards() {
        creditCardsArray = KeyChainService.loadCreditCards(getApplicationContext());
        // LinkedHashSet drops duplicates by CCardModel's equals and hashCode and keeps first-seen
        // order; for example [A, B, A] becomes [A, B].
        Set<CCardModel> unique = new LinkedHashSet<CCardModel>(creditCardsArray);
        creditCardsArray.clear();
        creditCardsArray.addAll(unique);
        // When the list is empty the method returns before touching the adapter, so the list view
        // keeps whatever it showed before.
        if (creditCardsArray.size() == 0) {
            finish();
            return;
        }

        adapter = new CreditCardAdapter(creditCardsArray, getApplicationContext());
        swipeSetMenuCreator();
        swipeOnClickListner();
        swipeStateChangeListner();
        swipeListerner();
    }

    /**
     * The order in which items are added sets the index passed to the click listener: 0 is remove,
     * 1 is make primary.
     */
    private void swipeSetMenuCreator() {
        setListView(new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                // create "remove" item
                SwipeMenuItem removeItem = new SwipeMenuItem(
                        DependencyInjector.getContext());
                // set item background
                removeItem.setBackground(new ColorDrawable(Color.rgb(0xED, 0x70,
                        0x00)));
                // set item width
                removeItem.setWidth(dp2px(90));
                // set a icon
                removeItem.setIcon(R.drawable.trash_wh);
                removeItem.setTitleSize(12);
                // set item title font color
                removeItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(removeItem);


                SwipeMenuItem makePrimary = new SwipeMenuItem(
                        DependencyInjector.getContext());
                makePrimary.setBackground(new ColorDrawable(Color.rgb(
                        0x30, 0xB1, 0xF5)));
                // Each action is 90 dp wide, converted to pixels for the current screen.
                makePrimary.setWidth(dp2px(90));
                makePrimary.setTitle("Primary");
                makePrimary.setTitleSize(12);
                makePrimary.setTitleColor(Color.WHITE);
                menu.addMenuItem(makePrimary);
            }
        });
    }

    private void setListView(SwipeMenuCreator creator) {
        mListView = findViewById(R.id.credit_cardlist);
        mListView.setAdapter(adapter);
        // Rows only open their menu when swiped left.
        mListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        mListView.setMenuCreator(creator);
    }

    private void swipeOnClickListner() {
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        removeCard(position);
                        break;
                    case 1:
                        makePrimary(position);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * One callback shared by remove, make-primary and scan results; each path shows the progress
     * dialog before calling the helper and relies on this callback to hide it.
     */
    CreditCardHelper.CreditCardHelperInterface creditCardHelperInterface = new CreditCardHelper.CreditCardHelperInterface() {
        @Override
        public void resultSuccess(String result) {
            progressDialog.hide();
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            // Reloading shows the change; if no cards are left, loadCreditCards finishes the
            // activity.
            loadCreditCards();
        }

        @Override
        public void resultFailure(String result) {
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            progressDialog.hide();
        }
    };

    private void removeCard(int pos) {
        // The primary card cannot be removed. That case reuses the failure callback to show the
        // message, so no dialog is shown and nothing is sent to the helper.
        if (!creditCardsArray.get(pos).isPrimary()) {
            removePosition = pos;
            displayAlert();
        } else {
            creditCardHelperInterface.resultFailure(getResources().getString(R.string.card_delete_primary));
        }
    }

    private void makePrimary(int pos) {
        progressDialog.setTitle(getResources().getString(R.string.please_wait));
        // The dialog stays up until the helper reports through creditCardHelperInterface.
        progressDialog.show();
        creditCardHelper.makePrimary(pos, creditCardHelperInterface);
    }

    private void swipeStateChangeListner() {
        mListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {

            @Override
            public void onMenuOpen(int position) {
            }

            @Override
            public void onMenuClose(int position) {
            }
        });
    }

    private void swipeListerner() {
        mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });
    }

    /**
     * Converts density-independent pixels to pixels and truncates the result; for example, 90 dp
     * at density 2.0 gives 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onBackPressed() {
        // A result is set only when the list is empty. Otherwise the activity finishes with no
        // result set, which the caller receives as RESULT_CANCELED.
        if (creditCardsArray.size() == 0) {
            Intent intent = new Intent();
            intent.putExtra("isCreditCardPresent", false);
            SharedPrefsUtils.setBooleanPreference(getApplicationContext(), "isCreditCardEnrolled", false);
            setResult(RESULT_OK, intent);
            AppLogger.LogD("CCC","C1");
        }

        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog is shown for every request code, but only scan results go to the helper that
        // later hides it.
        progressDialog.setTitle(getResources().getString(R.string.please_wait));
        progressDialog.show();

        // 104 and 108: card scan results
        if (requestCode == 104 || requestCode == 108) {
            // cardAction is cleared before the scan data is handed to the helper.
            creditCardHelper.cardAction = "";
            creditCardHelper.showCardResult(data, creditCardHelperInterface);
        }
    }

    /**
     * The confirmed removal uses removePosition as it stands when OK is tapped. The alert cannot
     * be dismissed by tapping outside, and Cancel leaves removePosition set without removing
     * anything.
     */
    private void displayAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String message = getResources().getString(R.string.card_delete_alert);
        alert.setTitle("Remove Card");
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                progressDialog.setTitle(getResources().getString(R.string.please_wait));
                progressDialog.show();
                creditCardHelper.removeCard(removePosition, creditCardHelperInterface);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });
        alert.setCancelable(false);

        alert.show();
    }
}
