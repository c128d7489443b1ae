package com.syvolin.utils;

import android.app.Activity;

/** Activity base of the preview screen (PicturesPreviewActivity). */
public class MyCatchException extends Activity {
}
