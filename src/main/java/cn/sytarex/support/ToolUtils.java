/*
 * Builds ACTION_SEND share intents and tests whether a known share target is installed. The SHARE_
 * keys select a pair of package and activity constants. existsApp matches that pair against the
 * activities that accept an image send, and shareMsgSingle uses it to aim the intent straight at
 * that activity. shareMsg leaves the target open, and shareMsgWeibo always aims at the Weibo
 * composer. Each share method starts a chooser built from its intent.
 */
package cn.sytarex.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class ToolUtils {
	
	/**
	 * Share-target keys read by existsApp and shareMsgSingle; any other string selects no specific
	 * app.
	 */
	public static final String SHARE_QQ ="share_through_qq";
	public static final String SHARE_WEIXIN ="share_through_weixin";
	public static final String SHARE_WEIBO ="share_through_weibo";
	public static final String SHARE_MMS ="share_through_mms";
	public static final String SHARE_OTHERS ="share_through_others";
	
	public static final String PACKAGENAME_QQ = "com.tencent.mobileqq";
	public static final String PACKAGENAME_WEIXIN = "com.tencent.mm";
	public static final String PACKAGENAME_WEIBO= "com.sina.weibo";
	public static final String PACKAGENAME_MMS = "com.android.mms";
	
	public static final String ACTIVITYNAME_QQ ="com.tencent.mobileqq.activity.JumpActivity";
	public static final String ACTIVITYNAME_WEIXIN ="com.tencent.mm.ui.tools.ShareImgUI";
	public static final String ACTIVITYNAME_WEIBO ="com.sina.weibo.composerinde.ComposerDispatchActivity";
	public static final String ACTIVITYNAME_MMS ="com.android.mms.ui.ComposeMessageRouterActivity";//短信
	
	/**
	 * 默认分享外链
	 * @param context
	 * @param title
	 * @param msgTitle
	 * @param msgText
	 * @param imgPath
	 */
	public static void shareMsg(Context context, String title, String msgTitle, String msgText,
			String imgPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Falls back to plain text when the path is null, empty, missing or a directory; otherwise
		// it attaches the file as image/png through a file Uri.
		if (imgPath == null || imgPath.equals("")) {
			intent.setType("text/plain"); // 纯文本
		} else {
			File f = new File(imgPath);
			if (f != null && f.exists() && f.isFile()) {
				intent.setType("image/png");
				Uri u = Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			} else {
				intent.setType("text/plain"); // 纯文本
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, title));
	}
	
	/**
	 * 判断某个应用程序是否存在，QQ微信，短信，微薄都统一输出为图片格式
	 */
	public static boolean existsApp(Context context,String shareThrough) {
		boolean exists=true;
		String packageName=null;
		String activityName=null;
		// SHARE_OTHERS counts as available without any query; every other key starts from false
		// and needs an exact package and activity match.
		if(TextUtils.equals(shareThrough, SHARE_OTHERS)){
			packageName=null;
			activityName=null;
			exists=true;
		}else{
			packageName=null;
			activityName=null;
			exists=false;
			if(TextUtils.equals(shareThrough, SHARE_QQ)){
				packageName = PACKAGENAME_QQ;
				activityName = ACTIVITYNAME_QQ;
			}else if(TextUtils.equals(shareThrough, SHARE_WEIXIN)){
				packageName = PACKAGENAME_WEIXIN;
				activityName = ACTIVITYNAME_WEIXIN;
			}else if(TextUtils.equals(shareThrough, SHARE_WEIBO)){
				packageName = PACKAGENAME_WEIBO;
				activityName = ACTIVITYNAME_WEIBO;
			}else if(TextUtils.equals(shareThrough, SHARE_MMS)){
				packageName = PACKAGENAME_MMS;
				activityName =ACTIVITYNAME_MMS;
			}
			// The query lists handlers of an image/jpeg send. For example, SHARE_WEIXIN returns
			// true only if com.tencent.mm with ShareImgUI appears in that list. An unrecognized
			// key leaves both names null.
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
			    for (ResolveInfo info : resInfo) {
			    	String currentPackageName = info.activityInfo.packageName;
			    	String currentActivityName = info.activityInfo.name;
			        if(TextUtils.equals(packageName, currentPackageName)&&TextUtils.equals(activityName, currentActivityName)){
			        	return true;
			        }
			        // Each non-matching handler is printed to standard output before the next one
			        // is checked.
			        System.out.println("packageName: " + info.activityInfo.packageName
			                + "activityName: " + info.activityInfo.name);
			    }
			}
		}
		return exists;
	}
	
	/**
	 * 通过指定应用分享
	 * @param context
	 * @param title
	 * @param msgTitle
	 * @param msgText
	 * @param shareUri
	 * @param shareThrough
	 */

	public static void shareMsgSingle(Context context, String title, String msgTitle, String msgText,
			Uri shareUri,String shareThrough) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (shareUri == null ) {
			intent.setType("text/plain"); // 纯文本
		} else {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, shareUri);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		//直接跳转至指定应用界面
		if(TextUtils.equals(shareThrough, SHARE_QQ)){
			 intent.setClassName(PACKAGENAME_QQ,ACTIVITYNAME_QQ);
		}else if(TextUtils.equals(shareThrough, SHARE_WEIXIN)){
			 intent.setClassName(PACKAGENAME_WEIXIN,ACTIVITYNAME_WEIXIN);
		}else if(TextUtils.equals(shareThrough, SHARE_WEIBO)){
			 intent.setClassName(PACKAGENAME_WEIBO,ACTIVITYNAME_WEIBO);
		}else if(TextUtils.equals(shareThrough, SHARE_MMS)){
			 intent.setClassName(PACKAGENAME_MMS,ACTIVITYNAME_MMS);
		}
		// A recognized key made the intent explicit through setClassName, so only that activity
		// can receive it. An unknown key leaves the intent implicit, and the chooser lists every
		// handler.
		context.startActivity(Intent.createChooser(intent, title));
	}
	
    /**
     * 微博分享
     * @param context
     * @param title
     * @param msgTitle
     * @param msgText
     * @param imgPath
     */
    public static void shareMsgWeibo(Context context, String title, String msgTitle, String msgText,
            String imgPath) {
        // Always sends plain text with an empty subject and body to the Weibo composer activity,
        // through a chooser with an empty title.
        Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain"); // 纯文本
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        //直接跳转至微博界面
         intent.setClassName(PACKAGENAME_WEIBO,ACTIVITYNAME_WEIBO);
        context.startActivity(Intent.createChooser(intent, ""));
    }

}
