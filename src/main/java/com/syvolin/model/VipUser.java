/*
 * Represents a VIP user with an expiry time, a username, a nickname and an avatar URL. getEndTime
 * returns null for a negative time and otherwise a dated string prefixed with 至. Avatar handling
 * matches PromoteUser: a PNG named after the username in MyConstance.ImageTempPath is decoded if
 * it is non-empty; otherwise the image is downloaded there through ImageUtil and then decoded.
 */
package com.syvolin.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syvolin.utils.ImageUtil;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VipUser {
    public VipUser(int end_time, String username, String nickname, String headimgurl) {
        this.end_time = end_time;
        this.username = username;
        this.nickname = nickname;
        this.headimgurl = headimgurl;

    }

    public String getEndTime() {
        if (end_time < 0)
            return null;
        else
            return changeTime("" + end_time);
    }

    /**
     * Unlike the other models, the pattern puts 年, 月 and 日 after the numbers and adds a 至 prefix.
     * For example, 0 seconds gives 至1970年/1月/1日 in UTC.
     */
    private String changeTime(String time) {
        Date d = new Date(Long.valueOf(time)*1000);
        SimpleDateFormat sf  = new SimpleDateFormat("yyyy年/M月/d日");
        return "至"+sf.format(d);
    }

    public String getUsername() {
        return username;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getNickname() {
        return nickname;
    }


    /**
     * Keeps the URL up to its last slash and appends 132, so "a/b/0" becomes "a/b/132". A null or
     * empty URL comes back unchanged.
     */
    public String getSmallImgUrl() {
        if( headimgurl == null)
            return headimgurl;
        if (headimgurl.length() > 0) {
            String temp = headimgurl.substring(0, headimgurl.lastIndexOf("/")) + "/132";
            return temp;
        } else {
            return headimgurl;
        }
    }

    /**
     * Gives null when the download fails. An exception while recreating or filling the cached file
     * is logged through L and also gives null.
     */
    public Bitmap getHeadImgBitmap(){
        String fileName = getUsername() + ".png";
        String folderPath=MyConstance.ImageTempPath;
        File tempImage = new File(folderPath+File.separator+fileName);

        File folder=new File(MyConstance.ImageTempPath);
        // With the folder present, a non-empty cached file is decoded without downloading.
        if(folder.exists()){
            if( tempImage.exists() && tempImage.length()>0 ){
                Bitmap bitmap = BitmapFactory.decodeFile(tempImage.getAbsolutePath());
                return bitmap;
            }else {
                try {
                    // The empty file is removed and made again for the download.
                    if (tempImage.exists())
                        tempImage.delete();
                    tempImage.createNewFile();

                // Decodes only after ImageUtil reports a successful download into the recreated
                // file.
                if(ImageUtil.downloadImgByUrl(getHeadimgurl(),tempImage)){
                    Bitmap bitmap = BitmapFactory.decodeFile(tempImage.getAbsolutePath());
                    return bitmap;
                }
                } catch (Exception e) {
                    L.l("======e:" + e.toString());
                }
                return null;
            }
        }else {
            // Without the cache folder, the download goes straight to the file path; the folder is
            // not created here.
            boolean downloadFlag = ImageUtil.downloadImgByUrl(getHeadimgurl(),tempImage);
            if( downloadFlag ){
                Bitmap bitmap = BitmapFactory.decodeFile(tempImage.getAbsolutePath());
                return bitmap;
            }else
                return null;
        }
    }

    /**
     * -1 marks an unset expiry, so getEndTime returns null.
     */
    private int end_time = -1;
    private String username = null;
    private String headimgurl = null;
    private String nickname = null;
}
