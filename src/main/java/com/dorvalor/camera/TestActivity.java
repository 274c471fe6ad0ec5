/*
 * Shows a list that has a header and no rows, plus a button that moves focus to a text field and
 * opens the soft keyboard.
 */
package com.dorvalor.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvalor.camera.util.ActivityHelper;

import java.util.ArrayList;

public class TestActivity extends Activity {
	private ListView listView;

	private View headerView;

	private Button testButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		 
		listView = (ListView) findViewById(R.id.body_lv);
		 // Inflating with the list as parent, but without attaching, gives the header the list's
		 // layout params without adding it twice.
		 headerView = LayoutInflater.from(this).inflate(R.layout.a_test, listView, false);

		// 添加头部的时候必须在setAdapter()前，否则将添加失败，当然如果你不需要给listView添加头部，那么就不用理会这个问题
        listView.addHeaderView(headerView);

        MyAdapter adapter = new MyAdapter();
        // An empty list leaves only the header visible.
        adapter.setDataList(new ArrayList<String>());
        listView.setAdapter(adapter);
        
        testButton = (Button) this.findViewById(R.id.btn_test);
        inputEdit = (EditText) this.findViewById(R.id.edit_test);
        // Keeps the keyboard hidden when the screen opens; it only appears after the button is
        // pressed.
        ActivityHelper.hideInputKeyboard(getApplicationContext(),
                inputEdit);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Makes the field focusable and moves focus onto it before showing the keyboard,
				// so typed input lands in this field.
				inputEdit.clearFocus();
				inputEdit.setFocusable(true);
				inputEdit.setFocusableInTouchMode(true);
				inputEdit.requestFocus();
				ActivityHelper.showInputKeyboard(getApplicationContext(),
		                inputEdit);			}
		});
		 
	}
	
	/**
	 * Each row inflates a new layout and ignores both convertView and the string at its position.
	 * The item count still follows dataList.
	 */
	class MyAdapter extends BaseAdapter{

		 	ArrayList<String> dataList = new ArrayList<String>();

		    @Override
		    public int getCount() {
		        return dataList.size();
		    }

		    @Override
		    public Object getItem(int position) {
		        return dataList.get(position);
		    }

		    @Override
		    public long getItemId(int position) {
		        return position;
		    }

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {

		        return LayoutInflater.from(TestActivity.this).inflate(R.layout.a_atest, null, false);
		    }
		    
		    /**
		     * Replaces the backing list and tells the list view to redraw.
		     */
		    public void setDataList(ArrayList<String> dataList) {
		        this.dataList = dataList;
		        this.notifyDataSetChanged();
		    }
	}

	/**
	 * Assigned in onCreate and read by the button's click listener.
	 */
	EditText inputEdit;
}
