/*
 * A short FLV for the video stand-ins, which ApiServer serves as files/sample.flv: onMetaData with
 * the picture's size, then 3 s of 16-bit mono PCM at 11025 Hz (a 441 Hz square wave) and five white
 * 32x24 pictures a second, in the raw RGBA that the libvkplayer stand-in shows (codec id 0, which
 * no real codec has).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

class FlvSample {
	static final int WIDTH = 32, HEIGHT = 24, RATE = 11025;

	static byte[] make() throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeBytes("FLV");
		out.write(new byte[] { 1, 5 }); // version, audio and video
		out.writeInt(9);
		out.writeInt(0);
		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(meta);
		m.write(2);
		m.writeUTF("onMetaData");
		m.write(8);
		m.writeInt(3);
		for (String key : new String[] { "duration", "width", "height" }) {
			m.writeUTF(key);
			m.write(0);
			m.writeDouble(key.equals("duration") ? 3 : key.equals("width") ? WIDTH : HEIGHT);
		}
		m.writeShort(0);
		m.write(9);
		tag(out, 18, 0, meta.toByteArray());
		for (int ms = 0; ms < 3000; ms += 200) {
			byte[] audio = new byte[1 + RATE / 5 * 2];
			audio[0] = 0x36; // linear PCM little-endian, 11 kHz, 16-bit, mono
			for (int i = 0; i < RATE / 5; i++) {
				short v = (short) (i % 25 < 12 ? 8000 : -8000);
				audio[1 + 2 * i] = (byte) v;
				audio[2 + 2 * i] = (byte) (v >> 8);
			}
			tag(out, 8, ms, audio);
			byte[] video = new byte[1 + WIDTH * HEIGHT * 4];
			Arrays.fill(video, (byte) 0xff);
			video[0] = 0x10; // a key frame
			tag(out, 9, ms, video);
		}
		return file.toByteArray();
	}

	static void tag(DataOutputStream out, int type, int ms, byte[] body) throws IOException {
		out.write(type);
		out.write(body.length >> 16);
		out.writeShort(body.length);
		out.write(ms >> 16);
		out.writeShort(ms);
		out.write(ms >> 24);
		out.write(new byte[3]); // stream id
		out.write(body);
		out.writeInt(11 + body.length);
	}
}
