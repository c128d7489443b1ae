/*
 * Loads cover images and user avatars on worker threads and hands each result back on the thread
 * that built the manager. Up to three tasks run at a time. Results go into a shared map of soft
 * references keyed by URL, and views or callbacks are updated through a Handler post. URL loads
 * first look for an encrypted .dat copy under ImageTempPath; only on a miss do they fetch bytes
 * from COVER_URL plus the path, optionally scale them, and write a new encrypted copy. Static
 * helpers also store and read one fixed-name encrypted image.
 */
package com.syvolin.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.syvolin.model.PromoteUser;
import com.syvolin.model.VipUser;
import com.syvolin.utils.ImageUtil;
import com.syvolin.utils.MD5Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CoverImageManager {

	/**
	 * At most three loads run at once; further submissions wait in the pool's queue.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(3);
	/**
	 * The no-argument constructor binds this Handler to the Looper of the thread that creates the
	 * manager. That thread must have a Looper, such as the UI thread, and every posted result runs
	 * there.
	 */
	private final Handler handler = new Handler();  
	
	private Context mContext;
	
	public Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();  
	/**
	 * Synchronized because worker threads put entries while callers read them on their own thread.
	 * The garbage collector can clear an entry's bitmap, so a key that is present may still give
	 * null from get().
	 */
	public Map<String, SoftReference<Bitmap>> softCache=Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());  
	static final String COVER_URL = com.syvolin.utils.MyConstance.COVER_URL_HOST;
	//使用SD卡缓存
	public static String saveStickName = "save_stick.dat";
	public static String tempStickName = "temp_stick.png";
	public static String tempToSaveStickName = "temp.png";
	/**
	 * Root folder on external storage; cached files live in its Image subfolder.
	 */
	public static String RootPath = Environment.getExternalStorageDirectory()+"/Shuiyinwang";  
	public static String ImageTempPath   = RootPath+"/Image";
	
	static final int mWidth = 200;
	static final int mHeight = 100;
	
	/**
	 * A live cached bitmap is set on the view at once, but the worker task is submitted anyway.
	 * That task calls getHeadImgBitmap and posts the result to the view, so the view can be set
	 * twice. The method itself returns null; the image arrives only through the ImageView.
	 */
	public Bitmap loadBitmap(Context mContext,final VipUser user, final ImageView imageView, final int width, final int height) {
		final String key = user.getSmallImgUrl();
		this.mContext = mContext;
		if(softCache.containsKey(key)) {
			Bitmap bitmap = softCache.get(key).get();
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
			}
		}
		executorService.submit(new Runnable() {
			
			public void run() {
				try {
					// getHeadImgBitmap runs on the worker thread, not on the caller's thread.
					final Bitmap mbitmap = user.getHeadImgBitmap();
					if (mbitmap != null) {
						// Stored under the small-image URL so the next call for this user can set
						// the view without waiting.
						softCache.put(key, new SoftReference<Bitmap>(mbitmap)); 
						// The view is touched only on the handler's thread, so the update is
						// posted rather than done on the worker.
						handler.post(new Runnable(){   
    						 public void run() {  
    							imageView.setImageBitmap(mbitmap);   
    						 }   
						});
					}
				} catch (Exception e) {  
					 throw new RuntimeException(e); 
				}  
			}
			
		});
		return null;
	}
	
	/**
	 * Same flow as loadBitmap, but for a PromoteUser.
	 */
	public Bitmap loadPromoteUserBitmap(Context mContext,final PromoteUser user, final ImageView imageView, final int width, final int height) {
		final String key = user.getSmallImgUrl();
		this.mContext = mContext;
		if(softCache.containsKey(key)) {
			Bitmap bitmap = softCache.get(key).get();
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
			}
		}
		executorService.submit(new Runnable() {
			
			public void run() {
				try {
					final Bitmap mbitmap = user.getHeadImgBitmap();
					if (mbitmap != null) {
						softCache.put(key, new SoftReference<Bitmap>(mbitmap)); 
						handler.post(new Runnable(){   
    						 public void run() {  
    							imageView.setImageBitmap(mbitmap);   
    						 }   
						});
					}
				} catch (Exception e) {  
					 throw new RuntimeException(e); 
				}  
			}
			
		});
		return null;
	}
	
	
	/**
	 * A live cached bitmap is passed to the callback synchronously. Otherwise balanceBitmapMap
	 * runs on a worker, and a non-null result is cached and the callback is posted to the handler.
	 * If loading yields null, the callback never fires.
	 */
	public void loadBitmapZone(Context mContext,final String coverUrl, final ImageCallback callback, final int width, final int height) {
		this.mContext = mContext;
		if(softCache.containsKey(coverUrl)) {
			Bitmap bitmap = softCache.get(coverUrl).get();
			if(bitmap != null){
				callback.imageLoaded(bitmap,coverUrl);
				// Returning here skips the worker, unlike loadBitmap, which always reloads.
				return;
			}
		}
		executorService.submit(new Runnable() {  
  
			public void run() { 
				try {  
					final Bitmap m_bitmap =  balanceBitmapMap(coverUrl, width, height);
					if (m_bitmap != null) {
						softCache.put(coverUrl, new SoftReference<Bitmap>(m_bitmap)); 
						handler.post(new Runnable(){   
    						 public void run() {  
                                 callback.imageLoaded(m_bitmap,coverUrl);
    						 }   
						});
					}
				} catch (Exception e) {  
					 throw new RuntimeException(e); 
				}  
			}  
		}); 
	}
	
	/**
	 * Never reads or writes the soft cache, so each call goes to the disk copy or the network. The
	 * callback is posted only for a non-null bitmap, and the method returns null.
	 */
	public Bitmap loadBitmapSpecial(Context mContext,final String imgUrl, final ImageCallback callback, final int width, final int height) {
		this.mContext = mContext;
		executorService.submit(new Runnable() {  
  
			public void run() {  
				try {  
					final Bitmap mbitmap = balanceBitmapMap(imgUrl, width, height);
					if (mbitmap != null) {
						handler.post(new Runnable(){   
    						 public void run() {  
                                 callback.imageLoaded(mbitmap,imgUrl);
    						 }   
						});
					}
				} catch (Exception e) {  
					 throw new RuntimeException(e); 
				}  
			}  
		}); 
		return null;
	}
	
	/**
	 * Same behaviour as loadBitmapSpecial: no soft cache, a callback only on success, and a null
	 * return.
	 */
	public Bitmap loadBitmapSingle(Context mContext,final String url, final ImageCallback callback, final int width, final int height) {
		this.mContext = mContext;
		executorService.submit(new Runnable() {  
  
			public void run() {  
				try {  
					final Bitmap mbitmap = balanceBitmapMap(url, width, height);
					if (mbitmap != null) {
						handler.post(new Runnable(){   
    						 public void run() {  
                                 callback.imageLoaded(mbitmap,url);
    						 }   
						});
					}
				} catch (Exception e) {  
					 throw new RuntimeException(e); 
				}  
			}  
		}); 
		return null;
	}
	
	/**
	 * Checks the encrypted disk copy for imgUrl first, then the network. A network bitmap, already
	 * scaled when both sizes are positive, is saved encrypted so the next call takes the disk
	 * path. A disk hit is returned as stored, without rescaling to this call's size. Returns null
	 * when both sources fail.
	 */
	public Bitmap balanceBitmapMap(String imgUrl, int width, int height) {
		Bitmap bitmap = getBitmapFromLocalDat(imgUrl);
		
		final int mWidth = width;
		final int mHeight = height;
		final String mUrl = imgUrl;
		if(bitmap == null) {
			bitmap = getBitmapFromRemoteUrl(mUrl, mWidth, mHeight);
			if(bitmap != null) {
				saveStickEncryptToLocal(bitmap,mUrl);
			}
		}
		return bitmap;
	}
	
	/**
	 * With N the name MD5Config.generatePassword derives from url, the bitmap is saved as N +
	 * "temp.png". ImageUtil.aesEncrypt then writes N + ".dat", and the temporary file is deleted
	 * so only the .dat remains. getBitmapFromLocalDat looks for that same N + ".dat".
	 */
	public static void saveStickEncryptToLocal(Bitmap bitmap,String url){
		String path = MD5Config.generatePassword(url) + tempToSaveStickName;
		File file = new File(ImageTempPath + File.separator + path);
		// A leftover temporary file is removed first so the save starts fresh.
		if(file.exists()){
			file.delete();
		}
		ImageUtil.saveImgsAndOutNORecycle(bitmap,ImageTempPath,path);
		ImageUtil.aesEncrypt(ImageTempPath + File.separator + path, ImageTempPath + File.separator + MD5Config.generatePassword(url) + ".dat");
		File file2 = new File(ImageTempPath + File.separator + path);
		if(file2.exists()){
			file2.delete();
		}
	}
	
	/**
	 * A missing or zero-length .dat file gives null, which sends balanceBitmapMap to the network.
	 */
	private Bitmap getBitmapFromLocalDat(String url) {
		
		String saveFile = MD5Config.generatePassword(url) + ".dat";
		String filepath = ImageTempPath;
		File file = new File(filepath + File.separator+ saveFile);
		Bitmap bitmap = null;
		if(file.exists() && file.length() > 0) {
			bitmap = getStickEncrypt(filepath + File.separator + saveFile);
		}
		return bitmap;
	}
	
	/**
	 * Any failure is printed and gives null. That includes a non-200 reply, where getImage returns
	 * null and reading its length throws. Scaling happens only when both sizes are positive, for
	 * example 200 by 100; passing 0 for either keeps the decoded size.
	 */
	private Bitmap getBitmapFromRemoteUrl(String url, int width, int height) {
		Bitmap bitmap = null;
		try {  
    		byte[] picbyte = getImage(url);   
    		bitmap = BitmapFactory.decodeByteArray(picbyte, 0, picbyte.length);  
    		if(width > 0 && height > 0){
    			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    		}
    	
    	}catch (Exception e) {  
    		e.printStackTrace();  
    	}
		return bitmap;
	}
	
	/**
	 * Invoked on the handler's thread with the bitmap and the URL it was requested for, so a
	 * caller can check the URL still matches its view.
	 */
	public interface ImageCallback {  
        void imageLoaded(Bitmap bitmap, String url);  
    }
	
	/* 
	 * 根据URL下载图片字节数组，失败时返回null 
	 */  
	public static byte[] getImage(String url) throws Exception{  
		// The argument is a path appended to COVER_URL, not a full URL. Only a 200 response yields
		// bytes; any other status gives null, and connection or read errors propagate to the
		// caller. The read timeout is 6*1000 = 6000 ms.
		String newUrl = COVER_URL + url;
	    URL mURL = new URL(newUrl);  
	    HttpURLConnection conn = (HttpURLConnection)mURL.openConnection();  
	    conn.setRequestMethod("GET");  
	    conn.setReadTimeout(6*1000);  
	    // getResponseCode is the call that sends the request and waits for the status line.
	    if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){  
	       InputStream inputStream = conn.getInputStream();  
	       byte[] data = readStream(inputStream);  
	       inputStream.close();
	       return data;
	    }  
	    return null;
	} 
	
	/* 
	 * 从输入流中获取字节数组 
	 * @param inputStream 
	 * @return 
	 * @throws Exception 
	 */  
	public static  byte[] readStream(InputStream inputStream) throws Exception{  
	    // Copies the stream in 1024-byte chunks until read returns -1; for example, 2500 bytes
	    // arrive as 1024 + 1024 + 452. The input stream is closed before the bytes are returned.
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();  
	    byte[] buffer = new byte[1024];  
	    int len = 0;  
	    while( (len=inputStream.read(buffer)) != -1){  
	        outputStream.write(buffer, 0, len);  
	    }  
	    outputStream.close();  
	    inputStream.close();
	    return outputStream.toByteArray();  
	} 
	
	/**
	 * Only the memory entry is dropped; the encrypted disk copy stays, so the next load reads it
	 * from disk.
	 */
	public void clearSoftReference(String url) {
		softCache.remove(url);
    }
	
	/**
	 * Same save, encrypt and delete sequence as saveStickEncryptToLocal, but with the fixed names
	 * temp_stick.png and save_stick.dat. Each call therefore replaces the single stored image. It
	 * saves through saveImgsAndOut rather than saveImgsAndOutNORecycle.
	 */
	public static void saveStickEncrypt(Bitmap bitmap){
		File file = new File(ImageTempPath + File.separator + tempStickName);
		if(file.exists()){
			file.delete();
		}
		ImageUtil.saveImgsAndOut(bitmap,ImageTempPath,tempStickName);
		ImageUtil.aesEncrypt(ImageTempPath + File.separator + tempStickName, ImageTempPath + File.separator + saveStickName);
		File file2 = new File(ImageTempPath + File.separator + tempStickName);
		if(file2.exists()){
			file2.delete();
		}
	}
	
	/**
	 * Returns null when no file exists at path; otherwise returns whatever ImageUtil.aesDecrypt
	 * gives for it.
	 */
	public static Bitmap getStickEncrypt(String path){
		Bitmap bitmap = null;
		File file = new File(path);
		if(file.exists()){
			bitmap = ImageUtil.aesDecrypt(path);
		}
		return bitmap;
	}

}
