/*
 * Lists the stored credit cards in a swipeable list where each row offers delete and make-primary
 * actions, and adds new cards through CreditCardHelper when online. onResume reloads the cards
 * from KeyChainService and rebuilds the adapter, menu and listeners each time, and leaves the
 * screen at once if none are stored. Deleting a card and changing the primary card update
 * KeyChainService by position and then the in-memory list, so both must hold the cards in the same
 * order. Leaving goes through onBackPressed, which tells the host through the activity intent
 * whether any card remains.
 */
package com.pelvatix.verizonidauth.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.adapter.CreditCardAdapter;
import com.pelvatix.verizonidauth.helper.CreditCardHelper;
import com.pelvatix.verizonidauth.helper.FragmentHelper;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.model.CCardModel;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import java.util.ArrayList;

public class CreditCardFragment extends BaseFragment {
    private SendMessage SM;
    private TextView txt_credit_card_title;
    private View view;
    private Button btn_add_card;
    private SwipeMenuListView mListView;
    private CreditCardAdapter adapter;
    private Button btn_back;
    /**
     * Cards as loaded from KeyChainService; list positions double as store indices when removing
     * or replacing.
     */
    private ArrayList<CCardModel> creditCardsArray;
    private CreditCardHelper creditCardHelper;
    private Boolean isPrimary;
    private Boolean isNewCard;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_credit_card_list, container, false);
        // setView only binds the title and buttons; the list itself is bound in onResume through
        // loadCreditCards.
        setView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the list matches what KeyChainService holds at that moment;
        // with zero cards there is nothing to show, so the screen is left immediately.
        loadCreditCards();
        if (creditCardsArray.size() == 0) {
            onBackPressed();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SendMessage; otherwise attaching fails with a ClassCastException
        // that carries a user-facing message instead of the cast's own.
        try {
            SM = (SendMessage) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException( "Error in retrieving data. Please try again");
        }
    }
    private void setView() {
        txt_credit_card_title = (TextView) view.findViewById(R.id.txt_credit_card_title);
        txt_credit_card_title.setTypeface(Utils.setTextView(getContext()));
        setButton();
    }
    private void setButton() {
        btn_add_card = (Button) view.findViewById(R.id.btn_add_card);
        btn_add_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InternetNetworkUtil.isInternetConnected(getActivity())) {
                    scanCCard();
                } else {
                    InternetNetworkUtil.showInternetMessage(getActivity());
                }
                    // Called after both branches; settings open only when offline.
                    InternetNetworkUtil.openSettings(getActivity());
            }
        });
        btn_back = (Button) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    private void scanCCard() {
        // A new helper is built on every tap and is given this fragment's view, context and
        // activity.
        creditCardHelper = new CreditCardHelper(view, getContext(), getActivity(),true);
        creditCardHelper.scanCCard();
    }
    private void loadCreditCards() {
        creditCardsArray = KeyChainService.loadCreditCards(getContext());
        adapter = new CreditCardAdapter(creditCardsArray, getContext());
        // swipeSetMenuCreator must run first: through setListView it assigns mListView and
        // installs the new adapter, and the three listener setters below dereference mListView.
        swipeSetMenuCreator();
        swipeOnClickListner();
        swipeStateChangeListner();
        swipeListerner();
    }

    private void swipeSetMenuCreator() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Items are added in order, so the trash item gets menu index 0 and the Primary
                // item gets index 1, matching the switch in swipeOnClickListner; reordering them
                // would swap the actions.
                SwipeMenuItem removeItem = new SwipeMenuItem(
                        getContext());
                removeItem.setBackground(new ColorDrawable(Color.rgb(0xED,
                        0x70, 0x00)));
                // Each item is 90 dp wide, converted to pixels for the current screen.
                removeItem.setWidth(dp2px(90));
                removeItem.setIcon(R.drawable.trash_wh);
                removeItem.setTitleSize(12);
                removeItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(removeItem);
                SwipeMenuItem primaryItem = new SwipeMenuItem(
                        getContext());
                primaryItem.setBackground(new ColorDrawable(Color.rgb(0x30,
                        0xB1, 0xf5)));
                primaryItem.setWidth(dp2px(90));
                primaryItem.setTitle("Primary");
                primaryItem.setTitleSize(12);
                primaryItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(primaryItem);
            }
        };
        setListView(creator);
    }
    private void setListView(SwipeMenuCreator creator) {
        mListView = (SwipeMenuListView) view.findViewById(R.id.credit_cardlist);
        mListView.setAdapter(adapter);
        mListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        mListView.setMenuCreator(creator);
    }
    private void swipeOnClickListner() {
        // menu index 0 deletes the card, index 1 makes it primary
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

    private void removeCard(int position) {
        // The store entry is deleted by the row's position, so the stored order must match
        // creditCardsArray for the right card to be removed.
        KeyChainService.remove("creditCards", position, getContext(), getActivity());
        creditCardsArray.remove(position);
        adapter.notifyDataSetChanged();
        // Removing the last card clears the isCreditCardEnrolled flag and leaves the screen; the
        // toast below still shows in that case.
        if(creditCardsArray.size() ==0){
            SharedPrefsUtils.setBooleanPreference(getContext(), "isCreditCardEnrolled", false);
            onBackPressed();
        }
        Toast.makeText(getActivity(), "Card deleted", Toast.LENGTH_SHORT).show();
    }

    private void makePrimary(int position) {
        CCardModel ccModel = creditCardsArray.get(position);
        if(!ccModel.isPrimary()) {
            // The card is saved again in its place with the primary flag set, so the store keeps
            // the list's order.
            ccModel.setPrimary(true);
            KeyChainService.replaceCreditCard(ccModel, "creditCards", getContext(), position, getActivity());
            // The other cards lose the flag in the list and in the store.
            for (int i = 0; i < creditCardsArray.size(); i++) {
                CCardModel card = creditCardsArray.get(i);
                // Cards are matched by card number, so the selected card is only flagged in the
                // list here, having been written above; for example, with three cards and position
                // 1 chosen, indices 0 and 2 are cleared and written back at their own positions.
                if (card.getCardNumber().equals(ccModel.getCardNumber())) {
                    card.setPrimary(true);
                    creditCardsArray.set(i, card);
                } else {
                    card.setPrimary(false);
                    creditCardsArray.set(i, card);
                    KeyChainService.replaceCreditCard(card, "creditCards", getContext(), i, getActivity());
                }
            }
            adapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), "Card is set to primary", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(getActivity(), "Card is already primary", Toast.LENGTH_SHORT).show();
            // When the card is already primary nothing is stored; the refresh only redraws the
            // rows.
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * The menu state callbacks here and the swipe callbacks below have empty bodies, so opening,
     * closing or swiping a row has no further effect.
     */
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
            }
        });
    }

    /**
     * applyDimension multiplies dp by the display density; for example, 90 dp at density 2.0 gives
     * 180.0, which the cast turns into 180 px, dropping any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
    public void onBackPressed() {
        // The extra goes on the activity's own intent, which is then handed to
        // FragmentHelper.setIdentitySafeView with false; this reads creditCardsArray, so
        // loadCreditCards must have run first.
        Intent intent = getActivity().getIntent();
        if(creditCardsArray.size() ==0)
            intent.putExtra("isCardPresent", false);
        else
            intent.putExtra("isCardPresent",true);
        new FragmentHelper().setIdentitySafeView(getActivity(), intent, false);
    }

    /**
     * Callback contract the host activity must implement; the host is cast to it in onAttach.
     */
    public interface SendMessage {
        void sendData(Boolean present);
    }

    /**
     * Returns null, whereas BackupInfoFragment returns an empty title.
     */
    @Override
    public String getTitle() {
        return null;
    }

}
