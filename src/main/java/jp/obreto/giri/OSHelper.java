package jp.obreto.giri;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @brief   カメラ呼び出し、ブラウザ表示などOS側に補助処理を依頼するクラス
 * @brief   The help class of OS side that invoke browse and camera
 */
public class OSHelper {

    public static Activity s_oActivity = null;                // メインとなるアプリケーションオブジェクト(jp.obreto.giri.Giriでセット)
    
    public static int s_nResultCodeCamera = 20001;           // jp.obreto.giri.Giriで再セット可能
    public static int s_nResultCodeCrop = 20002;             // jp.obreto.giri.Giriで再セット可能
    
    protected static String s_sPicPath = null;      // カメラで撮影した写真保管先（トリミング前）
    protected static long s_nPicDelegate = 0;       // 写真取得後に通知するC++側デリゲート
    
    // 写真小出し処理のOut用コールバック
    static native void onTookPicture(long nDelegate, String filePath);
        
    /**
     * @brief   アクティビティーからの結果を受け取る
     * @param   requestCode  @li アクティビティーを呼び出したときのコード
     * @param   resultCode   @li 処理結果
     * @param   data         @li 引数
     * @note    処理結果を受け取ったときに、どの戻り値か判断する
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Camera result: the photo was written to s_sPicPath. A second MediaStore entry is created
    	// as the crop output, and the crop screen is opened on the captured photo.
    	if(requestCode == s_nResultCodeCamera) {
    		
    		if(resultCode == Activity.RESULT_OK){
    			
    			try {
    				// 写真小出し新規ファイル生成
    		        Date date = new Date(System.currentTimeMillis());                
    		        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    				// "yyyyMMddHHmmss" has one-second resolution, so two calls in the same second
    				// produce the same path.
    				String picPath = Environment.getExternalStorageDirectory().getPath()+"/Giri/"+sdf.format(date)+".jpg";
    				ContentValues values = new ContentValues();
    				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    				values.put(MediaStore.MediaColumns.DATA, picPath);
    				Uri outUri = s_oActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    				

    				// 写真小出しインテント生成
    				Intent intent = new Intent("com.android.camera.action.CROP");
    				// s_sPicPath must still hold the captured photo here. It is switched to the
    				// crop output path only after the crop is launched.
    				intent.setDataAndType(Uri.parse("file://"+s_sPicPath), "image/*");
    				intent.putExtra("crop", "true");
    				// The crop is square, scaled to 1024x1024.
    				intent.putExtra("aspectX", 1);
    				intent.putExtra("aspectY", 1);
    				intent.putExtra("outputX", 1024);
    				intent.putExtra("outputY", 1024);
    				intent.putExtra("output", outUri);
    				
    				// 写真小出し画面起動
    				s_oActivity.startActivityForResult(intent, s_nResultCodeCrop);
    				// トリミング後ファイルパス保持
    				s_sPicPath = picPath;
    		    	
    			} catch (Exception ex) {
    				// On failure this is only logged, and the native delegate is never notified.
    				Log.e("OSHelper:1", ex.getMessage());
    			}
    		}
    		
    	} else if (requestCode == s_nResultCodeCrop) {
    		
    		// Crop result: the cropped file is copied to new.jpg in the files directory, replacing
    		// any earlier one, and that path is passed to the delegate saved by takePicture. A
    		// cancelled crop notifies nothing.
    		if(resultCode == Activity.RESULT_OK){
    			
            	try {
            		
            		String docPath = OSHelper.getDocumentPath();
    		        String newPicPath = docPath + "/new.jpg";
    		        FileInputStream in = new FileInputStream(s_sPicPath);
    		        FileOutputStream out = new FileOutputStream(newPicPath);
    		        try {
    		            in.getChannel().transferTo(0, in.getChannel().size(), out.getChannel());
    		        } finally {
    		            in.close();
    		            out.close();
    		        }

    		        onTookPicture(s_nPicDelegate, newPicPath);
            		
            	} catch (Exception ex) {
            		Log.e("OSHelper:2", ex.getMessage());
                }
            	
    		}
    		
    	}
    }
    
    /**
     * @brief   ブラウザを開きURLを表示する
     * @F
     * @param   sURL  @li 開きたいURL
     * @param   sURL  @li The URL you want to open
     * @F
     */
    /**
     * @brief   Open the browse and show URL
     * @F
     * @param   sURL    @li URL that you want to open
     * @param   sURL    @li URL that you want to open
     * @F
     */
    public static void openURL(String sURL) {

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(sURL));
        // Requires s_oActivity to be set. startActivity throws if no app can handle the URL.
        s_oActivity.startActivity(i);
    }
    
    /**
     * @brief   カメラアプリを起動する
     * @F
     * @param   nDelegate  @li 撮影完了を通知するC++側デリゲート
     * @param   nDelegate  @li The native delegate notified after the picture is taken.
     * @F
     */
    public static void takePicture(long nDelegate) {
    	
    	// カメラ撮影によるファイル作成( DCIMに保存でも可 )
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		// The path and delegate are static, so a second call before the result arrives overwrites
		// them. Only one capture can be pending at a time.
		s_sPicPath = Environment.getExternalStorageDirectory().getPath()+"/Giri/"+sdf.format(date)+".jpg";
		s_nPicDelegate = nDelegate;
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, s_sPicPath);
		
		// The MediaStore insert supplies the content Uri that the camera writes into.
		Uri outUri = s_oActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		
		// 撮影保存先にMediaStoreを設定
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
		
		s_oActivity.startActivityForResult(intent, s_nResultCodeCamera);
    }
    
	/**
	 * @brief アプリのDocumentフォルダを取得する
	 * @F
	 * @return ディレクトリパス
	 * @F
	 */
	public static String getDocumentPath() {
		
		return OSHelper.s_oActivity.getFilesDir().getPath();
	}
}
