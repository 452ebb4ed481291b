package jp.obreto.giri;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * @brief  アプリケーションエントリーポイント
 */
public class Giri extends Cocos2dxActivity {
    /// アプリケーションバージョン
    public static String m_version = "0.0.0";

    static {                            // ダイナミックライブラリをロード
    	// Loads the native library when the class loads, before any native method in OSHelper or
    	// Purchase can be called.
    	System.loadLibrary("giri");
    }
    
    /**
     * @brief   起動時処理
     * @F
     * @param   savedInstanceState  @li 直前のサスペンド時処理したデータ
     * @param   savedInstanceState  @li bundle of data
     * @F
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These static activity references must be set before native code calls into Purchase or
        // OSHelper. The request codes 1, 2 and 3 must differ, because every result is forwarded to
        // both handlers.
        Purchase.s_oActivity = this;    // あらかじめActivityを登録しておく
        Purchase.s_nResultCode = 1;     // 任意の結果(アクティビティーの呼び出し返却値)を指定
        
        OSHelper.s_oActivity  = this;	// あらかじめActivityを登録しておく
        OSHelper.s_nResultCodeCamera = 2;// 任意の結果(カメラ呼び出し返却値)を指定
        OSHelper.s_nResultCodeCrop = 3;	// 任意の結果(写真小出し呼び出し返却値)を指定

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0 );
            // If the lookup fails, m_version keeps "0.0.0".
            m_version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * @brief   Activity表示時に呼ばれるメソッド
     * @F
     * @return  GL処理クラス
     * @F
     */
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        
        // RGB565、デプス16、ステンシル8
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    /**
     * @brief   Activityからの呼び出し返却を受け取るメソッド
     * @F
     * @param   requestCode  @li 結果番号
     * @param   resultCode   @li 返却コード
     * @param   data         @li 返却値
     * @param   requestCode  @li result code
     * @param   resultCode   @li returned code
     * @param   data         @li returned data
     * @F
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Purchaseの返り値はバイパスします
        Purchase.onActivityResult(requestCode, resultCode, data);
        
        // OSHelperの返り値はバイパスします
        OSHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @brief   登録されたキーイベントのハンドラ
     * @F
     * @param   e  @li キーイベント
     * @param   e  @li key event
     * @return  結果 @li true, false
     * @F
     */
    // BACKキーの処理
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean result = false;
        
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finish();
                result = true;
            }
        }
        
        // A back-key press finishes the activity and consumes the event. Every other event goes to
        // the default dispatch.
        return result || super.dispatchKeyEvent(e);
    }

    /**
     * @brief   終了時の処理
     * @F
     */
    @Override
    public void onDestroy() {
        // Killing the process ends it here, so code after this call, including super.onDestroy(),
        // should not be relied on to run.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }
}
