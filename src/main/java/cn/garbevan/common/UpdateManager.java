/*
 * Downloads a new app package or a patch on a background thread and reports progress through a
 * Handler to a progress dialog on the thread that built this object. The four-argument constructor
 * records the target version and URL, and it switches to delta mode when a copy of the installed
 * package is found under Util.mPath. check or showUpdateDialog then starts the download,
 * optionally after a confirm dialog. When the download finishes, delta mode runs PatchUtils.patch
 * to build the new package from the stored copy, and the resulting file is opened with ACTION_VIEW
 * under the package MIME type. The version fields are static and shared by all instances.
 */
package cn.garbevan.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;
import android.widget.Toast;

import cn.garbevan.nextsecond.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * 应用程序更新工具包
 */
public class UpdateManager {
	private static final String TAG = "AutoUpdate";
	/**
	 * The update host comes from the nexts.updates system property, with a local default when it
	 * is unset; the default downloadURL is built from it.
	 */
	public static final String UPDATES = System.getProperty("nexts.updates", "http://localhost:8085");

	/**
	 * These are static, so every getCurrentVersion call overwrites them for all instances; they
	 * keep 0 and empty if the package lookup fails.
	 */
	public static int currentVersionCode = 0;
	public static int newVersionCode = 0;
	public static String currentVersionName = "";

	private static String fileEx = "";//下载文件后缀名
	private static String fileNa = "";//下载后文件名
	public Activity activity  = null;
	private ProgressDialog progress;//下载进度框
	private String currentTempFilePath = "";

	/**
	 * Only the four-argument constructor replaces this default; with the one-argument constructor,
	 * fileEx and fileNa keep whatever an earlier instance set, because they are static.
	 */
	private String downloadURL = UPDATES + "/download/app.apk";
	private String localFileName = null;
	/**
	 * needConfirm decides whether showUpdateDialog asks first, and deltaMode decides whether the
	 * downloaded file is a patch to apply to localFileName.
	 */
	private boolean needConfirm = false;
	private boolean deltaMode = false;

	/**
	 * 构造方法
	 * @param activity 调用的Activity
	 */
	public UpdateManager(Activity activity) {
		this.activity = activity;
		getCurrentVersion(activity);
	}

	public UpdateManager(Activity activity, int newVersionCode, String downloadUrl, boolean confirm) {
		this.activity = activity;
		getCurrentVersion(activity);
		this.downloadURL = downloadUrl;
		UpdateManager.newVersionCode = newVersionCode;
		// Splits the URL on its last dot and last slash; e.g. .../download/app.apk gives fileEx
		// "apk" and fileNa "app", which are later combined into app_update.apk.
		fileEx = downloadURL.substring(downloadURL.lastIndexOf(".")+1,downloadURL.length()).toLowerCase(Locale.getDefault());
    	fileNa = downloadURL.substring(downloadURL.lastIndexOf("/")+1,downloadURL.lastIndexOf("."));
    	// the base of a patch is the installed package, whatever the download's own extension
    	String localFile = Util.mPath + "/update/nexts_" + currentVersionCode + ".apk";
    	Log.d("update mode file to check:" + localFile);
    	// Delta mode needs a version code other than 99999 and a stored copy of the installed
    	// version (nexts_<code>.apk) on an OS that passes canUseDeltaUpdate; otherwise the
    	// download is installed as it is.
    	if (newVersionCode != 99999 && canUseDeltaUpdate(activity)) {
    		localFileName = localFile;
    		deltaMode = true;
    	}else{
    		localFileName = null;
    		deltaMode = false;
    	}
    	needConfirm = confirm;    	
	}

	public static boolean canUseDeltaUpdate(Context ctx){
		boolean can = false;
		int oscode = android.os.Build.VERSION.SDK_INT; 
		// FROYO is the lowest API level accepted; below it the stored copy is not even looked for.
		if ( oscode >= android.os.Build.VERSION_CODES.FROYO){
			 can = isLocalFileExist(ctx);
		}else{
			 Log.i(TAG, "os version code not suitable for delta patch:" + oscode);
		}		
		return can;
	}

	private static boolean isLocalFileExist(Context ctx){
		 // Refreshes the static version code so the file name matches the installed build; e.g.
		 // version 12 looks for update/nexts_12.apk.
		 getCurrentVersion(ctx);
		 String localFile = Util.mPath + "/update/" + "nexts_" + currentVersionCode +  ".apk";
		 File f = new File(localFile);
		 boolean exist = f.exists();
		 Log.d(TAG, "checking file " + localFile +":" + exist);
		 return exist;
   }


	 public void check() {
	    	//如果有网络连接才去检测是否有升级
	    	if(isNetworkAvailable(activity)){
	    		showUpdateDialog();
	    	}
	    }

	 	public static boolean isNetworkAvailable(Context ctx) {
	 		try {
	 			ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	 			NetworkInfo info = cm.getActiveNetworkInfo();  
	 			// Counts as online only when there is an active network that reports isConnected;
	 			// any exception from the system service counts as offline.
	 			return (info != null && info.isConnected());
	 		} catch (Exception e) {
	 			e.printStackTrace();
	 		}
	 		return false;
	 	}	   
		
	  /**   
	    * 检查到有新版本后显示提示更新对话框  
	    */
		public void showUpdateDialog(){
			// Without confirmation the download starts at once; with it, only the positive button
			// starts the download, and cancel just closes the dialog.
			if (this.needConfirm){
				new AlertDialog.Builder(activity)
	            .setTitle(activity.getString(R.string.app_name)).setIcon(R.drawable.upgrade)
	            .setMessage(activity.getString(R.string.confirm_autoupdate))
	            .setPositiveButton(activity.getString(R.string.update), new DialogInterface.OnClickListener() {
	          
	                public void onClick(DialogInterface dialog, int which) {
	                	downloadTheFile(downloadURL,newVersionCode);
	                }
	            })
	            .setNegativeButton(activity.getString(R.string.cancel),new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.cancel();	                	
	                }
	            })	            	
	            .show();				
			}else
				downloadTheFile(downloadURL,newVersionCode);			
		}

	   
		public void showWaitDialog(){    	
	    	// Creates a new dialog on each call; PROGRESS_INIT calls this, so the progress field
	    	// is set only once a download has reported its size.
	    	progress = new ProgressDialog(activity);
	    	progress.setMessage(activity.getString(R.string.downloading));
	    	progress.setIndeterminate(false);
	    	progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	progress.setCancelable(true);
	    	progress.show();
		}
	   
	    public static void getCurrentVersion(Context ctx){
	    	try {
	    		PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	    		currentVersionCode = info.versionCode;
	    		currentVersionName = info.versionName;
	    	} catch (PackageManager.NameNotFoundException e) {
	    		e.printStackTrace();
	    	}	    
	    }
               
	    //声明一个Handler对象。
	   private  final short PROGRESS_INIT = 0, PROGRESS_UPDATE = 1, PROGRESS_DONE = 2, PROGRESS_ERROR=-1;
	   private  int fileSize = 0;
	   /**
	    * Built with the constructing thread's Looper, so messages posted from the download thread
	    * run their UI work on that thread.
	    */
	   private  Handler mHandler = new Handler(new MyHandlerCallback());
	      
	   private class MyHandlerCallback implements Handler.Callback {
		   @Override
		   public boolean handleMessage(Message msg) {
			   boolean ok = false;
			   // Messages that arrive while the current thread is interrupted are not handled, and
			   // false is returned.
			   if(!Thread.currentThread().isInterrupted()){
		       switch(msg.what){
		            case PROGRESS_INIT:
		            	 //initial the download progress dialog.
		            	 showWaitDialog();
		            	 // The content length sent by the download becomes the bar's maximum, and
		            	 // later PROGRESS_UPDATE messages set its position in bytes.
		            	 fileSize = msg.getData().getInt("totalsize");
		            	 progress.setMax(fileSize);
			        	 ok = true;
		                 break;
		            case PROGRESS_DONE:
		            	String filename;
		            	Log.d("file downloaded,delta:" + deltaMode + ",new version:" + newVersionCode);
		            	// Delta mode with a positive new version rebuilds the full package as
		            	// update/nexts_<new>.apk from localFileName plus the downloaded patch;
		            	// e.g. installed 12 and new 13 patch nexts_12.apk into nexts_13.apk.
		            	if(deltaMode && newVersionCode > 0){//apply the patch
			            	  File myTempFile = new File(Util.mPath + "/update/nexts_" + newVersionCode + ".apk");
						      filename = myTempFile.getAbsolutePath();
							  String patchFileName = msg.getData().getString("filename");
							  Log.d("local file:" + localFileName + ",patch file:"+ patchFileName + ",generated file:" +filename);
							  int r = PatchUtils.patch(localFileName, filename, patchFileName);
							  Log.d("patch return:" + r);
							  // A non-zero result leaves nothing to install, so only the dialog is
							  // dismissed and a failure toast is shown.
							  if (r != 0) {// no package to install
								  progress.dismiss();
								  Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_SHORT).show();
								  ok = true;
								  break;
							  }
		            	}else{
		            	    filename = msg.getData().getString("filename");	            		
		            	}
		                progress.cancel();
		                progress.dismiss();
		                openFile(filename);
		                ok = true;
		                break;
		            case PROGRESS_ERROR:
		            	// The error can arrive before PROGRESS_INIT has created the dialog, for
		            	// example when the size check fails, hence the null check.
		            	if (progress != null)
		            		progress.dismiss();
		            	String error = msg.getData().getString("error");
		               Toast.makeText(activity,error, Toast.LENGTH_SHORT).show();
		               ok = true;
		               break;
		            case PROGRESS_UPDATE:
		            	int downloadedSize = msg.getData().getInt("downloadedsize");
		            	progress.setProgress(downloadedSize);
		            	ok = true;
		                break;
		       }
		      }
			   return ok;
		   }
	  }
			
	private void downloadTheFile(final String strPath, final int new_vercode){
		Log.i(TAG, "file to download:" + strPath);
		try{
			// The network work runs off the UI thread, and any exception inside it becomes a
			// PROGRESS_ERROR message carrying the update_failed text.
			new Thread(){
				@Override
		         public void run() {
					try{
			               doDownloadTheFile( strPath, new_vercode);
		             }  catch(Exception e) {
		                 e.printStackTrace();
		                 Bundle b = new Bundle();
		                 b.putString("error", activity.getString(R.string.update_failed));
		                 Util.notifyHandler(mHandler, PROGRESS_ERROR, 0, b);
		             }
		         }
		     }.start();
		 }catch(Exception e) {
		        e.printStackTrace();
			}
		}      	

	private void doDownloadTheFile(String strPath, int new_vercode) throws Exception {
			 Log.i(TAG, "getDataSource()");
			
	    	// A URL that URLUtil does not treat as http or https is only logged; no message is
	    	// sent, so no dialog or toast appears.
	    	if(URLUtil.isNetworkUrl(strPath)) {
	    		URL myURL = new URL(strPath);
	    		URLConnection conn = myURL.openConnection();
	    		conn.connect();
	    		InputStream is = conn.getInputStream();
	    		this.fileSize = conn.getContentLength();//根据响应获取文件大小
	    		Log.i(TAG, "fileSize:" + this.fileSize);
	    		// A zero content length is rejected before any dialog opens, and the thrown
	    		// exception turns into PROGRESS_ERROR in downloadTheFile.
	    		if(is == null || this.fileSize == 0) {
	    			throw new RuntimeException("stream is null");
	    		}
	    		//send the fileSize to main ui thread.
	    		Message msg = mHandler.obtainMessage(PROGRESS_INIT);//用sendMessage(msg)也是可以的
	    		Bundle b = new Bundle();
	    		b.putInt("totalsize", this.fileSize);   
	    		msg.setData(b);
	    		mHandler.sendMessage(msg);	

	    		//把数据存入路径+文件名
	    		File myTempFile = new File(Util.mPath + "/update/" + fileNa + "_update" + "." + fileEx);
	    		this.currentTempFilePath = myTempFile.getAbsolutePath();
	    		FileOutputStream fos = new FileOutputStream(myTempFile );
	    		byte buf[] = new byte[1024];
	    		int bytesread = 0;	    		
	    		// Reads in 1 KB chunks until read returns 0 or -1, posting the running total after
	    		// each chunk; e.g. a 3000-byte file sends 1024, 2048 and 3000.
	    		do {
	    			//循环读取直到结束
	    			int numread = is.read(buf);
	    			if(numread <= 0)
	    			{
	    				break;
	    			}
	    			fos.write(buf, 0, numread);
	    			
		    		bytesread += numread;
	    			//update downloaded size
		    		msg = mHandler.obtainMessage(PROGRESS_UPDATE);//用sendMessage(msg)也是可以的
		            Bundle b1 = new Bundle();
		            b1.putInt("totalsize", this.fileSize);
		            b1.putInt("downloadedsize", bytesread);	                
		            msg.setData(b1);
		            mHandler.sendMessage(msg);
	    			
	    		} while (true);
	    		fos.close();//关闭文件输出流
	    		Log.i(TAG, "getDataSource() Download  ok...");
	    		//make message bundle
	    		msg = mHandler.obtainMessage(PROGRESS_DONE);//用sendMessage(msg)也是可以的
	            // Reuses the bundle from PROGRESS_INIT, so the done message carries both totalsize
	            // and the file name the handler reads.
	            b.putString("filename", this.currentTempFilePath);                 
	            msg.setData(b);
	            mHandler.sendMessage(msg);

	    		try{
	    			is.close();		
	    		} catch(Exception ex) {
		    		Log.e(TAG, "getDataSource() error: " + ex.getMessage(),ex);
		    	}
	    	}else{
	    		Log.i(TAG, "getDataSource() It's a wrong URL!");
	    	}	    	
	    }

		/**
		 * NEW_TASK is added so the viewer starts in its own task, and the MIME type comes from the
		 * file's extension.
		 */
		private void openFile(String filename) {
			File f = new File(filename);
	        Intent intent = new Intent();
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.setAction(android.content.Intent.ACTION_VIEW);
	        String type = getMIMEType(f);
	        intent.setDataAndType(Uri.fromFile(f), type);  
	        activity.startActivity(intent);
	    }
		
		/**
		 * Deletes the last downloaded file, and does nothing if that file no longer exists.
		 */
		public void delFile(){
			Log.i(TAG, "The TempFile("+ this.currentTempFilePath +") was deleted.");
			File myFile = new File(this.currentTempFilePath);
			if(myFile.exists()) {
				myFile.delete();
			}
		}
	   
	    private String getMIMEType(File f) { 
	        String type="";
	        String fName = f.getName();
	        /* 取得扩展名 */
	        String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase(Locale.getDefault()); 
	        /* 依扩展名的类型决定MimeType */
	        if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")||
	                end.equals("xmf")||end.equals("ogg")||end.equals("wav")){
	            type = "audio"; 
	        }else if(end.equals("3gp")||end.equals("mp4")){
	            type = "video";
	        }else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||
	                end.equals("jpeg")||end.equals("bmp")){
	            type = "image";
	        }else if(end.equals("apk")){
	            type = "application/vnd.android.package-archive";
	        }else{
	        	type = "*";
	        }
	        /*如果无法直接打开，跳出软件列表给用户选择 */
	        if(!end.equals("apk")) {
	        	type += "/*";
	        }
	        return type;
	    }
}
