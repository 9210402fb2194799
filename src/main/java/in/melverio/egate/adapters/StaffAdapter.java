/*
 * Shows Staff records as list rows, with the same inflate-once, tag-held ViewHolder recycling as
 * the other adapters and no row actions. The holder loads a photo or a gender icon, shortens the
 * name and categories to fixed widths, and shows IN/OUT status, last seen time and the units from
 * Utils.unitsDisplay. Every field is written on each bind, so a recycled row never shows the
 * values of the staff member it held before.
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
import in.melverio.egate.data.Staff;
import in.melverio.egate.utils.Utils;

import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class StaffAdapter extends ArrayAdapter<Staff> {

    private LayoutInflater inflater;

    public StaffAdapter(Context context, List<Staff> staffList) {
        super(context, 0, staffList);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and given its holder only when the list has none to recycle.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_staff, parent, false);
            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        Staff staff = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.setValues(staff);

        return convertView;
    }

    public class ViewHolder {
        public final View mView;
        public final ImageView mImage;
        public final TextView mName;
        public final TextView mCategories;
        public final TextView mStatus;
        public final TextView mTime;
        public final TextView mUnits;

        public ViewHolder(View view) {
            mView = view;
            mImage = (ImageView) view.findViewById(R.id.image);
            mName = (TextView) view.findViewById(R.id.name);
            mCategories = (TextView) view.findViewById(R.id.categories);
            mStatus = (TextView) view.findViewById(R.id.status);
            mTime = (TextView) view.findViewById(R.id.time);
            mUnits = (TextView) view.findViewById(R.id.units);
        }

        public void setValues(Staff staff)
        {
            // photo
            if (StringUtils.isNotBlank(staff.photoUrl)) {
                Picasso.with(mImage.getContext()).load(staff.photoUrl).
                    transform(new RoundedCornersTransformation(5, 5)).
                    into(mImage);
            } else {
                int drawable_resource_id = "F".equals(staff.gender) ? R.drawable.female_100_icons8 : R.drawable.male_100_icons8;
                // Unlike the URL photo, the gender placeholder is loaded without the
                // rounded-corners transform; exactly "F" picks the female icon, and anything else
                // picks the male one.
                Picasso.with(mImage.getContext()).load(drawable_resource_id).into(mImage);
            }
            // name
            mName.setText(StringUtils.abbreviate(staff.name, 12));
            // categories
            String cat_str = StringUtils.join(staff.categories, ", ");
            // abbreviate caps the text at the given width including the "...". For example, "Cook,
            // Driver, Gardener" (22 chars) becomes "Cook, Driver, Gar...", and the name above is
            // capped the same way at 12.
            mCategories.setText(StringUtils.abbreviate(cat_str, 20));
            // status
            String status = staff.isIn == null ? "" : staff.isIn ? "IN" : "OUT";
            // isIn is a nullable Boolean, so three cases: null shows an empty status rather than
            // OUT, true shows "IN", false shows "OUT".
            mStatus.setText(status);
            // seen at
            DateTime dateTime = staff.seenAt;
            String date_str = dateTime == null ? "" : Utils.dateTimeStr(dateTime);
            // A missing seenAt clears the time text instead of leaving a recycled row's old time.
            mTime.setText(date_str);
            //units
            mUnits.setText(Utils.unitsDisplay(staff.unitFor, staff.unitNames));
        }

    }
}
