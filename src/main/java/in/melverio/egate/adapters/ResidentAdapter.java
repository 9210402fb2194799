/*
 * Shows Resident records as rows of a list view, and lets the host react when a row's call button
 * is tapped. getView inflates a row only when no recycled view is given, and keeps a ViewHolder in
 * the row's tag so the child views are looked up once per row view. Each bind hands the item to
 * the holder, which fills the photo, name, category, unit and intercom. The community read from
 * the account singleton at construction decides whether the call button shows. The listener passed
 * in receives the resident currently bound to the row.
 */
package in.melverio.egate.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.melverio.egate.R;
import in.melverio.egate.data.Account;
import in.melverio.egate.data.Community;
import in.melverio.egate.data.Resident;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.apache.commons.lang3.StringUtils;

public class ResidentAdapter extends ArrayAdapter<Resident> {

    private LayoutInflater inflater;
    /**
     * Read once in the constructor, so later changes to the account's current community are not
     * seen here; setValues dereferences it on every bind.
     */
    private Community curCommunity;
    /**
     * May be null, in which case call-button taps do nothing.
     */
    private ResidentActionListener residentActionListener;

    public ResidentAdapter(Context context, List<Resident> residentList, ResidentActionListener residentActionListener) {
        // Resource id 0 is passed because getView inflates its own layout, so the base class never
        // builds views itself.
        super(context, 0, residentList);
        inflater = LayoutInflater.from(context);
        curCommunity = Account.instance().getCurCommunity();
        this.residentActionListener = residentActionListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row inflates and builds a holder; a recycled row already carries its holder
        // in the tag, which the cast below relies on.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_resident, parent, false);
            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        Resident resident = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.setValues(resident);

        return convertView;
    }

    public interface ResidentActionListener {
        void onCallClick(Resident resident);
    }

    /**
     * Caches the row's child views and the resident last bound to it.
     */
    public class ViewHolder {
        public final View mView;
        public final ImageView mImage;
        public final ImageView mCall;
        public final TextView mName;
        public final TextView mCategory;
        public final TextView mUnit;
        public final TextView mIntercomLabel;
        public final TextView mIntercom;
        private Resident resident;

        public ViewHolder(View view) {
            mView = view;
            mImage = (ImageView) view.findViewById(R.id.image);
            mCall = (ImageView) view.findViewById(R.id.call);
            mName = (TextView) view.findViewById(R.id.name);
            mCategory = (TextView) view.findViewById(R.id.category);
            mUnit = (TextView) view.findViewById(R.id.unit);
            mIntercomLabel = (TextView) view.findViewById(R.id.intercom_label);
            mIntercom = (TextView) view.findViewById(R.id.intercom);

            // Registered once per row view; it reads the resident field at click time, so a
            // recycled row reports the resident it shows now, not the one it was built for.
            mCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (residentActionListener != null) {
                        residentActionListener.onCallClick(resident);
                    }
                }
            });
        }

        public void setValues(Resident resident)
        {
            // Stored first so the click listener sees this row's current resident.
            this.resident = resident;
            if (StringUtils.isNotBlank(resident.photoUrl)) {
                Picasso.with(mImage.getContext()).load(resident.photoUrl).
                        transform(new RoundedCornersTransformation(10, 5)).
                        into(mImage);
            } else {
                // Without a photo URL the icon follows gender: exactly "F" gives the female icon,
                // and anything else, including null, gives the male icon.
                int drawable_resource_id = "F".equals(resident.gender) ? R.drawable.female_100_icons8 : R.drawable.male_100_icons8;
                Picasso.with(mImage.getContext()).load(drawable_resource_id).
                        transform(new RoundedCornersTransformation(5, 5)).
                        into(mImage);
            }
            mName.setText(resident.name);
            mCategory.setText(resident.categoryDisplay());
            mUnit.setText(resident.unit);
            mIntercom.setText(resident.intercom);

            // hide intercom when none is set
            int visibility = StringUtils.isBlank(resident.intercom) ? View.INVISIBLE : View.VISIBLE;
            // Visibility is set on every bind, both ways, because a recycled row keeps the state
            // of its previous resident; INVISIBLE keeps the space so the row layout does not
            // shift.
            mIntercomLabel.setVisibility(visibility);
            mIntercom.setVisibility(visibility);

            // call button
            visibility = curCommunity.canCallResident() ? View.VISIBLE : View.GONE;
            // GONE frees the button's space entirely when the community does not allow calling
            // residents.
            mCall.setVisibility(visibility);
        }

    }
}
