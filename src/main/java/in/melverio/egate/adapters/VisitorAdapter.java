/*
 * Shows Visitor records as list rows, using the same recycled-row and ViewHolder pattern. The time
 * shown is the in-time, or the out-time once the status is "out". hasOverstayed measures the visit
 * against one hour, and the time is coloured as a warning when it runs longer. Photo, name,
 * category, status and units are filled from the visitor on every bind.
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
import in.melverio.egate.data.Visitor;
import in.melverio.egate.utils.Utils;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class VisitorAdapter extends ArrayAdapter<Visitor> {

    private LayoutInflater inflater;

    public VisitorAdapter(Context context, List<Visitor> visitorList) {
        super(context, 0, visitorList);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_visitor, parent, false);
            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        Visitor visitor = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.setValues(visitor);

        return convertView;
    }

    public class ViewHolder {
        public final View mView;
        public final ImageView mImage;
        public final TextView mName;
        public final TextView mCategory;
        public final TextView mStatus;
        public final TextView mTime;
        public final TextView mUnits;

        public ViewHolder(View view) {
            mView = view;
            mImage = (ImageView) view.findViewById(R.id.image);
            mName = (TextView) view.findViewById(R.id.name);
            mCategory = (TextView) view.findViewById(R.id.category);
            mStatus = (TextView) view.findViewById(R.id.status);
            mTime = (TextView) view.findViewById(R.id.time);
            mUnits = (TextView) view.findViewById(R.id.units);
        }

        /**
         * Relative and Friend visitors, matched ignoring case, never overstay. For others the span
         * is now minus in-time, or out-time minus in-time once checked out, and it must exceed
         * 3,600,000 ms. Example: in at 10:00 and out at 11:30 gives 5,400,000 ms, so true. Still
         * inside after 45 minutes gives 2,700,000 ms, so false. Exactly one hour is false because
         * the test is strict. category and the in-time must be non-null here.
         */
        public boolean hasOverstayed(Visitor visitor)
        {
            if (visitor.category.equalsIgnoreCase("Relative") ||
                visitor.category.equalsIgnoreCase("Friend"))
                return false;
            long diffMsec = (new DateTime()).getMillis() - visitor.getInTime().getMillis();
            // The status test is case-sensitive: only the exact string "out" switches to the
            // out-time.
            if ("out".equals(visitor.getStatus()))
                diffMsec =  visitor.getOutTime().getMillis() - visitor.getInTime().getMillis();
            return diffMsec > (60 * 60 * 1000);     // 1 hour
        }

        public void setValues(Visitor visitor)
        {
            if (StringUtils.isNotBlank(visitor.photoUrl)) {
                Picasso.with(mImage.getContext()).load(visitor.photoUrl).
                        transform(new RoundedCornersTransformation(10, 5)).
                        into(mImage);
            } else {
                // Exactly "F" picks the female icon; any other gender, including null, picks the
                // male one.
                int drawable_resource_id = "F".equals(visitor.getGender()) ? R.drawable.female_100_icons8 : R.drawable.male_100_icons8;
                Picasso.with(mImage.getContext()).load(drawable_resource_id).
                        transform(new RoundedCornersTransformation(5, 5)).
                        into(mImage);
            }
            // The name is capped at 15 characters, including the "..." when it is cut.
            mName.setText(StringUtils.abbreviate(visitor.getName(), 15));
            mCategory.setText(visitor.category);
            mStatus.setText(visitor.getStatusDisplay());
            DateTime dateTime = visitor.getInTime();
            // The time shown is the same end point hasOverstayed measures to, so the colour and
            // the text agree.
            if ("out".equals(visitor.getStatus())) dateTime = visitor.getOutTime();
            // The colour is set in both branches because a recycled row would otherwise keep a
            // previous visitor's warning colour.
            if (hasOverstayed(visitor)) {
                mTime.setTextColor(mView.getContext().getResources().getColor(R.color.warning_color));
            } else {
                mTime.setTextColor(mView.getContext().getResources().getColor(R.color.default_time_color));
            }
            mTime.setText(Utils.dateTimeStr(dateTime));
            mUnits.setText(Utils.unitsDisplay(visitor.unitFor, visitor.unitNames));
        }
    }
}
