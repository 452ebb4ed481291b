package jp.obreto.giri;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * @brief   マイクからの音を取得しフーリエ変換により周波数成分を分析する
 * @code    実行中のメイン処理からは以下のメソッドを呼び出す
 * @F
 *          static void createFFT()    初期化
 *          static void releaseFFT()   解放
 *          static void startFFT()     録音開始
 *          static void stopFFT()      録音停止
 *          static float getRPMFFT()   現在の鼓動数を取得する
 *          static void setFilterFFT(float fMin, float fMax)  欲しい成分だけを対象に
 * @note    解析はFFTを行い周波数解析とする
 * @brief   The sound which was gotten from a microphone does speech analysis by Fourier transformation.
 * @code    It is called as follows from main procession.
 * @F
 *          static void createFFT()    Initialization
 *          static void releaseFFT()   Release
 *          static void startFFT()     record start
 *          static void stopFFT()      recording stop
 *          static float getRPMFFT()   The current beat number is got
 *          static void setFilterFFT(float fMin, float fMax)  A minimum value and a maximum value out of the range are regarded as an object,
 * @note    The frequency analysis does it by performing the FFT.
 */
public class SoundFFT {
    /**
     * One FFT bin spans 44100 / 32768 ≈ 1.346 Hz, which is about 80.75 beats per minute.
     */
    public static int SAMPLE_RATE = 44100;  // サンプリングレート
    /**
     * The bit-reversal and butterfly steps in FFT() assume a power of two. Each pass reads 32768
     * samples, about 0.74 s of audio at 44100 Hz.
     */
    public static int SAMPLE_BUFF = 32768;  // サンプリングバッファ数(2のべき乗にすること)
    /**
     * When the largest magnitude in range is at or below this value, the pass reports 0.
     */
    public static float DIST_THRE = 100000.0f;   // 有効となる周波数領域値
    /**
     * A peak candidate must reach this fraction of the largest magnitude. With 1.0, only bins
     * equal to the maximum qualify.
     */
    public static float PULSE_RATIO_AUTO = 0.2f; // 1回分の鼓動に対する値の割合(自動)
    public static float PULSE_RATIO_FILT = 1.0f; // 1回分の鼓動に対する値の割合(特定)

    /**
     * The filter bounds are in beats per minute. They are converted to bin indices in the analysis
     * loop.
     */
    public static float DIGI_MIN = 0.0f;    // デジタルフィルタ最小値
    public static float DIGI_MAX = 99999.9f;// デジタルフィルタ最大値
    
    /**
     * A single shared instance, so the static entry points all act on one recorder.
     */
    private static SoundFFT shared = new SoundFFT();
    
    protected volatile AudioRecord ar = null;   // オーディオレコード用を設定
    protected volatile double m_dRPM = 0.f;
    protected float m_fFilterMin = DIGI_MIN;
    protected float m_fFilterMax = DIGI_MAX;
    
    
    public static void createFFT(){
        SoundFFT.shared.initialize();
    }
    
    public static void releaseFFT(){
        SoundFFT.shared.release();
    }
    
    public static void startFFT(){
        SoundFFT.shared.start();
    }
    
    public static void stopFFT(){
        SoundFFT.shared.stop();
    }
    
    public static float getRPMFFT(){
        return SoundFFT.shared.getRPM();
    }

    public static void setFilterFFT(float fMin, float fMax){
        SoundFFT.shared.setFilter(fMin, fMax);
    }
    
    /**
     * @brief   録音開始
     * @F
     */
    public void start(){
        if(ar != null && ar.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
            ar.startRecording();    // 録音開始
        }
    }
    
    /**
     * @brief   録音停止
     * @F
     */
    public void stop(){
        if(ar != null && ar.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED){
            ar.stop();              // 録音停止
        }
    }
    
    /**
     * @brief   録音解放
     * @F
     */
    public void release(){
        if(ar != null){
            // Setting ar to null also ends the analysis thread's loop.
            ar.stop();  /// 強制的に停止
            ar.release(); // 解放
            ar = null;
        }
    }
    
    /**
     * @brief   現在の鼓動数を取得
     * @F
     * @return  現在の鼓動数
     * @F
     */
    public float getRPM(){
        return (float)m_dRPM;
    }
    
    /**
     * @brief   フィルタ範囲をセット
     * @F
     * @param   fMin  @li フィルタ範囲最小値
     * @param   fMax  @li フィルタ範囲最大値
     * @note    0,0を指定するとフィルタ範囲は既定値に戻る
     */
    public void setFilter(float fMin, float fMax){
        // Only 0,0 restores the defaults. Any other pair is used as given, and fMin above fMax
        // gives an empty bin range, so the RPM becomes 0.
        if(fMin == 0 && fMax == 0){
            m_fFilterMin = DIGI_MIN;
            m_fFilterMax = DIGI_MAX;
        } else {
            m_fFilterMin = fMin;
            m_fFilterMax = fMax;
        }
    }

    /**
     * @brief   フーリエ変換
     * @F
     * @param   data  @li 音声データ
     * @return  結果 @li フーリエ変換適用後の音声データ
     * @F
     */
    protected float[] FFT(float[] data){
        int n = data.length;
        // n must be a power of two for the index arithmetic below.
        float theta = (float)(2.0*Math.PI) / n;
        float[] ar = new float[n];
        float[] ai = new float[n];
        
        // FFT
        int i = 0;
        int j = 0;
        int k = 0;
        int irev = 0;
        for(i =0; i < n; i++){
            ar[i] = data[i]; ai[i] = 0;
        }
        // ビット反転による並べ替え
        for(j = 1; j < n - 1; j++){
            // Advances irev as a bit-reversed counter: for n = 8 and j = 1, 2, 3 it gives 4, 2, 6.
            // Index 0 and index n-1 map to themselves, so the loop skips them.
            for(k = n >> 1; k > (irev ^= k); k >>= 1);
            if(j < irev){
                float xr, xi;
                xr = ar[j]; xi = ai[j];
                ar[j] = ar[irev]; ai[j] = ai[irev];
                ar[irev] = xr; ai[irev] = xi;
            }
        }
        // バタフライ演算
        for(int mh = 1; (mh << 1) <= n;){
            int m = mh << 1;
            irev = 0;
            
            for(i = 0; i < n;){
                // The twiddle angle comes from irev, the bit-reversed group count. irev is
                // advanced only after the factor is taken.
                float wr = (float)Math.cos(irev * theta);
                float wi = (float)Math.sin(irev * theta);
                for(k = n >> 2; k > (irev ^= k); k >>= 1);

                for(j = i; j < mh + i; j++){
                    k = j + mh;
                    float xr = ar[j] - ar[k];
                    float xi = ai[j] - ai[k];
                    ar[j]+=ar[k];
                    ai[j]+=ai[k];
                    ar[k] = wr * xr - wi * xi;
                    ai[k] = wr * xi + wi * xr;
                }
                i+=m;
            }
            mh = m;
        }
        // 虚数部分を消去する
        float[] output = new float[n];
        for(i = 0; i < n; i++){
            // Bin i is at i * SAMPLE_RATE / n Hz. For real input only bins 0 to n/2 carry distinct
            // values.
            output[i] = (float)Math.sqrt(Math.pow(ar[i], 2.0) + Math.pow(ai[i], 2.0));
        }
        
        return output;
    }
    
    /**
     * @brief   初期化処理
     * @F
     */
    public void initialize(){
        // Does nothing while a recorder already exists, so a repeated call does not start a second
        // thread.
        if(ar == null){
            // 録音下準備
            final AudioRecord oAR = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    SAMPLE_BUFF);
           
            // 準備が完了しているかチェック
            if(oAR.getState() == AudioRecord.STATE_INITIALIZED){
                ar = oAR;
                // Recording starts as soon as initialize() succeeds, without waiting for
                // startFFT().
                ar.startRecording();    // 録音開始
                
                // The loop runs while ar still holds this recorder, so release() ends it and a
                // later initialize() starts its own. m_dRPM is written from this thread and read by
                // getRPM() from others.
                Thread th = new Thread(new Runnable(){
                
                    @Override
                    public void run(){
                        short[] buf = new short[SAMPLE_BUFF];
                        float[] bufin = new float[SAMPLE_BUFF];
    
                        int i = 0;
                        
                        // サンプルレートで経過時間は分かるはず
                        while (ar == oAR){
                            if(oAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
                                oAR.read(buf, 0, SAMPLE_BUFF);	// バッファ内容を読み出し
                              
                                //short→float変換
                                for(i = 0; i < SAMPLE_BUFF; i++){
                                    bufin[i] = buf[i];
                                }
                                
                                bufin = FFT(bufin);	// フーリエ変換実行
                                
                                // Example: a filter of 60 to 180 gives iMin = (int)(1 / 1.346) = 0
                                // and iMax = (int)(3 / 1.346) = 2. The default maximum 99999.9
                                // gives bin 1238.
                                int iMin = (int)(m_fFilterMin / 60.0f / ((float)SAMPLE_RATE/SAMPLE_BUFF));
                                int iMax = (int)(m_fFilterMax / 60.0f / ((float)SAMPLE_RATE/SAMPLE_BUFF));
                                // Limits the range to bin n/2, 16384, so the peak scan's bufin[i]
                                // stays inside the array.
                                if((SAMPLE_BUFF/2) < iMax){
                                    iMax = (SAMPLE_BUFF/2);
                                }
                                float fRatio = PULSE_RATIO_AUTO;
                                
                                // フィルタ未設定時は自動用の割合を使う
                                if(m_fFilterMin == DIGI_MIN && m_fFilterMax == DIGI_MAX){ }
                                else {
                                    // フィルタ設定時は特定用の割合を使う
                                    fRatio = PULSE_RATIO_FILT;
                                }
                                // 最大音を探す
                                float distanceMax = 0;
                                float distance = 0;
                                for(i = iMin; i <= iMax; i++){
                                    distance = bufin[i];
                                    if(distanceMax < distance){
                                        distanceMax = distance;
                                    }
                                }
                                
                                Log.v("nas","distanceMax "+distanceMax);
                                double dRPM = 0;
                                // 音の大きさが一定値以下は無視する
                                if(DIST_THRE < distanceMax){
                                    float distance_1, distance_0, distance_2;
                                    float difL, difR;
                                    int iPeak = 0;
                                    // ピークとなる周波数を検出(低周波成分側からスキャン)
                                    for(i = iMin+2; i <= iMax; i++){
        
                                        //ピークの周波数を見つける
                                        distance_1 = bufin[i-1];
                                        // ある程度の音の大きさがなければ判定しない
                                        if(distanceMax*fRatio <= distance_1){
                                            distance_0 = bufin[i+0];  // n番目の値
                                            distance_2 = bufin[i-2];    // n-2番目の値
                                            difL = distance_1 - distance_2;    // 1つ低い番目との距離差
                                            difR = distance_0 - distance_1;     // 1つ高い番目との距離差
                                            if (0< difL && difR < 0){
                                                // If no bin qualifies, iPeak stays 0 and the RPM is
                                                // 0, even above the threshold.
                                                iPeak = i - 1;  // 下限が2回目でループ開始しているので調整値が必要
                                                Log.v("nas","distance "+distance_1);
                                                break;          // 強制的に終了
                                            }
                                        }
                                    }
                                    // ピーク位置から鼓動数を算出
                                    float hz = ((float)SAMPLE_RATE/SAMPLE_BUFF) * iPeak;    // 周波数算出
                                    // Example: iPeak = 2 gives 2.692 Hz, or about 161.5 RPM. Each
                                    // step is about 80.75 RPM.
                                    dRPM = (hz*60);    // 60すると鼓動数を算出
                                    Log.v("nas",hz+"Hz, "+dRPM+"rpm");
                                }
       
                                m_dRPM = dRPM;
                            } else {
                                try {
                                    // Polls every 100 ms while recording is stopped.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                th.start();
            } else {
                // 初期化に失敗した場合はarをnullのままとする
                oAR.release();
                Log.e("nas","Audio could not initialized.");
            }
        }
    }
}
