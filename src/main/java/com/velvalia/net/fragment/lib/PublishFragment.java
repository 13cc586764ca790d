/*
 * Container fragment whose radio group swaps one of three publish fragments into a child
 * container. The first tab comes from the "position" argument, which can be 1, 2 or 3.
 */
package com.velvalia.net.fragment.lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.velvalia.net.PublishForumFragment;
import com.velvalia.net.PublishGongqiuFragment;
import com.velvalia.net.PublishNewsFragment;
import com.velvalia.net.R;

public class PublishFragment extends Fragment {

	private RadioGroup rg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_publish, null);
		rg = (RadioGroup) view.findViewById(R.id.rg_publish);

		// Registered before the initial check below, so that check fires this listener and loads
		// the first child fragment.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Fragment f = null;
				switch (rg.getCheckedRadioButtonId()) {
				case R.id.rb_publish_gongqiu:
					f = new PublishGongqiuFragment();
					break;
				case R.id.rb_publish_news:
					f = new PublishNewsFragment();
					break;
				case R.id.rb_publish_forum:
					f = new PublishForumFragment();
					break;
				}
				// The child fragment manager nests the publish fragments inside this fragment, and
				// replace drops the one shown before.
				FragmentManager fm = getChildFragmentManager();
				fm.beginTransaction()
						.replace(R.id.frame_publish_container, f).commit();
			}
		});

		// Arguments must be set before this view is created; a position other than 1, 2 or 3
		// checks nothing, so no child fragment is shown.
		int position = getArguments().getInt("position");

		if (1 == position)
			rg.check(R.id.rb_publish_gongqiu);
		else if (2 == position)
			rg.check(R.id.rb_publish_news);
		else if (3 == position)
			rg.check(R.id.rb_publish_forum);

		return view;
	}

}
