/*
 * Renders ContactUsItem rows with a name, a detail and an icon chosen by the item's resource id.
 * getView is overridden, so rows are always inflated from contact_us_row rather than from the
 * layout id passed to the superclass. Recycled row views are reused, which is why every field is
 * reset on each call.
 */
package com.briretix.mobile.contact;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretix.mobile.R;

class ContactUsAdapter extends ArrayAdapter<ContactUsItem> {

    /**
     * The layout id only reaches ArrayAdapter; items are supplied later through addAll.
     */
    ContactUsAdapter(Context ctx, @LayoutRes int textViewResourceId) {
        super(ctx, textViewResourceId);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        // A recycled row still holds the texts and icon of its previous item, so each field below
        // is set again rather than assumed blank.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.contact_us_row, parent, false);
        }

        ContactUsItem item = getItem(position);

        // If there is no item, the row is returned with whatever content it already had.
        if (item != null) {
            TextView itemNameTextView = view.findViewById(R.id.itemName);
            ImageView itemImage = view.findViewById(R.id.itemImage);
            TextView itemDetailTextView = view.findViewById(R.id.itemDetail);

            String itemName = item.getItemName();
            String itemDetail = item.getDetail();
            int resourceId = item.getResourceId();

            if (itemNameTextView != null) {
                itemNameTextView.setText(itemName);
            }
            if (itemImage != null) {
                // Visibility is reset because a recycled row may have had its image hidden by the
                // default branch below.
                itemImage.setVisibility(View.VISIBLE);
            }
            if (itemDetailTextView != null) {
                itemDetailTextView.setText(itemDetail);
            }

            if (itemImage != null) {
                // Keys on the same name resource id that ContactUsClickListener switches on. An
                // unlisted id hides the icon with INVISIBLE, so the row keeps the space the image
                // would take.
                switch (resourceId) {
                case R.string.contactCompanyName:
                    itemImage.setImageResource(R.mipmap.icon);
                    break;
                case R.string.contactCompanyPhone:
                    itemImage.setImageResource(R.drawable.stat_sys_speakerphone);
                    break;
                case R.string.contactCompanyEmail:
                    itemImage.setImageResource(R.drawable.sym_action_email);
                    break;
                case R.string.contactCompanyTwitter:
                    itemImage.setImageResource(R.drawable.twitter);
                    break;
                case R.string.contactCompanyFacebook:
                    itemImage.setImageResource(R.drawable.facebook);
                    break;
                case R.string.contactCompanyLinkedin:
                    itemImage.setImageResource(R.drawable.linkedin);
                    break;
                default:
                    itemImage.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }

        return view;
    }
}
