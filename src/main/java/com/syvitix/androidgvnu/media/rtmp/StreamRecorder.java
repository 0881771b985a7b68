/*
 * Captures microphone audio and camera preview frames, encodes them natively and merges them into
 * one time-ordered queue that a sender drains through getNextPacket. Four threads form two
 * pipelines. The record thread encodes 640-byte PCM chunks into audio tags in encodedAudio, while
 * camera callbacks fill cameraFrames and the encode thread turns each frame into a packet in
 * encodedVideo. Two helper threads release packets at a steady pace, 20 ms for audio and 66 ms for
 * video. They restamp each packet with RTMPClient.time() and offer it to encodedPackets, whose
 * priority puts older timestamps first. stop clears the shared running flag and interrupts all
 * four threads; the record and encode threads release their encoders on the way out.
 */
package com.syvitix.androidgvnu.media.rtmp;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.syvitix.androidgvnu.Log;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class StreamRecorder {
    /**
     * Priority comes from the timestamp, so the priority queue hands out the oldest packet first.
     * type is the RTMP message type: 8 for the audio tags and 9 for the video frames built below.
     */
    public static class StreamPacket implements ReallyWorkingPriorityQueue.PriorityElement, Delayed {
        public StreamPacket(byte[] data, int type, long timestamp, boolean first, int fullSize) {
            this.data = data;
            this.type = type;
            this.timestamp = timestamp;
            this.first = first;
            this.fullSize = fullSize;
        }

        byte[] data;
        int type;
        long timestamp;
        boolean first;
        int fullSize;

        @Override
        public int getPriority() {
            // Earlier timestamps give larger priorities: 1000 gives MAX_VALUE-1000 and 1040 gives
            // MAX_VALUE-1040, so the 1000 packet sits nearer the head.
            return Integer.MAX_VALUE - (int) timestamp;
        }

        @Override
        public int compareTo(Delayed arg0) {
            return 0;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Milliseconds until timestamp by RTMPClient.time(), negative once it has passed.
            // Nanoseconds multiply by 10^6, so 20 ms gives 20,000,000. Any other unit is logged
            // and answered in milliseconds.
            long res = timestamp - RTMPClient.time();
            if (unit == TimeUnit.MILLISECONDS)
                ;
            else if (unit == TimeUnit.NANOSECONDS) {
                res *= 1000000L;
            } else
                Log.w("vk", "unknown unit " + unit);
            return res;
        }
    }

    static {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("rtmpcodecs");
    }

    private AudioRecord record;
    private ReallyWorkingPriorityQueue<StreamPacket> encodedPackets = new ReallyWorkingPriorityQueue<StreamPacket>();
    /**
     * cameraFrames holds at most 7 raw frames, encodedVideo 20 packets and encodedAudio 40; offers
     * to a full encoded queue return false, and that packet is dropped.
     */
    private ArrayBlockingQueue<byte[]> cameraFrames = new ArrayBlockingQueue<byte[]>(7);
    private ArrayBlockingQueue<StreamPacket> encodedVideo = new ArrayBlockingQueue<StreamPacket>(20);
    private ArrayBlockingQueue<StreamPacket> encodedAudio = new ArrayBlockingQueue<StreamPacket>(40);

    private Thread audioRecordThread, videoEncodeThread, audioHelperThread, videoHelperThread;
    private long lastPktTakeTime = 0, lastCamFrameTime;
    private int videoWidth, videoHeight;
    private boolean videoEncoderInited = false;
    private int singleFrameTime = 67;
    private int lastAudioTimestamp;
    private long streamStartTime = 0;

    /**
     * At least 640 bytes: one 20 ms chunk of 16 kHz mono 16-bit audio, which is 320 samples of 2
     * bytes.
     */
    private int recordBufferSize = Math.max(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT), 640);
    private boolean running = true;

    public StreamRecorder() {
        // Round up to whole chunks so audioRecordLoop can split each read evenly. For example, a
        // minimum of 1800 gives 1800 % 640 = 520; adding 120 makes 1920, three chunks.
        if (recordBufferSize % 640 > 0) {
            recordBufferSize += 640 - (recordBufferSize % 640);
        }
        RTMPClient.log("Record buffer size=%d", recordBufferSize);
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
        startRecordThread();
    }

    private native int encodeSpeexAudio(byte[] input, byte[] output);

    private native byte[] encodeVideo(byte[] input);

    private void startRecordThread() {
        audioRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("vk_RTMP", "Starting record thread");
                record.startRecording();
                Log.d("vk_RTMP", "AudioRecord start ok");
                audioRecordLoop();
                record.stop();
                record.release();
                record = null;
                releaseSpeexEncoder();
                RTMPClient.log("audio recorder/encoder stopped");
            }
        }, "RTMP_AR");
        audioRecordThread.start();

        videoEncodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                videoEncodeLoop();
                releaseVideoEncoder();
                RTMPClient.log("video encoder stopped");
            }
        }, "RTMP_VE");
        videoEncodeThread.start();

        videoHelperThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
                videoHelperLoop();
                RTMPClient.log("video helper stopped");
            }
        }, "RTMP_VH");
        videoHelperThread.start();

        audioHelperThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
                audioHelperLoop();
                RTMPClient.log("audio helper stopped");
            }
        }, "RTMP_AH");
        audioHelperThread.start();
    }

    private native void initVideoEncoder(int w, int h);

    private native void releaseSpeexEncoder();

    private native void releaseVideoEncoder();

    public static native void setEchoParam(int delay);

    public void setCamera(Camera camera) {
        if (camera == null)
            return;
        // Each buffer is width*height*3/2 bytes, one 12-bit-per-pixel YUV frame; 320x240 gives
        // 115200. Three are queued up front.
        Camera.Size size = camera.getParameters().getPreviewSize();
        videoWidth = size.width;
        videoHeight = size.height;
        for (int i = 0; i < 3; i++)
            camera.addCallbackBuffer(new byte[videoWidth * videoHeight * 3 / 2]);
        Camera.Parameters params = camera.getParameters();
        List<Integer> supportedFrameRates = params.getSupportedPreviewFrameRates();
        // Prefer 15 fps, then 10; otherwise the camera keeps its default rate.
        if(supportedFrameRates.contains(15))
            params.setPreviewFrameRate(15);
        else if(supportedFrameRates.contains(10))
            params.setPreviewFrameRate(10);
        else
            Log.e("vk", "using camera default FPS!");
        camera.setParameters(params);
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] frame, Camera c) {
                // drop frames arriving less than 50 ms after the previous one
                if (frame != null && System.currentTimeMillis() - lastCamFrameTime >= 50) {
                    boolean res = cameraFrames.offer(frame);
                    if (!res) {
                        Log.i("vk", "frame queue overflow");
                        // On overflow the queue is emptied and only the newest frame kept.
                        cameraFrames.clear();
                        cameraFrames.offer(frame);
                    }
                    lastCamFrameTime = System.currentTimeMillis();
                }
                // A fresh buffer is added after every callback, because the delivered array may
                // now sit in cameraFrames and is not handed back; this keeps the camera supplied
                // with buffers.
                c.addCallbackBuffer(new byte[videoWidth * videoHeight * 3 / 2]);
            }
        });
    }

    private void audioRecordLoop() {
        byte[] buffer = new byte[recordBufferSize];
        byte[] speexBuffer = new byte[1024];
        byte[] chunk = new byte[640];
        long lastTime = System.currentTimeMillis();
        while (running) {
            try {
                // Each read fills the whole buffer, which is then cut into 640-byte chunks. Every
                // chunk from one read carries the same lastTime, the wall-clock time the previous
                // read finished; the audio helper later replaces it.
                record.read(buffer, 0, buffer.length);
                for (int i = 0; i < buffer.length; i += chunk.length) {
                    System.arraycopy(buffer, i, chunk, 0, chunk.length);
                    int encodedSize = encodeSpeexAudio(chunk, speexBuffer);
                    if (lastTime == 0)
                        lastTime = RTMPClient.time();
                    // One header byte followed by the encoded bytes; speexBuffer allows up to 1024
                    // encoded bytes per chunk.
                    byte[] tag = new byte[encodedSize + 1];
                    System.arraycopy(speexBuffer, 0, tag, 1, encodedSize);
                    // FLV audio tag header: Speex, 16-bit, mono
                    tag[0] = (byte) 0xB2;
                    encodedAudio.offer(new StreamPacket(tag, 8, lastTime, true, tag.length));
                }
                lastTime = System.currentTimeMillis();
            } catch (Exception x) {
                Log.w("vk_RTMP", x);
            }
        }
    }

    private void videoEncodeLoop() {
        long lastFrameTime = System.currentTimeMillis();
        while (running) {
            try {
                byte[] frame = cameraFrames.take();
                // Initialized once, on this thread, at the first frame: frames come only after
                // setCamera has set videoWidth and videoHeight.
                if (!videoEncoderInited) {
                    initVideoEncoder(videoWidth, videoHeight);
                    videoEncoderInited = true;
                }
                byte[] encodedFrame = encodeVideo(frame);
                long time = RTMPClient.time();
                encodedVideo.offer(new StreamPacket(encodedFrame, 9, time, true, encodedFrame.length));
                time += 1;
            } catch (Exception x) {
                Log.w("vk", x);
            }
        }
    }

    private void videoHelperLoop() {
        while (running) {
            try {
                // Every 66 ms, about 15 frames a second, one packet is released, but only while at
                // least two are waiting, so one always stays queued.
                Thread.sleep(66);
                if (encodedVideo.size() < 2)
                    continue;
                StreamPacket p = encodedVideo.take();
                p.timestamp = RTMPClient.time();
                encodedPackets.offer(p);
                StreamPacket p2;
                // Any packets behind it with first set to false move in the same pass; every
                // packet videoEncodeLoop creates has first set to true.
                while ((p2 = encodedVideo.peek()) != null && !p2.first) {
                    encodedPackets.offer(encodedVideo.poll());
                }
            } catch (Exception ex) {
            }
        }
    }

    private void audioHelperLoop() {
        long sleepTime = 20;
        while (running) {
            try {
                if (sleepTime > 0)
                    Thread.sleep(sleepTime);
                // With fewer than two packets waiting, wait a full 20 ms before checking again.
                if (encodedAudio.size() < 2) {
                    sleepTime = 20;
                    continue;
                }
                long t = System.currentTimeMillis();
                StreamPacket p = encodedAudio.take();
                p.timestamp = RTMPClient.time();
                encodedPackets.offer(p);
                // Next sleep is 20 ms minus the time spent taking and offering, giving one packet
                // per 20 ms chunk; for example, 3 ms of work gives a 17 ms sleep. A zero or
                // negative result skips the sleep, since Thread.sleep rejects negative values.
                t = 20 - (System.currentTimeMillis() - t);
                sleepTime = t;
            } catch (Exception ex) {
            }
        }
    }

    public StreamPacket getNextPacket() {
        // Blocks until a packet is available and retries after interruption, so it never returns
        // null; the result is the packet with the earliest timestamp in the queue.
        while (true) {
            try {
                return encodedPackets.take();
            } catch (Exception x) {
            }
        }
    }

    public void stop() {
        // running is cleared before the interrupts, so threads woken from take or sleep find the
        // flag down and leave their loops.
        running = false;
        audioRecordThread.interrupt();
        videoEncodeThread.interrupt();
        audioHelperThread.interrupt();
        videoHelperThread.interrupt();
    }
}
