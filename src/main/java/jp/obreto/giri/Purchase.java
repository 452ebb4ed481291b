/*
 * Wraps the in-app billing helper so native code can buy and restore items through one object. The
 * constructor reads s_oActivity, so that field must be set first (Giri.onCreate sets it). It then
 * starts an asynchronous setup whose result unlocks buy and restore. It also publishes its helper
 * in s_oHelper so the activity's result handler can route billing results to it. Outcomes reach
 * native code only through the four native callbacks; delegate records the native pointer meant
 * for them.
 */
package jp.obreto.giri;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;

import java.util.List;

/**
* @brief   アプリ内アイテム購入クラス
* @note    本クラスはIABv3をラップし、アプリから簡単に呼び出せるよう構成されています
*/
public class Purchase implements IabHelper.QueryInventoryFinishedListener, 
                                 IabHelper.OnIabSetupFinishedListener, 
                                 IabHelper.OnIabPurchaseFinishedListener {
    private static final String API_LICENSE_KEY = "YOUR_BASE64_PUBLIC_LICENSE_KEY";                    ///< APIライセンスキー(googleのIABv3_interfaceより取得)
    
    public static Activity s_oActivity = null;          ///< メインとなるアプリケーションオブジェクト(jp.obreto.giri.Giriでセット)
    public static IabHelper s_oHelper = null;           ///< IabHelperオブジェクト(IABをラップしているオブジェクト)
    /**
     * Request code for the purchase flow; Giri.onCreate overwrites it with 1 before any purchase,
     * keeping it distinct from the camera and crop codes 2 and 3.
     */
    public static int s_nResultCode = 10001;            ///< jp.obreto.giri.Giriで再セット可能
    public long m_nPointer = 0;                    ///< C++ ポインター(Javaから直接持つことはできないので、つながっているC++処理を指し示す)
    private boolean m_bDebug = false;                   ///< デバッグモード時の表示するログ制御フラグ
    private IabHelper m_oHelper = null;                 ///< ヘルパーオブジェクト
    private boolean m_bCanMakePayments = false;         ///< 購入可能か
    
    /*
     * アクティビティーから結果を受けて、IabHelperの変数にセットする
     *   requestCode  アクティビティーを発行したときの要求コード
     *   resultCode   ステータス( RESULT_OK / RESULT_CANCELED )
     *   data         返却値
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before any Purchase exists, or after destroy, the helper is null and the activity result
        // is dropped.
        if(s_oHelper != null){
            s_oHelper.handleActivityResult(requestCode, resultCode, data);            
        }
    }

    Purchase() {
        Log.d("nas","Purchase()");
        m_oHelper = new IabHelper(s_oActivity, API_LICENSE_KEY);
        m_oHelper.enableDebugLogging(m_bDebug);
        m_oHelper.startSetup(this);        
        // Only the most recently constructed instance receives activity results.
        s_oHelper = m_oHelper;
    }
    
    void destroy() {
        Log.d("nas","destroy()");
        m_oHelper.dispose();
        s_oHelper = null;
    }
    
    /*
     * @brief デリゲートコール可能なようJNIC++側のポインターを設定する
     */
    void delegate(long nPointer){
        Log.d("nas","delegate(long "+nPointer+")");
        m_nPointer = nPointer;
    }
    
    /*
     * @brief アイテム購入する
     * @param sProductId アイテム識別コード
     */
    boolean buy(final String sProductId) {
        Log.d("nas","buy(String " + sProductId + ")");
        // This stays false until onIabSetupFinished reports success, so a call made before setup
        // completes returns false without doing anything.
        if(m_bCanMakePayments){
            // The flow is started on the UI thread. A true return means only that the request was
            // queued; the outcome arrives later in onIabPurchaseFinished. The product id is passed
            // both as the SKU and as the extra data.
            s_oActivity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    m_oHelper.launchPurchaseFlow(s_oActivity, sProductId, s_nResultCode, Purchase.this, sProductId);
                }
            });
            return true;
        }
        return false;

    }
    
    /*
     * @brief 購入済みアイテムを復元する
     *        結果はonQueryInventoryFinishedで受け取る
     */
    boolean restore(){
        Log.d("nas","restore()");
        if(m_bCanMakePayments){
            s_oActivity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    m_oHelper.queryInventoryAsync(Purchase.this);
                }
            });
            return true;
        }
        return false;
    }
    
    /**
     * @brief アイテム購入可否使用確認処理の結果が帰ってくる
     * @param result result.isSuccess()の結果のみを使用する
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        Log.d("nas","onIabSetupFinished(IabResult "+result+")");
        // A failed setup leaves buy and restore returning false for the lifetime of this instance.
        m_bCanMakePayments = result.isSuccess();
    }
    
    
    /**
     * @brief アイテム購入後の結果がくる
     * @param result 結果
     * @param oPurchase アイテム
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, com.android.vending.billing.Purchase oPurchase) {
        Log.d("nas","onIabPurchaseFinished(IabResult "+result+", Purchase "+oPurchase+")");
        if(result.isFailure()){
            Log.d("nas","result.isFailure():"+result);
            onPurchaseFailed();
        } else {
            onPurchased(oPurchase.getSku());
        }
        
    }
    
    /**
     * @brief アイテム復元実行時の検索結果を受け取る
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory oInventory) {
        Log.d("nas","onQueryInventoryFinished(IabResult "+result+", Inventory "+oInventory+")");
        if(!result.isFailure()){
            // 所有物の取り出し
            List<String> aProducts = oInventory.getAllOwnedSkus();
            boolean bFound = false;
            // Each owned SKU is reported separately, followed by a null marker. For owned items A
            // and B, the calls are onPurchaseRestored("A"), then ("B"), then (null).
            for(String sProductId : aProducts){
                onPurchaseRestored(sProductId);
                bFound = true;
            }
            
            // 一個以上復元できたらnullで完了通知
            if(bFound){
                onPurchaseRestored(null);
            } else {
                // An empty inventory is reported the same way as a query failure.
                onPurchaseRestoreFailed();
            }
        } else {
            Log.d("nas","result.isFailure():"+result);
            onPurchaseRestoreFailed();
        }
    }
    
    // アイテム購入実行失敗時のC++コールバック
    public native void onPurchaseFailed();
    
    // アイテム購入実行完了時のC++コールバック
    public native void onPurchased(String productID);
    
    // アイテム復元実行失敗時のC++コールバック
    public native void onPurchaseRestoreFailed();
    
    // アイテム復元実行->検索結果完了時のC++コールバック
    public native void onPurchaseRestored(String productID);
    
}
