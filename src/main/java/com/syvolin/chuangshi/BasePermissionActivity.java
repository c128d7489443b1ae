/*
 * Wraps runtime permission requests in the AndPermission library. The check methods test camera
 * and audio grants or storage grants and can start a request. The platform result is forwarded
 * back into the library, which then calls onSucceed or onFailed on this activity. The last
 * requested set is kept in a field, so onFailed can ask again while the system still allows a
 * rationale, or else explain and close the screen. prepareFolder separately creates the app's
 * storage directories.
 */
package com.syvolin.chuangshi;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.utils.LL;
import com.syvolin.utils.MyConstance;
import com.sotao.mengmanxiangji.R;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;

public class BasePermissionActivity extends Activity  implements  PermissionListener{

	
	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void prepareFolder(){
		//保存文件夹
		File mFile=new File(AllConstanceData.RootPath);
		if (!mFile.exists()) {
			mFile.mkdirs();
		}
		mFile=new File(AllConstanceData.SavePath);
		if (!mFile.exists()) {
			mFile.mkdirs();
		}
		mFile=new File(AllConstanceData.VideoPath);
		if(!mFile.exists()){
			mFile.mkdirs();
		}
		mFile = new File(MyConstance.ImageTempPath);
		if (!mFile.exists()) {
			mFile.mkdirs();
		}
	}
	
	/**
	 * Holds the set from the latest requestMyPermissions call. onFailed reads it, so it only has
	 * meaning after a request has been sent.
	 */
	String[] permissions ={};
	
	public boolean haveGetPermissionForCamera(final int requestCode, boolean isRequest) {
			// This local array shadows the field, which is updated only when requestMyPermissions
			// runs.
			String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
			boolean hasPermission = AndPermission.checkPermission(this, permissions);
			// When the grant is missing and isRequest is true, a request is sent but false is
			// still returned at once, because the user's answer arrives later through onSucceed or
			// onFailed.
			if (!hasPermission) {
				if(isRequest){
					requestMyPermissions(permissions, requestCode);
				}
				return false;
			} else {
				return true;
			}
	}

	public boolean haveGetPermissionForWrite(final int requestCode, boolean isRequest) {
			String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE };
			boolean hasPermission = AndPermission.checkPermission(this, permissions);
			if (!hasPermission) {
				if(isRequest){
					requestMyPermissions(permissions, requestCode);
				}
				return false;
			} else {
				return true;
			}
	}
	
	//发起授权,公共方法
	public void requestMyPermissions(String[] permissions,int requestCode) {
		// The set is saved before sending so that onFailed, which fires after the user answers,
		// can re-request the same permissions.
		this.permissions=permissions;
	       AndPermission.with(this)
	       .requestCode(requestCode)
	       .rationale(rationaleListener)
	       .permission(permissions)
	       .send();
	}

	   private RationaleListener rationaleListener = new RationaleListener() {
       	// 处理拒绝权限后，再次申请权限的操作
           @Override
           public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
        	   // This runs when the library decides a rationale is due after an earlier denial.
        	   // Accepting resumes the pending request through rationale.resume, and refusing
        	   // closes the activity.
        	   new AlertDialog.Builder(BasePermissionActivity.this)
               .setTitle(getResources().getString(R.string.warm_info))
               .setMessage(getResources().getString(R.string.reject_note))
               .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                	   LL.l("=========1===request=====permission");
                       dialog.cancel();
                       rationale.resume();
                   }
               })
               .setNegativeButton(getResources().getString(R.string.reject), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                	   LL.l("=========2===request=====permission");
                       dialog.cancel();
                       BasePermissionActivity.this.finish();
                   }
               }).show();
           }
       }; 
	
	//授权成功
	@Override
	public void onSucceed(int requestCode) {
		LL.l("=======onSucceed=====");
	}

	//授权失败，可能进来多次
   @Override
    public void onFailed(int requestCode) {
	  LL.l("=======onFailed=====");
	  // While the system would still show a rationale, meaning the user denied without choosing
	  // never to be asked again, the same set is requested again. Otherwise a dialog explains the
	  // denial and the screen finishes, since the permissions can no longer be asked for from the
	  // app.
	  if(AndPermission.getShouldShowRationalePermissions(this, permissions)){
		  requestMyPermissions(permissions,requestCode);
	  }else{
		  new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.warm_info))
		       .setMessage(getResources().getString(R.string.reject_no_ask))
		       .setPositiveButton(getResources().getString(R.string.i_know), new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		        	   dialog.cancel();
		               BasePermissionActivity.this.finish();
		           }
		       }).show();
	  }
	}

  
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	   LL.l("=========1===onRequestPermissionsResult=====permission");
       // 相关回调方法,只有在对应的情况发生的时候才会被触发
	   AndPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
   }

}
