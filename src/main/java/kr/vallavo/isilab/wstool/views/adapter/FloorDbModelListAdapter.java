/*
 * Binds each FloorSurveyed entry to a list row that shows its description, name, floor number with
 * a floor suffix, and a sentence giving total and collected survey path counts. Rows are recycled
 * when the list view hands one back, and each row's text views are filled from the list kept at
 * construction.
 */
package kr.vallavo.isilab.wstool.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import kr.vallavo.isilab.wstool.database.models.FloorSurveyed;
import kr.vallavo.isilab.wstool_v2.R;

public class FloorDbModelListAdapter extends ArrayAdapter<FloorSurveyed> {

	private List<FloorSurveyed> listFloorDbModels;

	public FloorDbModelListAdapter(Context context, int textViewResourceId,
			List<FloorSurveyed> objects) {
		super(context, textViewResourceId, objects);
		// getView reads from this reference rather than through getItem, so it must be the same
		// list the adapter was built with.
		this.listFloorDbModels = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row already has the right layout and only needs new text; a new row is
		// inflated without a parent.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.layout_row_list_floor_db_model, null);
		}

		// The position must be within the list; the list view asks only for positions below the
		// adapter count.
		FloorSurveyed floorDbModel = listFloorDbModels.get(position);

		TextView tv_area = (TextView) v
				.findViewById(R.id.tv_of_lv_floor_db_model_for_area);
		TextView tv_bulding = (TextView) v
				.findViewById(R.id.tv_of_lv_floor_db_model_for_building);
		TextView tv_floor = (TextView) v
				.findViewById(R.id.tv_of_lv_floor_db_model_for_floor);
		TextView tv_collection_info = (TextView) v
				.findViewById(R.id.tv_of_lv_floor_db_model_for_collection_info);

		tv_area.setText(floorDbModel.getDescription());
		tv_bulding.setText(floorDbModel.getName());
		// The floor number is followed by a floor suffix, so floor 3 shows as "3층".
		tv_floor.setText(floorDbModel.getFloorNumber() + "층");
		tv_collection_info.setText("총 "
				+ floorDbModel.getPathCount() + "개의 survey path 중 " +
				floorDbModel.getCollectedPathCount() + "개 를 수집하였습니다.");

		return v;
	}

	/**
	 * Returns the live list, so changes made through it show up in later getView calls.
	 */
	public List<FloorSurveyed> getListFloorDbModels() {
		return listFloorDbModels;
	}
}
