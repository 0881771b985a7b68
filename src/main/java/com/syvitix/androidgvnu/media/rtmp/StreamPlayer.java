/*
 * Plays a received stream: callers hand in raw audio and video packets, which wait in two bounded
 * queues until dedicated threads decode them through native code. The audio decoder thread decodes
 * each packet into 16-bit samples and writes them to an AudioTrack on the voice-call stream, while
 * a second audio thread reads from a pipe into the same track. The video decoder thread checks the
 * codec id in each packet's first byte: it passes codec 2 packets through whole and rebuilds AVC
 * headers and NAL units into start-code form before the native call. stop clears the shared
 * running flag and interrupts all three threads. The audio player thread then releases the
 * decoder, track and audio routing once both audio threads are done.
 */
package com.syvitix.androidgvnu.media.rtmp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.VKApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ArrayBlockingQueue;

public class StreamPlayer {
    public static final int CODEC_FLV = 0;
    public static final int CODEC_AVC = 1;

    static {
        // Both libraries load when the class initialises, so the native methods below resolve
        // before any constructor runs.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("rtmpcodecs");
    }

    /**
     * Up to 15 packets each; onAudioData and onVideoData never block, they use offer and handle a
     * full queue themselves.
     */
    private ArrayBlockingQueue<byte[]> audioPackets = new ArrayBlockingQueue<byte[]>(15);
    private ArrayBlockingQueue<byte[]> videoPackets = new ArrayBlockingQueue<byte[]>(15);
    private Thread audioDecoderThread, videoDecoderThread, audioPlayerThread;
    private boolean videoInited = false;
    private boolean running = true;
    private AudioTrack audioTrack;
    /**
     * Smallest track buffer the platform accepts for 16 kHz mono 16-bit output; the track gets
     * twice this, and audioPlayerLoop reads in chunks of this size.
     */
    private int playBufSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private PipedOutputStream audioOut = new PipedOutputStream();
    private PipedInputStream audioIn;
    private AudioBuffer buffer;

    public StreamPlayer(boolean speakerOn) {
        Log.i("vk", "play buf size = " + playBufSize);
        // Started right away in streaming mode, so samples written by the decoder thread play as
        // they arrive.
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, playBufSize * 2, AudioTrack.MODE_STREAM);
        audioTrack.play();
        AudioManager aMgr = (AudioManager) VKApplication.context.getSystemService(Context.AUDIO_SERVICE);
        // MODE_IN_COMMUNICATION is set only from API 11; the player thread restores MODE_NORMAL
        // under the same condition.
        if (Build.VERSION.SDK_INT >= 11)
            aMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Speakerphone goes on only when requested and no wired headset is plugged in.
        if (!aMgr.isWiredHeadsetOn() && speakerOn)
            aMgr.setSpeakerphoneOn(true);
        // Connects the pipe's read end to audioOut; a failure here is ignored and the threads
        // still start.
        try {
            audioIn = new PipedInputStream();
            audioIn.connect(audioOut);
        } catch (Exception x) {
        }
        startAudioThreads();
        startVideoThreads();
    }

    public void onAudioData(byte[] data) {
        if (data != null && data.length != 0) {
            // A full queue rejects the new audio packet and keeps the 15 older ones.
            boolean ok = audioPackets.offer(data);
            if (!ok)
                Log.e("vk_RTMP", "Dropped audio packet :(");
        }
    }

    public void onVideoData(byte[] data) {
        if (data != null && data.length != 0) {
            boolean ok = videoPackets.offer(data);
            // A full video queue is emptied and only the newest packet kept, so the decoder skips
            // ahead instead of working through stale packets.
            if (!ok) {
                Log.e("vk_RTMP", "Dropped video packet :(");
                videoPackets.clear();
                videoPackets.offer(data);
            }
        }
    }

    private void startAudioThreads() {
        audioDecoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                audioDecoderLoop();
                RTMPClient.log("audio decoder exiting");
            }
        }, "RTMP_AD");
        audioDecoderThread.start();
        audioPlayerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                audioPlayerLoop();
                // Wait for the decoder thread to end before releasing the decoder and the track it
                // writes to; join is retried because stop interrupts this thread too.
                while (true) {
                    try {
                        audioDecoderThread.join();
                        break;
                    } catch (InterruptedException x) {
                    }
                }
                releaseSpeexDecoder();
                audioTrack.stop();
                audioTrack.release();
                AudioManager aMgr = (AudioManager) VKApplication.context.getSystemService(Context.AUDIO_SERVICE);
                if (Build.VERSION.SDK_INT >= 11)
                    aMgr.setMode(AudioManager.MODE_NORMAL);
                aMgr.setSpeakerphoneOn(false);
                RTMPClient.log("audio player exiting");
            }
        }, "RTMP_AP");
        audioPlayerThread.start();
    }

    private void startVideoThreads() {
        videoDecoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                videoDecoderLoop();
                releaseVideoDecoder();
                RTMPClient.log("video decoder exiting");
            }
        }, "RTMP_VD");
        videoDecoderThread.start();
    }

    private native int decodeSpeexAudio(byte[] data, int len, short[] out);

    private native void decodeVideo(byte[] data);

    private native void initVideoDecoder(int codec, int w, int h);

    private native void releaseSpeexDecoder();

    private native void releaseVideoDecoder();

    private void audioDecoderLoop() {
        short[] decodeBuf = new short[10240];
        DataOutputStream out = new DataOutputStream(audioOut);
        // Any exception, including the InterruptedException from take after stop, is logged, and
        // the loop re-checks running.
        while (running) {
            try {
                byte[] pkt = audioPackets.take();
                // decodeBuf has room for 10240 samples; the native call returns how many it
                // filled, and only that many are written.
                int samplesRead = decodeSpeexAudio(pkt, pkt.length, decodeBuf);
                audioTrack.write(decodeBuf, 0, samplesRead);
            } catch (Exception x) {
                Log.w("vk", x);
            }
        }
    }

    private void audioPlayerLoop() {
        byte[] buf = new byte[playBufSize];
        while (running) {
            try {
                // Each pass blocks on the pipe, then writes the full playBufSize-byte buffer to
                // the track.
                int l = audioIn.read(buf);
                if (l == 0)
                    Log.e("vk_RTMP", "not read buffer");
                audioTrack.write(buf, 0, buf.length);
            } catch (Exception x) {
            }
        }
    }

    private void videoDecoderLoop() {
        // Holds a rebuilt AVC sequence header until the next NAL unit arrives, which is appended
        // and decoded together with it in one call.
        ByteArrayOutputStream cfgBuffer = new ByteArrayOutputStream();
        while (running) {
            try {
                byte[] pkt = videoPackets.take();
                // The decoder is set up once, from the first packet's codec id, at a fixed
                // 320x240.
                if (!videoInited) {
                    // codec id 2 is FLV (Sorenson H.263), anything else is treated as AVC
                    int codecID = (pkt[0] & 0xF) == 2 ? CODEC_FLV : CODEC_AVC;
                    initVideoDecoder(codecID, 320, 240);
                    videoInited = true;
                }
                // Low nibble 7 is the FLV codec id for AVC. Byte 1 is the AVC packet type, and the
                // next three bytes hold the composition time, which is read only to move past it.
                if ((pkt[0] & 0xF) == 7) {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(pkt);
                    XDataInputStream stream = new XDataInputStream(inputStream);
                    stream.skip(1);
                    int packetType = stream.read();
                    int compositionTime;
                    RTMPClient.log("AVCPacketType = %d", packetType);
                    compositionTime = stream.readInt24();
                    // Type 0 is the AVC sequence header, the decoder configuration record.
                    if (packetType == 0) {
                        // A zero byte goes in front once per pending header. The other NAL path
                        // below also puts a zero first, so decodeVideo always receives a buffer
                        // that starts with 0.
                        if (cfgBuffer.size() == 0) {
                            cfgBuffer.write(0);
                        }
                        int version = stream.read();
                        int avcProfile = stream.read();
                        int avcProfileCompat = stream.read();
                        int avcLevel = stream.read();
                        // Only the low two bits of this byte and the low five of the next are
                        // kept. Each loop below keeps just the last SPS and the last PPS it reads.
                        int nalSize = stream.read() & 0x3;
                        int spsCount = stream.read() & 0x1F;
                        byte[] sps = new byte[]{}, pps = new byte[]{};
                        for (int i = 0; i < spsCount; i++) {
                            int len = stream.readShort() & 0xFFFF;
                            // A length beyond the remaining bytes throws, and the outer catch
                            // drops the packet; cfgBuffer keeps whatever it already holds.
                            if (len > stream.available())
                                throw new EOFException("SPS length " + len + " exceeds packet");
                            RTMPClient.log("Reading SPS [%d bytes]", len);
                            sps = new byte[len];
                            stream.read(sps);
                        }
                        int ppsCount = stream.read();
                        for (int i = 0; i < ppsCount; i++) {
                            int len = stream.readShort() & 0xFFFF;
                            if (len > stream.available())
                                throw new EOFException("PPS length " + len + " exceeds packet");
                            RTMPClient.log("Reading PPS [%d bytes]", len);
                            pps = new byte[len];
                            stream.read(pps);
                        }
                        // Rebuilds the record with one SPS (0xE1) and one PPS; 0xFF marks
                        // four-byte NAL lengths. Each length counts a four-byte 00 00 00 01 start
                        // code placed before the data. For example, a 10-byte SPS gets length
                        // bytes 00 0E, then the start code, then the SPS. write(int) keeps only
                        // the low byte, so each pair of writes forms a big-endian 16-bit length.
                        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                        tmp.write(1);
                        tmp.write(avcProfile);
                        tmp.write(avcProfileCompat);
                        tmp.write(avcLevel);
                        tmp.write(0xFF);
                        tmp.write(0xE1);
                        tmp.write((sps.length + 4) >> 8);
                        tmp.write(sps.length + 4);
                        byte[] b = new byte[4];
                        b[3] = 1;
                        tmp.write(b);
                        tmp.write(sps);

                        tmp.write(1);
                        tmp.write((pps.length + 4) >> 8);
                        tmp.write(pps.length + 4);
                        b = new byte[4];
                        b[3] = 1;
                        tmp.write(b);
                        tmp.write(pps);
                        RTMPClient.log("Decoding DCR [%02X %02X %02X]", avcProfile, avcProfileCompat, avcLevel);
                        cfgBuffer.write(tmp.toByteArray());
                    } else if (packetType == 1) {
                        if (stream.available() < 5)
                            throw new EOFException("NAL unit too short");
                        // With a header pending, the NAL follows it in one buffer, which is then
                        // reset so the next header starts fresh.
                        if (cfgBuffer.size() > 0) {
                            byte[] d2 = new byte[stream.available()];
                            stream.read(d2, 0, stream.available());
                            RTMPClient.log("NAL type is %d, %02X", d2[3], d2[4]);
                            byte[] b = new byte[4];
                            b[3] = 1;
                            cfgBuffer.write(b);
                            cfgBuffer.write(d2, 4, d2.length - 4);
                            decodeVideo(cfgBuffer.toByteArray());
                            cfgBuffer.reset();
                        } else {
                            // Otherwise the payload is copied one byte in, leaving d2[0] as 0.
                            // That makes d2[1..4] the length prefix and d2[5] the first NAL byte,
                            // so these log indices are one higher than in the branch above.
                            byte[] d2 = new byte[stream.available() + 1];
                            stream.read(d2, 1, stream.available());
                            RTMPClient.log("NAL type is %d, %02X", d2[4], d2[5]);
                            decodeVideo(d2);
                        }
                    }
                }
                // Codec id 2 packets go to the decoder whole, header byte included.
                if ((pkt[0] & 0xF) == 2) {
                    decodeVideo(pkt);
                }
            } catch (Exception x) {
            }
        }
    }

    public void stop() {
        // running is cleared first, so each thread, once interrupted out of take or read, finds
        // the flag down and leaves its loop.
        running = false;
        videoDecoderThread.interrupt();
        audioDecoderThread.interrupt();
        audioPlayerThread.interrupt();
    }
}
