/*
 * Shows the news category menu and swaps the content pane whenever the checked button changes. The
 * home button gets a new NewsHomeFragment. Any other button gets a NewsOtherFragment whose
 * arguments carry the checked button id under typeid. Both fragments are passed to
 * NewsActivity.switchContent.
 */
package com.velvalia.net;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

public class NewsMenuFragment extends Fragment implements RadioGroup.OnCheckedChangeListener{

	RadioGroup rg;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View menuView = inflater.inflate(R.layout.news_menu_fragment, null);
		
		rg = (RadioGroup) menuView.findViewById(R.id.rg_news_menu);
		rg.setOnCheckedChangeListener(this);
		
		return menuView;
	}
	
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(rg.getCheckedRadioButtonId() == R.id.rb_news_menu_shouye){
			NewsHomeFragment content = new NewsHomeFragment();
			switchFragment(content);
		}else{
			NewsOtherFragment content = new NewsOtherFragment();
			Bundle bundle = new Bundle();
			// The raw view id is passed, and NewsOtherFragment maps it to a server category and a
			// title.
			bundle.putInt("typeid", rg.getCheckedRadioButtonId());
			content.setArguments(bundle);
			switchFragment(content);
		}
	}
	
	/**
	 * 切换Fragment
	 * @param fragment
	 */
	private void switchFragment(Fragment fragment){
		// Skips the switch while the fragment is detached, since there is then no activity to hand
		// the fragment to.
		if(getActivity() == null){
			return;
		}
		NewsActivity fca = (NewsActivity)getActivity();
		fca.switchContent(fragment);
	}

}
