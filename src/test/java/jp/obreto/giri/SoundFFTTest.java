/*
 * Feeds Robolectric's AudioRecord synthetic sine waves and polls SoundFFT's reported figure until
 * it settles within 0.5 of the expected value. The tones sit exactly on FFT bins, so each peak is
 * sharp. The tests cover a steady tone, a quiet tone that reads as zero, a band filter that picks
 * a weaker peak, stopping and resuming, and a release that races a new create. After each test the
 * analysis is released and the filter is reset to 0, 0.
 */
package jp.obreto.giri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;

/** The microphone hears sines at whole FFT bins; one bin is 44100 / 32768 Hz, about 80.75 bpm. */
@RunWith(RobolectricTestRunner.class)
public class SoundFFTTest {
    /**
     * Bin 5 works out the same way: 5 × 44100 / 32768 × 60 ≈ 403.75 per minute.
     */
    private static final float BIN_2_RPM = 2f * SoundFFT.SAMPLE_RATE / SoundFFT.SAMPLE_BUFF * 60;   // 2.692 Hz, about 161.5
    private static final float BIN_5_RPM = 5f * SoundFFT.SAMPLE_RATE / SoundFFT.SAMPLE_BUFF * 60;

    /** A microphone source of sines, given as pairs of FFT bin and amplitude. */
    private static AudioRecordSource sines(final int... binAndAmplitude) {
        return new AudioRecordSource() {
            // Kept across reads, so the wave runs on continuously from one buffer to the next
            // instead of restarting at phase zero.
            private long m_nSample = 0;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, m_nSample++) {
                    double value = 0;
                    for (int k = 0; k < binAndAmplitude.length; k += 2) {
                        // Each sample sums amplitude × sin(2π·bin·n / SAMPLE_BUFF), so a tone has
                        // a period of SAMPLE_BUFF / bin samples and lands exactly on its FFT bin;
                        // bin 2 repeats every 16384 samples.
                        value += binAndAmplitude[k + 1]
                                * Math.sin(2 * Math.PI * binAndAmplitude[k] * m_nSample / SoundFFT.SAMPLE_BUFF);
                    }
                    // The amplitudes used here sum to at most 1500, well inside the short range,
                    // so the cast never wraps.
                    buffer[offset + i] = (short) Math.round(value);
                }
                return size;
            }
        };
    }

    private static void awaitRPM(float expected) throws InterruptedException {
        // The analysis runs on its own thread, so the figure is polled every 20 ms for up to 10
        // seconds; on timeout the final assertEquals reports the last value seen.
        long end = System.currentTimeMillis() + 10000;
        while (Math.abs(SoundFFT.getRPMFFT() - expected) > 0.5f && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, SoundFFT.getRPMFFT(), 0.5f);
    }

    @After
    public void release() {
        // The filter is static, so it is reset here to keep one test's band out of the next.
        SoundFFT.releaseFFT();
        SoundFFT.setFilterFFT(0, 0);
    }

    @Test
    public void steadyToneGivesItsBeatsPerMinute() throws InterruptedException {
        ShadowAudioRecord.setSource(sines(2, 1000));
        SoundFFT.createFFT();
        awaitRPM(BIN_2_RPM);
    }

    @Test
    public void soundBelowTheThresholdGivesZero() throws InterruptedException {
        ShadowAudioRecord.setSource(sines(2, 1000));
        SoundFFT.createFFT();
        awaitRPM(BIN_2_RPM);

        // Amplitude 4 is expected to fall below the detection threshold, so the reading drops to
        // 0.
        ShadowAudioRecord.setSource(sines(2, 4));
        awaitRPM(0);
    }

    @Test
    public void filterCountsTheFirstStrongPeakInItsRange() throws InterruptedException {
        ShadowAudioRecord.setSource(sines(2, 1000, 5, 500));
        SoundFFT.createFFT();
        awaitRPM(BIN_2_RPM);

        // The band 300 to 600 excludes the bin-2 peak at about 161.5, so the weaker bin-5 peak at
        // about 403.75 is expected; setting 0, 0 removes the band again.
        SoundFFT.setFilterFFT(300, 600);
        awaitRPM(BIN_5_RPM);

        SoundFFT.setFilterFFT(0, 0);
        awaitRPM(BIN_2_RPM);
    }

    @Test
    public void stopKeepsTheLastFigureAndStartResumes() throws InterruptedException {
        ShadowAudioRecord.setSource(sines(2, 1000));
        SoundFFT.createFFT();
        awaitRPM(BIN_2_RPM);

        SoundFFT.stopFFT();
        // The pause lets the stop take effect before the silent source is swapped in; the half
        // second after it shows that no new figure replaces the last one.
        Thread.sleep(300);
        ShadowAudioRecord.setSource(sines());
        Thread.sleep(500);
        assertEquals(BIN_2_RPM, SoundFFT.getRPMFFT(), 0.5f);

        // Resuming reads the silent source, so the figure is expected to fall to 0.
        SoundFFT.startFFT();
        awaitRPM(0);
    }

    @Test
    public void releaseEndsTheThreadEvenWhenCreatedAgainAtOnce() throws InterruptedException {
        final CountDownLatch reading = new CountDownLatch(1);
        final CountDownLatch createdAgain = new CountDownLatch(1);
        final List<Thread> readers = new CopyOnWriteArrayList<>();
        final AudioRecordSource tone = sines(2, 1000);
        // Each recorder that asks for its source records its reading thread and then blocks until
        // the second create, which holds the first reader inside its read while release and create
        // run.
        ShadowAudioRecord.setSourceProvider(recorder -> {
            readers.add(Thread.currentThread());
            reading.countDown();
            try {
                createdAgain.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return tone;
        });
        SoundFFT.createFFT();
        reading.await();
        SoundFFT.releaseFFT();
        SoundFFT.createFFT();
        createdAgain.countDown();

        // The first reader must end within five seconds of being unblocked, even though a new
        // create followed its release at once.
        Thread first = readers.get(0);
        first.join(5000);
        assertFalse(first.isAlive());
    }
}
