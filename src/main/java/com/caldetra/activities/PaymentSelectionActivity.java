/*
 * Lets the user choose between stored credit cards and PayPal and returns that choice to the
 * calling screen. The card list and PayPal flag arrive as extras; cards are shown in a swipeable
 * list whose selection and removals are made on mCards, which is also what is returned. Adding a
 * card opens the card input screen for a result; the returned card is appended, card mode is
 * chosen and the screen confirms at once. Confirm always ends with RESULT_OK, the whole card list
 * and a PayPal flag; after any swipe, back also confirms so the caller receives the changed list.
 */
package com.caldetra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldetra.R;
import com.caldetra.adapters.CreditCardAdapter;
import com.caldetra.adapters.SwipeToDeleteCallback;
import com.caldetra.rest.api.ServiceListener;
import com.caldetra.rest.api.UserService;
import com.caldetra.rest.models.CreditCard;
import com.caldetra.rest.models.CaldetraRequest;
import com.caldetra.rest.models.requests.RemoveCardRequest;
import com.caldetra.utils.ActivityHelper;

import java.util.ArrayList;

public class PaymentSelectionActivity extends CaldetraBaseActivity {

    public static final String EXTRA_CARDS = "EXTRA_CARDS";
    public static final String EXTRA_HAS_PAYPAL = "EXTRA_HAS_PAYPAL";
    public static final String CARD_RESULT = "CARD_RESULT";
    /**
     * Request code used to recognise the card input screen's result in onActivityResult.
     */
    public final int CARD_REQUEST_CODE = 234;

    private LinearLayout mCreditCardContainer, mPayPalContainer;
    private RecyclerView recyclerView;
    private Button btnConfirm;
    private ImageView ivCreditCard;
    private TextView tvCreditCardTitle;
    private TextView tvAddNewCard;

    private ArrayList<CreditCard> mCards = new ArrayList<>();
    /**
     * paypalSelected becomes true only after the PayPal container is tapped;
     * backShouldDoConfirmAction becomes true on the first swipe and is never reset.
     */
    private boolean paypalSelected, backShouldDoConfirmAction, hasPaypal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_method_selection);

        findViews();
        // Without these extras the card list stays empty and PayPal stays unavailable.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_CARDS)) {
            mCards = (ArrayList<CreditCard>) getIntent().getExtras().getSerializable(EXTRA_CARDS);
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_HAS_PAYPAL)) {
            hasPaypal = getIntent().getExtras().getBoolean(EXTRA_HAS_PAYPAL);
        }

        // The extras are read before these calls because initPaymentSelection reads hasPaypal and
        // initCardList passes mCards to the adapter; findViews runs first since every init method
        // uses the views.
        initPaymentSelection();
        initCardList();
        initAddNewCard();
        initConfirmButton();
    }

    private void initConfirmButton() {
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                // PayPal is reported only when it is offered and was chosen; both branches pass
                // the full list, so which card was picked is carried by the cards' isSelected
                // flags.
                if (hasPaypal && paypalSelected) {
                    intent.putExtra(ReservationActivity.CARDS_RESULT, mCards);
                    intent.putExtra(ReservationActivity.IS_PAYPAL_RESULT, true);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    intent.putExtra(ReservationActivity.CARDS_RESULT, mCards);
                    intent.putExtra(ReservationActivity.IS_PAYPAL_RESULT, false);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (CARD_REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
            // Relies on the input screen putting the new card under CARD_RESULT whenever it
            // returns RESULT_OK.
            CreditCard creditCard = (CreditCard) data.getExtras().get(CARD_RESULT);
            // a previously added, not yet saved card is replaced by the new one
            if (mCards.size() > 0 && mCards.get(mCards.size() - 1).isNew()) {
                mCards.remove(mCards.size() - 1);
            }

            // Every other card is deselected, then the new one is appended last, which is the slot
            // the check above looks at on the next add.
            for (CreditCard card : mCards) {
                card.isSelected = false;
            }
            mCards.add(creditCard);

            // The simulated clicks switch to card mode, setting paypalSelected to false, then
            // confirm, so the screen returns the updated list straight away.
            mCreditCardContainer.performClick();
            btnConfirm.performClick();
        }
    }

    private void initAddNewCard() {
        tvAddNewCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.launchForResult(PaymentSelectionActivity.this, CreditCardInputActivity.class, null, CARD_REQUEST_CODE);
                overridePendingTransition(R.anim.open_next_side, R.anim.close_main_side);
            }
        });
    }

    private void initCardList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        CreditCardAdapter adapter = new CreditCardAdapter(mCards, this);
        recyclerView.setAdapter(adapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Selection is single: all flags are cleared, then only the tapped one is set; tapping
        // position 2 of three cards leaves only index 2 selected.
        adapter.setClickListener(new CreditCardAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                for (CreditCard card : mCards) {
                    card.isSelected = false;
                }
                mCards.get(position).isSelected = true;
                adapter.notifyDataSetChanged();
            }
        });

        adapter.setSwipeListener(new CreditCardAdapter.SwipeListener() {
            @Override
            public void onItemSwiped(final int pos) {
                // Set before the server answers, so back confirms even if the removal then fails.
                backShouldDoConfirmAction = true;
                // A card already saved is removed on the server first and dropped from the list
                // only on success; a new, unsaved card is dropped from the list alone.
                if (!mCards.get(pos).isNew()) {
                    showLoading();
                    RemoveCardRequest request = new RemoveCardRequest();
                    request.creditCardId = mCards.get(pos).id;
                    CaldetraRequest<RemoveCardRequest> caldetraRequest = new CaldetraRequest<>();
                    caldetraRequest.data = request;
                    UserService.removeUserCreditCard(1, caldetraRequest, new ServiceListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            stopLoading();
                            // pos is the index captured when the swipe happened.
                            mCards.remove(pos);
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            stopLoading();
                            // On failure the card stays in the list, and its swiped-away row is
                            // drawn again.
                            adapter.notifyDataSetChanged();
                            handleServerError(code, msg);
                        }
                    });

                } else {
                    mCards.remove(pos);
                    adapter.notifyDataSetChanged();
                }

            }
        });
    }

    /**
     * No container is highlighted here; paypalSelected starts false, so confirming without a tap
     * returns the card result.
     */
    private void initPaymentSelection() {
        if (!hasPaypal) {
            mPayPalContainer.setVisibility(View.GONE);
        }

        // The card and PayPal listeners mirror each other: each highlights its own container,
        // clears the other's background and shows or hides the card list and the add link.
        mCreditCardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paypalSelected = false;

                tvAddNewCard.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                mPayPalContainer.setBackground(null);
                mCreditCardContainer.setBackgroundResource(R.drawable.shape_chosen_payment_container);

                ivCreditCard.setImageResource(R.drawable.payment_option_creditcard_white);

                tvCreditCardTitle.setTextColor(ContextCompat.getColor(PaymentSelectionActivity.this, R.color.white));
            }
        });

        mPayPalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paypalSelected = true;

                tvAddNewCard.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                mCreditCardContainer.setBackground(null);
                mPayPalContainer.setBackgroundResource(R.drawable.shape_chosen_payment_container);

                ivCreditCard.setImageResource(R.drawable.payment_option_creditcard_grey);

                tvCreditCardTitle.setTextColor(ContextCompat.getColor(PaymentSelectionActivity.this, R.color.grey));
            }
        });
    }

    private void findViews() {
        mCreditCardContainer = findViewById(R.id.credit_card_container);
        mPayPalContainer = findViewById(R.id.paypal_container);
        btnConfirm = findViewById(R.id.confirmButton);
        recyclerView = findViewById(R.id.cardList);
        ivCreditCard = findViewById(R.id.credit_card_image);
        tvCreditCardTitle = findViewById(R.id.credit_card_text);
        tvAddNewCard = findViewById(R.id.add_new_card_tv);
    }

    @Override
    protected boolean needsToHandleError() {
        // False lets the base class show its generic toast for codes it does not match.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Once a card was swiped away, back acts as confirm so the caller still receives the
        // shortened list.
        if (backShouldDoConfirmAction) {
            btnConfirm.performClick();
        } else {
            super.onBackPressed();
        }
    }
}
