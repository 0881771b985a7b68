/*
 * The audio files that the API stand-in serves (files/audio<id>.mp3, one for each of the seed's
 * audios): an ID3v2.3 tag with the track's artist and title (UTF-16) and, when the seed names one,
 * its cover (a PNG of stubs/files), then one second of silent MPEG-1 Layer III frames (128 kbit/s,
 * 44.1 kHz: a frame header and zeroed side information and data).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class AudioSample {
	static byte[] make(String artist, String title, byte[] cover) throws IOException {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		text(frames, "TPE1", artist);
		text(frames, "TIT2", title);
		if (cover != null) {
			ByteArrayOutputStream pic = new ByteArrayOutputStream();
			pic.write(0); // ISO-8859-1
			pic.write("image/png".getBytes("ISO-8859-1"));
			pic.write(new byte[] { 0, 3, 0 }); // end of the MIME type, front cover, empty description
			pic.write(cover);
			frame(frames, "APIC", pic.toByteArray());
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeBytes("ID3");
		out.write(new byte[] { 3, 0, 0 }); // version 2.3.0, no flags
		int size = frames.size();
		out.write(new byte[] { (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f) });
		frames.writeTo(out);
		for (int i = 0; i < 38; i++) {
			out.write(new byte[] { (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0 });
			out.write(new byte[417 - 4]);
		}
		return file.toByteArray();
	}

	private static void text(ByteArrayOutputStream frames, String id, String value) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(1); // UTF-16 with a byte order mark
		data.write(value.getBytes("UTF-16"));
		frame(frames, id, data.toByteArray());
	}

	private static void frame(ByteArrayOutputStream frames, String id, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(frames);
		out.writeBytes(id);
		out.writeInt(data.length);
		out.writeShort(0);
		out.write(data);
	}
}
