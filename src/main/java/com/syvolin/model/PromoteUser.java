/*
 * Represents a promoted user with a membership start and end time, a username, a nickname, an
 * avatar URL and a group id. The time getters format Unix seconds as yyyy/M/d or return null for
 * negative values. The avatar is served from a PNG named after the username under
 * MyConstance.ImageTempPath. getHeadImgBitmap decodes that file when it is cached and non-empty;
 * otherwise it downloads the image into it through ImageUtil and then decodes it.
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

public class PromoteUser {

    public PromoteUser(int from_time, int end_time, String username, String nickname, String headimgurl, int group_id) {
        this.from_time = from_time;
        this.end_time = end_time;
        this.username = username;
        this.nickname = nickname;
        this.headimgurl = headimgurl;
        this.group_id = group_id;
    }

    public String getEndTime() {
        if (end_time < 0)
            return null;
        else
            return changeTime("" + end_time);
    }

    public String getFromTime() {
        if (from_time < 0)
            return null;
        else
            return changeTime("" + from_time);
    }

    /**
     * Converts seconds to milliseconds for Date. It is public, so subclasses such as AgentUser
     * reuse this yyyy/M/d format.
     */
    public String changeTime(String time) {
        Date d = new Date(Long.valueOf(time)*1000);
        SimpleDateFormat sf  = new SimpleDateFormat("yyyy/M/d");
        return ""+sf.format(d);
    }

    public String getUsername() {
        return username;
    }
    public int getGroupId() {
        return group_id;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Keeps the URL up to its last slash and appends 132. For example, "a/b/0" becomes "a/b/132".
     * A null or empty URL comes back unchanged.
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
     * The file path is built from the username, so each username has one cached image.
     */
    public Bitmap getHeadImgBitmap(){
        String fileName = getUsername() + ".png";
        String folderPath=MyConstance.ImageTempPath;
        File tempImage = new File(folderPath+File.separator+fileName);

        File folder=new File(MyConstance.ImageTempPath);
        // With the folder present, a non-empty cached file is decoded at once. An empty or absent
        // file is recreated and then filled by download.
        if(folder.exists()){
            if( tempImage.exists() && tempImage.length()>0 ){
                Bitmap bitmap = BitmapFactory.decodeFile(tempImage.getAbsolutePath());
                return bitmap;
            }else {
                try {
                    // The empty file is removed and made again for the download.
                    if (tempImage.exists())
                        tempImage.delete();
                    // createNewFile throws IOException if the file cannot be made; the catch below
                    // logs it and the method returns null.
                    tempImage.createNewFile();

                // Decodes only when ImageUtil reports success; a false result falls through to the
                // null return.
                if(ImageUtil.downloadImgByUrl(getHeadimgurl(),tempImage)){
                    Bitmap bitmap = BitmapFactory.decodeFile(tempImage.getAbsolutePath());
                    return bitmap;
                }
                } catch (Exception e) {
                    // Any exception from creating, downloading or decoding is logged through L
                    // rather than passed on.
                    L.l("======e:" + e.toString());
                }
                return null;
            }
        }else {
            // Without the cache folder, the download is tried straight into the file path; this
            // method does not create the folder.
            boolean downloadFlag = ImageUtil.downloadImgByUrl(getHeadimgurl(),tempImage);
            if( downloadFlag ){
                Bitmap bitmap = BitmapFactory.decodeFile(tempImage.getAbsolutePath());
                return bitmap;
            }else
                return null;
        }
    }

    /**
     * -1 marks an unset time, so its getter returns null.
     */
    protected int from_time = -1;
    protected int end_time = -1;
    protected String username = null;
    protected String headimgurl = null;
    protected String nickname = null;
    /**
     * 7 is the ordinary-user id in GroupName's maps.
     */
    protected int group_id = 7;
}
