/*
 * Builds the forum side menu: a radio group whose selection picks a forum id and title, packs them
 * into arguments and hands a new content fragment to the hosting ForumActivity. The "-1" choice
 * opens a ForumHomeFragment, and every other choice opens a ForumColumnFragment; both receive the
 * same "fid" and "title" keys.
 */
package com.velvalia.net;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

public class ForumMenuFragment extends Fragment {
	RadioGroup rg;
	View forumMenu;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		forumMenu = inflater.inflate(R.layout.forum_menu_fragment, container, false);
		rg = (RadioGroup) forumMenu.findViewById(R.id.rg_forum_menu);
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Bundle args = new Bundle();
				// Reads the checked id from rg rather than checkedId; any id not listed here
				// leaves args empty.
				switch (rg.getCheckedRadioButtonId()) {
				case R.id.rb_forum_menu_chashe:
					args.putString("fid", "-1");
					args.putString("title", "茶社");
					break;
				case R.id.rb_forum_menu_daiban:
					args.putString("fid", "73");
					args.putString("title", "代办天地");
					break;
				case R.id.rb_forum_menu_zatan:
					args.putString("fid", "42");
					args.putString("title", "绿果杂谈");
					break;
				case R.id.rb_forum_menu_chuangye:
					args.putString("fid", "58");
					args.putString("title", "农业创业");
					break;
				case R.id.rb_forum_menu_chandi:
					args.putString("fid", "34");
					args.putString("title", "产地风采");
					break;
				case R.id.rb_forum_menu_hezuoshe:
					args.putString("fid", "45");
					args.putString("title", "农业合作社");
					break;
				case R.id.rb_forum_menu_zhongzhi:
					args.putString("fid", "118");
					args.putString("title", "种植论坛");
					break;
				case R.id.rb_forum_menu_shucai:
					args.putString("fid", "77");
					args.putString("title", "蔬菜");
					break;
				case R.id.rb_forum_menu_shuiguo:
					args.putString("fid", "76");
					args.putString("title", "水果");
					break;
				case R.id.rb_forum_menu_xumu:
					args.putString("fid", "79");
					args.putString("title", "畜牧");
					break;
				case R.id.rb_forum_menu_liangyou:
					args.putString("fid", "78");
					args.putString("title", "粮油/饲料");
					break;
				case R.id.rb_forum_menu_shuichan:
					args.putString("fid", "80");
					args.putString("title", "水产渔业");
					break;
				case R.id.rb_forum_menu_zhongzi:
					args.putString("fid", "82");
					args.putString("title", "种子种苗");
					break;
				case R.id.rb_forum_menu_cunweihui:
					args.putString("fid", "19");
					args.putString("title", "绿果村委会");
					break;
				case R.id.rb_forum_menu_weigui:
					args.putString("fid", "164");
					args.putString("title", "违规信息");
					break;
				case R.id.rb_forum_menu_tongxunyuan:
					args.putString("fid", "62");
					args.putString("title", "绿果通讯员");
					break;
				case R.id.rb_forum_menu_yijian:
					args.putString("fid", "69");
					args.putString("title", "意见与反馈");
					break;
				}
				
				Fragment fragment;
				// Only the button mapped to fid "-1" gets ForumHomeFragment, which reads fid and
				// title from these arguments when its view is created.
				if (rg.getCheckedRadioButtonId() == R.id.rb_forum_menu_chashe) {
					fragment = new ForumHomeFragment();
				} else {
					fragment = new ForumColumnFragment();
				}
				// Arguments are attached before the fragment is handed over, so they are in place
				// when its view is created.
				fragment.setArguments(args);
				switchFragment(fragment);
			}
		});
		
		return forumMenu;
	}
	
	private void switchFragment(Fragment fragment) {
		// getActivity() is null once the fragment is detached, and then the switch is skipped;
		// otherwise the host must be a ForumActivity or the cast throws.
		if (getActivity() != null) {
			ForumActivity fca = (ForumActivity) getActivity();
			fca.switchContent(fragment);
		}
	}
}
