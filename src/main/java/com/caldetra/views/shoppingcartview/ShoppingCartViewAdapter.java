/*
 * Feeds a RecyclerView in one of two modes, chosen by which constructor ran: cart mode when both
 * the item and bundle lists are non-null, otherwise analysis mode built from a
 * ReservationAnalysis. In cart mode the rows are one per cart item followed by a total row. In
 * analysis mode the rows are the analysis items, then the services, then an optional coupon row,
 * and last the total row. getItemViewType maps each position to a row-type constant,
 * onCreateViewHolder picks a layout and holder for that type, and onBindViewHolder dispatches to
 * the matching setDataTo method. Item rows from both modes share the cart_row layout and holder,
 * and every price is passed through FormatHelper.formatPrice and suffixed with "€".
 */
package com.caldetra.views.shoppingcartview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.rest.models.Coupon;
import com.caldetra.rest.models.ReservationAnalysis;
import com.caldetra.rest.models.ReservationAnalysisItem;
import com.caldetra.rest.models.ReservationAnalysisService;
import com.caldetra.rest.models.ShoppingCartBundle;
import com.caldetra.rest.models.ShoppingCartItem;
import com.caldetra.utils.FormatHelper;

import java.util.ArrayList;

public class ShoppingCartViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row-type ids returned by getItemViewType; only their distinctness matters, because
     * onCreateViewHolder and onBindViewHolder compare against them.
     */
    private static final int CART_ROW_TYPE = 100;
    private static final int CART_TOTAL_ROW_TYPE = 200;
    private static final int ANALYSIS_ITEM_ROW_TYPE = 300;
    private static final int ANALYSIS_SERVICE_ROW_TYPE = 400;
    private static final int ANALYSIS_TOTAL_ROW_TYPE = 500;
    private static final int COUPON_ROW_TYPE = 600;

    private final LayoutInflater mInflater;
    private ArrayList<ShoppingCartItem> mCartItems;
    private ArrayList<ShoppingCartBundle> mCartBundles;
    private ReservationAnalysis mAnalysis;
    private ArrayList<ReservationAnalysisItem> mAnalysisItemList;
    private ArrayList<ReservationAnalysisService> mAnalysisServiceList;
    /**
     * Row count in analysis mode, computed once in the constructor: for example 3 items, 2
     * services and a coupon give 3 + 1 + 2 + 1 = 7 rows. Positions 0–2 are items, 3–4 services, 5
     * the coupon and 6 the total.
     */
    private int totalNonCartItems;
    private DeleteClickListener deleteListener;
    private boolean isForReservation;

    public interface DeleteClickListener {
        void onItemDelete(int assetId);
    }

    public void setDeleteListener(DeleteClickListener listener) {
        deleteListener = listener;
    }

    public ShoppingCartViewAdapter(ReservationAnalysis analysis, Context context, boolean isForReservation) {
        this.mAnalysisItemList = analysis.items;
        this.mAnalysisServiceList = analysis.services;
        this.mAnalysis = analysis;
        mInflater = LayoutInflater.from(context);
        // The +1 is the total row. Services are null-checked here but items are not, so an
        // analysis is expected to carry an item list.
        totalNonCartItems = analysis.items.size() + 1;
        if (analysis.services != null)
            totalNonCartItems += analysis.services.size();
        if (analysis.coupon != null) {
            totalNonCartItems++;
        }
        this.isForReservation = isForReservation;
    }

    public ShoppingCartViewAdapter(ArrayList<ShoppingCartItem> items, ArrayList<ShoppingCartBundle> bundles,
                                   Context context, boolean isForReservation) {
        // The analysis fields stay null here, and this mode is recognised in isForCartScreen by
        // both lists being non-null.
        mCartItems = items;
        mCartBundles = bundles;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //Inflate the layout, initialize the View Holder
        if (viewType == CART_TOTAL_ROW_TYPE || viewType == ANALYSIS_TOTAL_ROW_TYPE) {
            // Both total types share one layout; they differ only in how the row is bound.
            View view = mInflater.inflate(R.layout.cart_total_row, parent, false);
            return new TotalViewHolder(view);
        }
        if (viewType == ANALYSIS_SERVICE_ROW_TYPE) {
            View view = mInflater.inflate(R.layout.service_row, parent, false);
            return new ServiceViewHolder(view);
        }
        if (viewType == COUPON_ROW_TYPE) {
            View view = mInflater.inflate(R.layout.coupon_row, parent, false);
            return new CouponViewHolder(view);
        }

        // Fallback for CART_ROW_TYPE and ANALYSIS_ITEM_ROW_TYPE alike, which is why both bind
        // methods take a ShoppingCartViewHolder.
        View view = mInflater.inflate(R.layout.cart_row, parent, false);
        return new ShoppingCartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        //Assign the list items a value
        if (getItemViewType(position) == CART_ROW_TYPE) {
            setDataToCartView(position, ((ShoppingCartViewHolder) holder));
        } else if (getItemViewType(position) == CART_TOTAL_ROW_TYPE) {
            setDataToCartTotalView(((TotalViewHolder) holder));
        } else if (getItemViewType(position) == ANALYSIS_ITEM_ROW_TYPE) {
            // The position indexes the item list directly, because item rows always occupy the
            // first positions in analysis mode.
            setDataToCartView(mAnalysisItemList.get(position), ((ShoppingCartViewHolder) holder));
        } else if (getItemViewType(position) == ANALYSIS_SERVICE_ROW_TYPE) {
            // Service rows follow the items, so the item count is subtracted: with 3 items,
            // position 4 maps to service index 1.
            setDataToServiceView(mAnalysisServiceList.get(position-mAnalysisItemList.size()),
                    ((ServiceViewHolder) holder));
        } else if (getItemViewType(position) == ANALYSIS_TOTAL_ROW_TYPE) {
            setDataToAnalysisTotalView(mAnalysis, ((TotalViewHolder) holder));
        } else if (getItemViewType(position) == COUPON_ROW_TYPE) {
            setDataToCouponView(mAnalysis.coupon, ((CouponViewHolder) holder));
        }
    }

    private Boolean isForCartScreen() {
        // The analysis constructor never sets these lists, so this is true only for an adapter
        // built with the cart constructor.
        return (mCartBundles != null && mCartItems != null);
    }

    @Override
    public int getItemCount() {
        if (isForCartScreen()) {
            // One row per cart item plus the total row, so an empty cart still shows a total.
            return mCartItems.size() + 1;
        }
        return totalNonCartItems;
    }

    @Override
    public int getItemViewType(int position) {
        // the total row is always the last one; the coupon row, if any, comes right before it
        if (isForCartScreen()) {
            if (position == mCartItems.size()) {
                return CART_TOTAL_ROW_TYPE;
            }
            return CART_ROW_TYPE;
        }
        // The checks run from the end of the list: total first, then the coupon slot, then items.
        // With 7 rows and a coupon, position 6 is the total and 5 the coupon.
        if (position == totalNonCartItems -1) {
            return ANALYSIS_TOTAL_ROW_TYPE;
        }
        // Without a coupon, the position just before the total falls through to the item or
        // service checks below.
        if (position == totalNonCartItems -2 && mAnalysis.coupon != null) {
            return COUPON_ROW_TYPE;
        }
        if (position < mAnalysisItemList.size()) {
            return ANALYSIS_ITEM_ROW_TYPE;
        }
        // Whatever lies after the items and before the coupon or total rows.
        return ANALYSIS_SERVICE_ROW_TYPE;
    }

    /**
     * View Holder
     */
    public class ShoppingCartViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final TextView tvName;
        private final TextView tvQuantity;
        private final TextView tvDescription;
        private final TextView tvPrice;
        private final TextView tvBundleName;
        private final ImageView ivDelete;

        public ShoppingCartViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.cart_row_name_tv);
            tvQuantity = (TextView) v.findViewById(R.id.cart_row_quantity_tv);
            tvDescription = (TextView) v.findViewById(R.id.cart_row_description_tv);
            tvPrice = (TextView) v.findViewById(R.id.cart_row_price_tv);
            tvBundleName = (TextView) v.findViewById(R.id.cart_row_bundle_name_tv);
            ivDelete = (ImageView) v.findViewById(R.id.cart_row_delete_iv);
            // The icon is wired only if the inflated layout contains it.
            if (ivDelete != null) {
                ivDelete.setOnClickListener(this);
            }

        }

        @Override
        public void onClick(View v) {
            // The clicked icon's tag holds the adapter position stored in setDataToCartView; it is
            // turned into that cart item's assetId for the callback.
            if (deleteListener != null) {
                deleteListener.onItemDelete(mCartItems.get((int) v.getTag()).assetId);
            }
        }
    }

    public static class ServiceViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvName;
        private final TextView tvPrice;
        private final TextView tvQuantity;

        public ServiceViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.service_row_name_tv);
            tvPrice = (TextView) v.findViewById(R.id.service_row_price_tv);
            tvQuantity = (TextView) v.findViewById(R.id.service_row_quantity_tv);
        }
    }

    public class CouponViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final TextView tvName;
        private final TextView tvInfo;
        private final TextView tvDiscount;

        /**
         * Caches the three text views that setDataToCouponView fills.
         */
        public CouponViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.coupon_row_name_tv);
            tvInfo = (TextView) v.findViewById(R.id.coupon_row_info_tv);
            tvDiscount = (TextView) v.findViewById(R.id.coupon_row_discount_tv);
        }

        @Override
        public void onClick(View v) {
            if (deleteListener != null) {
                deleteListener.onItemDelete(mCartItems.get((int) v.getTag()).assetId);
            }
        }
    }

    /**
     * Holds the credit and charged parent layouts so that cart mode can hide the price breakdown
     * that analysis mode fills in.
     */
    public static class TotalViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvCreditsTotal;
        private final TextView tvChargedTotal;
        private final TextView tvChargedTotalPrompt;
        private final TextView tvTotal;
        private final LinearLayout ltCreditsParent;
        private final LinearLayout ltChargedParent;

        public TotalViewHolder(View v) {
            super(v);
            tvCreditsTotal = (TextView) v.findViewById(R.id.cart_total_row_credit_tv);
            tvChargedTotal = (TextView) v.findViewById(R.id.cart_total_row_charged_tv);
            tvChargedTotalPrompt = (TextView) v.findViewById(R.id.cart_total_row_charged_prompt_tv);
            tvTotal = (TextView) v.findViewById(R.id.cart_total_row_total_tv);
            ltCreditsParent = (LinearLayout) v.findViewById(R.id.cart_total_row_credit_parent);
            ltChargedParent = (LinearLayout) v.findViewById(R.id.cart_total_row_charged_parent);
        }
    }

    /**
     * Binds one cart row by position: the name with its number, the optional benefits text, and a
     * price that includes any bundle matched to the item.
     */
    private void setDataToCartView(int pos, ShoppingCartViewHolder cartViewHolder) {

        ShoppingCartItem item = mCartItems.get(pos);

        // Stores the position so the holder's onClick can find the cart item to delete.
        cartViewHolder.ivDelete.setTag(pos);
        cartViewHolder.tvQuantity.setVisibility(View.GONE);
        // Shows the name followed by the item number in brackets, for example "Sunbed (12)".
        cartViewHolder.tvName.setText(item.name + " ("+item.number+")");
        if (item.benefits != null && !item.benefits.isEmpty()) {
            cartViewHolder.tvDescription.setVisibility(View.VISIBLE);
            cartViewHolder.tvDescription.setText(item.benefits);
        } else {
            // Visibility is set on both branches, so a recycled row never keeps the description
            // state of a previous item.
            cartViewHolder.tvDescription.setVisibility(View.GONE);
        }

        // look for bundle for this item
        ShoppingCartBundle bundle = null;
        // Linear search over all bundles; the first bundle whose AssetId equals the item's assetId
        // wins.
        for (ShoppingCartBundle b : mCartBundles) {
            if (item.assetId.equals(b.AssetId)) {
                bundle = b;
                break;
            }
        }

        if (bundle != null ) {
            // bundle price is added to the item price
            cartViewHolder.tvBundleName.setVisibility(View.VISIBLE);
            cartViewHolder.tvBundleName.setText("+ " + bundle.Name);
            // The bundle price is added before formatting: a 5 bundle on a 20 item formats the sum
            // 25.
            cartViewHolder.tvPrice.setText(FormatHelper.formatPrice(bundle.Price + item.itemPrice) + "€");
        } else {
            cartViewHolder.tvBundleName.setVisibility(View.GONE);
            cartViewHolder.tvPrice.setText(FormatHelper.formatPrice(item.itemPrice) + "€");
        }
    }

    private void setDataToCartView(ReservationAnalysisItem analysisItem, ShoppingCartViewHolder cartViewHolder) {
        // Analysis rows offer no delete action.
        cartViewHolder.ivDelete.setVisibility(View.GONE);

        StringBuilder numbers = new StringBuilder();
        // Joins the names, each followed by a comma; the last comma is removed below, so ["A1",
        // "A2"] shows as "A1,A2" inside the brackets.
        for (String name : analysisItem.itemNames) {
            numbers.append(name);
            numbers.append(",");
        }
        cartViewHolder.tvName.setText(analysisItem.itemDisplayName + " ("+numbers.deleteCharAt(numbers.length()-1).toString()+")");

        if (analysisItem.benefits != null && !analysisItem.benefits.isEmpty()) {
            cartViewHolder.tvDescription.setVisibility(View.VISIBLE);
            cartViewHolder.tvDescription.setText(analysisItem.benefits);
        } else {
            cartViewHolder.tvDescription.setVisibility(View.GONE);
        }

        // Unlike cart mode, no bundle price is added here; the row shows the item's totalItemPrice
        // exactly as the analysis gives it.
        cartViewHolder.tvPrice.setText(FormatHelper.formatPrice(analysisItem.totalItemPrice) + "€");
        cartViewHolder.tvQuantity.setText(String.valueOf(analysisItem.quantity));
        if (analysisItem.bundle != null) {
            cartViewHolder.tvBundleName.setVisibility(View.VISIBLE);
            cartViewHolder.tvBundleName.setText("+ " + analysisItem.bundle.name);
        } else {
            cartViewHolder.tvBundleName.setVisibility(View.GONE);
        }
    }

    private void setDataToCouponView(Coupon coupon, CouponViewHolder couponViewHolder) {
        // Called only for COUPON_ROW_TYPE, which getItemViewType returns only when the analysis
        // has a coupon, so coupon is non-null here.
        couponViewHolder.tvName.setText(coupon.name);
        couponViewHolder.tvInfo.setText(coupon.info);
        couponViewHolder.tvDiscount.setText(FormatHelper.formatPrice(coupon.discount) + "€");
    }

    private void setDataToCartTotalView(TotalViewHolder cartTotalViewHolder) {
        // the cart screen shows no price breakdown
        cartTotalViewHolder.ltCreditsParent.setVisibility(View.GONE);
        cartTotalViewHolder.ltChargedParent.setVisibility(View.GONE);
        // The total comes from the cart held by Caldetra.preferenceHelper rather than being summed
        // from mCartItems.
        cartTotalViewHolder.tvTotal.setText(FormatHelper.formatPrice(Caldetra.preferenceHelper.getCart().totalPrice) + "€");
    }

    /**
     * Fills the overall total, the charged amount and the amount taken from credits, each directly
     * from the analysis.
     */
    private void setDataToAnalysisTotalView(ReservationAnalysis analysis, TotalViewHolder cartTotalViewHolder) {
        //set total
        cartTotalViewHolder.tvTotal.setText(FormatHelper.formatPrice(analysis.totalPrice) + "€");
        //set charged (real price)
        cartTotalViewHolder.tvChargedTotal.setText(FormatHelper.formatPrice(analysis.amountCharged) + "€");
        //set amount taken from credits
        cartTotalViewHolder.tvCreditsTotal.setText(FormatHelper.formatPrice(analysis.amountFromCredit) + "€");
        // The prompt wording follows the reservation flag passed to the analysis constructor.
        if (isForReservation) {
            cartTotalViewHolder.tvChargedTotalPrompt.setText(R.string.Amount_to_be_Charged);
        } else {
            cartTotalViewHolder.tvChargedTotalPrompt.setText(R.string.Amount_Charged);
        }
    }

    private void setDataToServiceView(ReservationAnalysisService analysisService, ServiceViewHolder serviceViewHolder) {

        // Shows the service's totalServicePrice as given, with its quantity and name beside it.
        serviceViewHolder.tvPrice.setText(FormatHelper.formatPrice(analysisService.totalServicePrice) + "€");
        serviceViewHolder.tvQuantity.setText(String.valueOf(analysisService.quantity));
        serviceViewHolder.tvName.setText(analysisService.serviceName);
    }
}
