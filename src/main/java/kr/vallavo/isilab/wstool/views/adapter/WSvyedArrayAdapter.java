/*
 * Builds one list row per WSvyedInfo record, showing its path survey index counted from 1 and the
 * sample counts for eight sensor kinds: Wi-Fi, BLE, accelerometer, magnetometer, orientation,
 * gyroscope, gravity and pressure. A count of -1 shows as N/A, any other value as its number. Rows
 * are recycled when the list view hands one back.
 */
package kr.vallavo.isilab.wstool.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import kr.vallavo.isilab.wstool.database.models.WSvyedInfo;
import kr.vallavo.isilab.wstool_v2.R;

public class WSvyedArrayAdapter extends ArrayAdapter<WSvyedInfo> {

	private List<WSvyedInfo> lWsvyedInfo = null;
	/**
	 * Text shown in place of a count that is -1.
	 */
	private static final String NO_SUPPORT = "N/A";

	public WSvyedArrayAdapter(Context context, int resource,
			List<WSvyedInfo> objects) {

		super(context, resource, objects);

		// getView and getSize read from this same reference.
		this.lWsvyedInfo = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only new rows are inflated; a recycled row keeps its views and gets all nine texts
			// set again below.
			v = vi.inflate(R.layout.lay_row_col_info, null);
		}

		WSvyedInfo wsvyedInfo = lWsvyedInfo.get(position);

		// set layout index
		TextView tvIndexLabel = (TextView) v
				.findViewById(R.id.tv_lay_index);
		// The stored index starts at 0, so index 0 shows as INDEX_1.
		tvIndexLabel.setText("INDEX_" + (wsvyedInfo.getPathSurveyIndex() + 1)
				+ " 의 정보입니다.");

		// set layout wifi count
		if (wsvyedInfo.getCountWifi() != -1)
			((TextView) v.findViewById(R.id.tv_layout_wifi_count)).setText(""
					+ wsvyedInfo.getCountWifi());
		else
			((TextView) v.findViewById(R.id.tv_layout_wifi_count))
					.setText(NO_SUPPORT);

		// set layout ble count
		if (wsvyedInfo.getCountBle() != -1)
			((TextView) v.findViewById(R.id.tv_layout_ble_count)).setText(""
					+ wsvyedInfo.getCountBle());
		else
			((TextView) v.findViewById(R.id.tv_layout_ble_count))
					.setText(NO_SUPPORT);

		// set layout accel count
		if (wsvyedInfo.getCountAccel() != -1)
			((TextView) v.findViewById(R.id.tv_layout_accel_count))
					.setText("" + wsvyedInfo.getCountAccel());
		else
			((TextView) v.findViewById(R.id.tv_layout_accel_count))
					.setText(NO_SUPPORT);

		// set layout magne count
		if (wsvyedInfo.getCountMagne() != -1)
			((TextView) v.findViewById(R.id.tv_layout_magne_count))
					.setText("" + wsvyedInfo.getCountMagne());
		else
			((TextView) v.findViewById(R.id.tv_layout_magne_count))
					.setText(NO_SUPPORT);

		// set layout orien count
		if (wsvyedInfo.getCountOrien() != -1)
			((TextView) v.findViewById(R.id.tv_layout_orien_count))
					.setText("" + wsvyedInfo.getCountOrien());
		else
			((TextView) v.findViewById(R.id.tv_layout_orien_count))
					.setText(NO_SUPPORT);

		// set layout gyroscope count
		if (wsvyedInfo.getCountGyro() != -1)
			((TextView) v.findViewById(R.id.tv_layout_gyro_count))
					.setText("" + wsvyedInfo.getCountGyro());
		else
			((TextView) v.findViewById(R.id.tv_layout_gyro_count))
					.setText(NO_SUPPORT);

		// set layout gravity count
		if (wsvyedInfo.getCountGravi() != -1)
			((TextView) v.findViewById(R.id.tv_layout_gravi_count))
					.setText("" + wsvyedInfo.getCountGravi());
		else
			((TextView) v.findViewById(R.id.tv_layout_gravi_count))
					.setText(NO_SUPPORT);

		// set layout pressure count
		if (wsvyedInfo.getCountPress() != -1)
			((TextView) v.findViewById(R.id.tv_layout_press_count))
					.setText("" + wsvyedInfo.getCountPress());
		else
			((TextView) v.findViewById(R.id.tv_layout_press_count))
					.setText(NO_SUPPORT);

		// Every field is set on every call, so a recycled row keeps no text from the record it
		// showed before.
		return v;
	}
	
	/**
	 * Counts the list given at construction, so it matches the adapter count only while that list
	 * is the one the adapter holds.
	 */
	public int getSize(){
		return this.lWsvyedInfo.size();
	}
}
