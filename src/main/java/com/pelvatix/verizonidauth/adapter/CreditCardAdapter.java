/*
 * ListView adapter that shows each card model as a row with its redacted number, its month/year
 * expiry and an optional base64 logo, and gives the primary card a left-border background. getView
 * reuses recycled rows through a ViewHolder kept in the row's tag. Because rows are reused, each
 * bound property has to be set again on every call, which is why the logo is cleared and both
 * background branches are written out.
 */
package com.pelvatix.verizonidauth.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.model.CCardModel;
import com.pelvatix.verizonidauth.utils.Utils;

import java.util.ArrayList;

public class CreditCardAdapter extends ArrayAdapter<CCardModel> implements View.OnClickListener {

    private Context mContext;
    /**
     * This is the same list given to ArrayAdapter, so changes to it appear after
     * notifyDataSetChanged.
     */
    private ArrayList<CCardModel> dataSet;
    private int lastPosition = -1;

    /**
     * Caches the three child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    private static class ViewHolder {
        TextView cardNumber;
        TextView cardExpiry;
        ImageView cardLogo;
    }

    public CreditCardAdapter(ArrayList<CCardModel> data, Context context) {
        // The layout id passed here is not used for rows, because the overridden getView inflates
        // its own layout.
        super(context, R.layout.fragment_credit_card_list, data);
        this.dataSet = data;
        this.mContext = context;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        CCardModel cardModel = getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CCardModel cardModel = getItem(position);
        ViewHolder viewHolder;
        final View result;
        // A new row is inflated and tagged only when no recycled view is supplied; otherwise the
        // holder is read back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.credit_card_list_view, parent, false);
            viewHolder.cardNumber = (TextView) convertView.findViewById(R.id.cardNumber);
            viewHolder.cardExpiry = (TextView) convertView.findViewById(R.id.cardExpiry);
            viewHolder.cardLogo = (ImageView) convertView.findViewById(R.id.cardlogo);
            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }
        lastPosition = position;
        viewHolder.cardNumber.setText(cardModel.getCardNumberRedacted());

        // Month and year are joined with a slash exactly as the model returns them, with no
        // padding or formatting applied here.
        String currentCardExpiry = cardModel.getExpiryMonth() + "/" + cardModel.getExpiryYear();
        cardModel.isPrimary();
        viewHolder.cardExpiry.setText(currentCardExpiry);
        // Cleared first, so a recycled row never keeps the logo of another card when this card has
        // none.
        viewHolder.cardLogo.setImageDrawable(null);
        // A null logo and an empty logo both skip decoding and leave the image cleared.
        if(cardModel.getLogo() != null ) {
            if(!cardModel.getLogo().isEmpty()){
                String base64LogoString = cardModel.getLogo();
                Bitmap imageBitmap = Utils.decodeBase64Bitmap(base64LogoString);
                viewHolder.cardLogo.setImageBitmap(imageBitmap);
            }
        }

        // Both branches set the background, so a recycled row that last showed a primary card
        // loses its border.
        if(cardModel.isPrimary()){
            result.setBackground(ContextCompat.getDrawable(this.mContext, R.drawable.left_border_tomato));
        } else {
            result.setBackground(null);
        }
        return result;
    }
}
