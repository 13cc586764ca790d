/*
 * Checks a remote version.xml for a newer build and, if the user agrees, downloads the APK and
 * hands it to the installer. check runs readVersionXml on a worker thread, compares the parsed
 * code with the installed versionCode, and posts the outcome to the main thread through handler.
 * askUpdate and download build dialogs, so they only run from that posted step. readVersionXml
 * stores versionName and apkUrl in fields that askUpdate and download read later, so those two
 * rely on a successful check having run first.
 */
package com.velvalia.net.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.net.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 版本更新。服务器的 version.xml：
 * &lt;update&gt;&lt;version&gt;版本号&lt;/version&gt;&lt;name&gt;版本名&lt;/name&gt;&lt;url&gt;APK 地址&lt;/url&gt;&lt;/update&gt;
 * 版本号大于本应用的 versionCode 时询问是否更新，下载 APK（显示进度）后交给安装程序。
 */
public class UpdateVersionService {
	private String versionXmlUrl;
	private Context context;
	/**
	 * The handler is bound to the main looper, so worker threads can post UI work no matter which
	 * thread created this service.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private int versionCode;
	private String versionName, apkUrl;

	public UpdateVersionService(String versionXmlUrl, Context context) {
		this.versionXmlUrl = versionXmlUrl;
		this.context = context;
	}

	// 启动时检查：只在有新版本时提示
	public void checkUpdateAtStart() {
		check(false);
	}

	// 用户手动检查：已是最新或检查失败也告诉用户
	public void checkUpdate() {
		check(true);
	}

	private void check(final boolean tell) {
		new Thread() {
			@Override
			public void run() {
				String result;
				try {
					readVersionXml();
					int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					// A null result means a newer version exists; an equal or older one gives the
					// up-to-date message. For example, remote 5 against installed 4 asks to
					// update, while 4 against 4 does not.
					result = versionCode > current ? null : "已是最新版本";
				} catch (Exception e) {
					e.printStackTrace();
					// Network, XML and number-parse failures all end here, and the user sees a
					// toast only when tell is true.
					result = "检查更新失败";
				}
				final String msg = result;
				handler.post(new Runnable() {
					public void run() {
						if (msg == null) {
							askUpdate();
						} else if (tell) {
							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	private void readVersionXml() throws Exception {
		InputStream in = new URL(versionXmlUrl).openStream();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// Walks every event but reads only start tags named version, name or url. nextText
			// takes the element's text, and a repeated tag overwrites the earlier value.
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("version")) {
					versionCode = Integer.parseInt(parser.nextText().trim());
				} else if (parser.getName().equals("name")) {
					versionName = parser.nextText().trim();
				} else if (parser.getName().equals("url")) {
					apkUrl = parser.nextText().trim();
				}
			}
		} finally {
			// The finally block closes the stream even when parsing throws.
			in.close();
		}
	}

	private void askUpdate() {
		new AlertDialog.Builder(context).setTitle("软件更新")
				.setMessage("发现新版本 " + versionName + "，是否下载更新？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						download();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void download() {
		View view = LayoutInflater.from(context).inflate(R.layout.downloaddialog, null);
		final ProgressBar progress = (ProgressBar) view.findViewById(R.id.updateProgress);
		final TextView percent = (TextView) view.findViewById(R.id.percent);
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("正在下载新版本").setView(view)
				.setCancelable(false).show();
		new Thread() {
			@Override
			public void run() {
				File apk = null;
				try {
					URLConnection conn = new URL(apkUrl).openConnection();
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					// The file is named update.apk in the app's external files directory, so each
					// download replaces the previous one.
					apk = new File(context.getExternalFilesDir(null), "update.apk");
					FileOutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[8192];
					int count = 0;
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						count += n;
						// Uses long math so count * 100 cannot overflow an int; for example,
						// 3,000,000 of 6,000,000 bytes gives 50. An unknown length (-1) keeps the
						// bar at 0.
						final int p = length > 0 ? (int) (count * 100L / length) : 0;
						// Posts once per chunk of up to 8 KB, because the views may only be
						// touched on the main thread.
						handler.post(new Runnable() {
							public void run() {
								progress.setProgress(p);
								percent.setText(p + "%");
							}
						});
					}
					out.close();
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
					// A null file tells the main-thread step that the download failed.
					apk = null;
				}
				final File file = apk;
				handler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (file == null) {
							Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						// The new-task flag lets the installer start even when the context is not
						// an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});
			}
		}.start();
	}
}
