package com.syvitix.androidgvnu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: signs in through LoginActivity when no user is stored, then lists the app's
 * sections.
 */
public class MainActivity extends VKActivity {
	private static final int LOGIN_RESULT = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.sections)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openSection(position);
			}
		});
		setContentView(list);
		if (Global.uid == 0)
			startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOGIN_RESULT && resultCode != RESULT_OK)
			finish();
	}

	private void openSection(int position) {
		switch (position) {
		case 0: // Friends
			startActivity(new Intent(this, FriendsActivity.class));
			break;
		case 1: // Friend requests
			startActivity(new Intent(this, FriendsActivity.class).putExtra("requests", true));
			break;
		case 2: // News
			startActivity(new Intent(this, NewsActivity.class));
			break;
		}
	}
}
