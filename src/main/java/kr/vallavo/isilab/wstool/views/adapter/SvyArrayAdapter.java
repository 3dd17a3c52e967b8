/*
 * Shows Floor entries in the same row layout as the surveyed-floor list, filling description, name
 * and floor number, and takes the collection-info text out of each row. Rows are recycled when the
 * list view hands one back.
 */
package kr.vallavo.isilab.wstool.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool_v2.R;

public class SvyArrayAdapter extends ArrayAdapter<Floor> {

	private List<Floor> listSurveys;

	public SvyArrayAdapter(Context context, int textViewResourceId,
			List<Floor> objects) {
		super(context, textViewResourceId, objects);
		this.listSurveys = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.layout_row_list_floor_db_model, null);
		}

		Floor floor = listSurveys.get(position);

		TextView tv_area = (TextView) v
				.findViewById(R.id.tv_of_lv_floor_db_model_for_area);
		TextView tv_bulding = (TextView) v
				.findViewById(R.id.tv_of_lv_floor_db_model_for_building);
		TextView tv_floor = (TextView) v
				.findViewById(R.id.tv_of_lv_floor_db_model_for_floor);
		
		// Casting the row to LinearLayout assumes that this is the root type of that row layout.
		LinearLayout llInclude = (LinearLayout) v;
		// exclude 시켜버린다.
		View tv_exclusive_info = v
				.findViewById(R.id.tv_of_lv_floor_db_model_for_collection_info);
		// Rows this adapter recycles have already lost the collection-info view, so it is removed
		// only from newly inflated rows.
		llInclude.removeView(tv_exclusive_info);

		tv_area.setText(floor.getDescription());
		tv_bulding.setText(floor.getName());
		// Floor 3 shows as "3층", the same format as the surveyed-floor list.
		tv_floor.setText(floor.getFloorNumber() + "층");

		return v;
	}
}
